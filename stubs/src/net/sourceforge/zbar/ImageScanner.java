/*
 * Stand-in for ZBar's ImageScanner (net.sourceforge.zbar), whose served build needs a native library:
 * it hands the cropped grey frame to ZXing's MultiFormatReader.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public class ImageScanner {

    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();

    public ImageScanner() {
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    /** ZXing reads every line in both directions, so the densities need no handling. */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Decodes the image and returns how many symbols it found (0 or 1). */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (image.data == null || image.cropWidth == 0 || image.cropHeight == 0) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            results.add(new Symbol(result.getText()));
        } catch (NotFoundException e) {
            return 0;
        } finally {
            reader.reset();
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    public void destroy() {
    }
}
