package camera;

import android.app.Application;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

import allador.sqsamplesnewin.MainActivity;

/**
 * Owns the camera: opens it on the preview surface, runs the preview and hands single preview
 * frames and focus results to a handler.
 */
public final class CameraManager {
    public static CameraManager instance;
    public static MainActivity activity;

    public Camera camera;
    public boolean previewing;
    public final boolean useOneShotPreviewCallback = true;
    public final CameraPreviewState previewCallback = new CameraPreviewState();
    public final CameraFocusState autoFocusCallback = new CameraFocusState();

    public CameraManager(Application application) {
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
            previewCallback.size = camera.getParameters().getPreviewSize();
        }
        camera.setPreviewDisplay(holder);
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Asks for the next preview frame; it reaches handler as a message with id message.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewCallback.handler = handler;
            previewCallback.message = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            autoFocusCallback.handler = handler;
            autoFocusCallback.message = message;
            camera.autoFocus(autoFocusCallback);
        }
    }
}
