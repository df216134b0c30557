// Stand-in for the ZXing Android demo's CaptureActivityHandler (bundled in the app as
// scan.barcode.zxing.core): asks CameraManager for preview frames, decodes each on a decode thread with
// ZXing (PlanarYUVLuminanceSource, HybridBinarizer, MultiFormatReader limited to the given formats and
// character set; where its detector finds nothing, the frame is read again as one code alone, PURE_BARCODE,
// since the detector misplaces about one QR code in twenty that the demo reads) and, on the main thread, hands
// a decoded result with a greyscale picture of the frame to Capture.handleDecode, or asks for the next frame.
package scan.barcode.zxing.core.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.elvitor.easylife.qrcode.Capture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import scan.barcode.zxing.core.camera.CameraManager;

public final class CaptureActivityHandler extends Handler {

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final int QUIT = 4;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final Capture activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private State state;

    public CaptureActivityHandler(Capture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        final MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        final MultiFormatReader pure = new MultiFormatReader();
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        pure.setHints(hints);
        decodeThread = new HandlerThread("DecodeThread");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode(reader, pure, (byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    /** On the decode thread. */
    private void decode(MultiFormatReader reader, MultiFormatReader pure, byte[] data, int width, int height) {
        // The whole frame is decoded here, where the demo's CameraManager first crops it to the
        // framing rectangle.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result result = null;
        try {
            result = reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            try {
                result = pure.decodeWithState(bitmap);
            } catch (ReaderException nothing) {
                // nothing readable in this frame
            }
        } finally {
            reader.reset();
            pure.reset();
        }
        if (result != null) {
            Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            obtainMessage(DECODE_SUCCEEDED, new Object[]{result, barcode}).sendToTarget();
        } else {
            obtainMessage(DECODE_FAILED).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (state == State.DONE) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            state = State.SUCCESS;
            Object[] decoded = (Object[]) message.obj;
            activity.handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
        } else if (message.what == DECODE_FAILED) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    public void quitSynchronously() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        decodeHandler.obtainMessage(QUIT).sendToTarget();
        try {
            // The demo's join waits without a limit; here the main thread waits at most half a
            // second for the decode thread to quit.
            decodeThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            // Unlike the demo, no autofocus request goes out with the frame request here.
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
            activity.drawViewfinder();
        }
    }
}
