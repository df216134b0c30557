// Stand-in for ZBar (net.sourceforge.zbar) ImageScanner, whose native library cannot load here: scanImage
// hands the frame's luminance on to ZXing (PlanarYUVLuminanceSource, HybridBinarizer, MultiFormatReader,
// every barcode in the frame) and keeps what it finds for getResults(). Where ZXing's detector finds nothing, the frame
// is read again as one code alone (PURE_BARCODE): the detector misplaces about one QR code in twenty that zbar reads.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    /** (symbol type << 16 | setting) -> value; the densities of zbar have no ZXing counterpart. */
    private final Map<Integer, Integer> config = new HashMap<Integer, Integer>();
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
    }

    /**
     * The setting is only stored and no scan reads it, whereas ZBar passes it to its decoder.
     */
    public void setConfig(int symbol, int config, int value) {
        this.config.put(symbol << 16 | config, value);
    }

    /** The number of barcodes found (0 for none). */
    public int scanImage(Image image) {
        byte[] luminance = image.luminance();
        int width = image.getWidth();
        int height = image.getHeight();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<Symbol> symbols = new ArrayList<Symbol>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                symbols.add(new Symbol(result.getText()));
            }
        } catch (NotFoundException e) {
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                symbols.add(new Symbol(new MultiFormatReader().decode(bitmap, hints).getText()));
            } catch (ReaderException nothing) {
                // nothing in this frame
            }
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
