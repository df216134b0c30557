// Stand-in for the ZXing Android demo's CameraManager (bundled in the app as scan.barcode.zxing.core), as a
// camera with no hardware behind it: the driver opens and closes, the light switches, and the preview frames
// are the ones handed in with deliverFrame (a test calls it): a frame goes to the handler that asked for
// the next preview frame with requestPreviewFrame, as the real camera's preview callback does.
package scan.barcode.zxing.core.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

    public static boolean enabled;

    private static CameraManager cameraManager;

    private boolean open;
    private boolean previewing;
    private boolean lightOn;
    private Handler previewHandler;
    private int previewMessage;

    private CameraManager() {
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // The holder is ignored and no camera is opened, so this never throws; the demo's opens
        // the camera and puts its preview on the holder, and throws IOException when it cannot.
        open = true;
    }

    public synchronized void closeDriver() {
        stopPreview();
        lightOn = false;
        open = false;
    }

    public synchronized void startPreview() {
        if (open) {
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        previewing = false;
        previewHandler = null;
    }

    /** The next frame is sent to handler as message what, with arg1 width, arg2 height, obj the luminance bytes. */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (previewing) {
            previewHandler = handler;
            previewMessage = what;
        }
    }

    public synchronized void turnOnLight() {
        if (open) {
            lightOn = true;
        }
    }

    public synchronized void turnOffLight() {
        lightOn = false;
    }

    /**
     * Hands a preview frame (8-bit luminance, width x height, e.g. the Y plane of an NV21 frame) to the
     * handler waiting for one. False when the preview is not running or nobody asked for a frame.
     */
    public static boolean deliverFrame(byte[] luminance, int width, int height) {
        CameraManager manager = cameraManager;
        if (manager == null) {
            return false;
        }
        Handler handler;
        int what;
        synchronized (manager) {
            if (!manager.previewing || manager.previewHandler == null) {
                return false;
            }
            handler = manager.previewHandler;
            what = manager.previewMessage;
            manager.previewHandler = null;
        }
        handler.obtainMessage(what, width, height, luminance).sendToTarget();
        return true;
    }

    /** Hands a picture to the camera as a preview frame (see deliverFrame(byte[], int, int)). */
    public static boolean deliverFrame(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xff;
            int g = (pixels[i] >> 8) & 0xff;
            int b = pixels[i] & 0xff;
            luminance[i] = (byte) ((r + 2 * g + b) / 4);
        }
        return deliverFrame(luminance, width, height);
    }
}
