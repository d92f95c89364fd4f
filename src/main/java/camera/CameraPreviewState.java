package camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands one preview frame, with the preview's width and height, to the handler that asked for it.
 */
public final class CameraPreviewState implements Camera.PreviewCallback {
    public Handler handler;
    public int message;
    /** The preview's size, read once when the camera opens. */
    public Camera.Size size;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (handler != null) {
            handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
            handler = null;
        }
    }
}
