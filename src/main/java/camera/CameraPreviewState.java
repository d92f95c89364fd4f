package camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands one preview frame, with the preview's width and height, to the handler that asked for it.
 */
public final class CameraPreviewState implements Camera.PreviewCallback {
    public Handler handler;
    public int message;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (handler != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
            handler = null;
        }
    }
}
