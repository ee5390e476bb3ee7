/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package pro.renbevia.providers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
