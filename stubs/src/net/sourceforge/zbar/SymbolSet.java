/*
 * Stand-in for ZBar's SymbolSet (net.sourceforge.zbar), whose served build needs a native library:
 * the codes of the last scan.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
