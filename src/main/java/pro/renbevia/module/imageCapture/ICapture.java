/*
 * Receives captured image data, or null for empty content, with the caller's target and type
 * returned unchanged.
 */
package pro.renbevia.module.imageCapture;

import pro.renbevia.model.HtmlImageData;

public interface ICapture {
    void callingBack(HtmlImageData htmlImageData, Object target, String targetType);
}
