package camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands one focus result to the handler that asked for it, after a pause before the next focus.
 */
public final class CameraFocusState implements Camera.AutoFocusCallback {
    public Handler handler;
    public int message;

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(message, success), 1500L);
            handler = null;
        }
    }
}
