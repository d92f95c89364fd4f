/*
 * Drives the scan loop on the main looper together with DecodeThread. The constructor starts that
 * thread and the preview, and each frame is sent to the decode thread's handler. The verdict comes
 * back here as decode_failed, which asks for the next frame, or as decode_succeeded, which
 * broadcasts the text and format and ends the loop until restart_preview. state is PREVIEW while
 * frames are being asked for and SUCCESS once one decodes.
 */
package decode;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collection;

import allador.sqsamplesnewin.MainActivity;
import allador.sqsamplesnewin.R;
import camera.CameraManager;

/**
 * Runs the scan on the main looper: starts the decode thread and the preview, asks for frames
 * until one decodes, and sends the result to the activity as a Decode broadcast.
 */
public final class CaptureHandler extends Handler {
    public static final int PREVIEW = 1;
    public static final int SUCCESS = 2;
    public static final int DONE = 3;

    public final MainActivity activity;
    public final DecodeThread decodeThread;
    public int state;

    public CaptureHandler(MainActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        decodeThread = new DecodeThread(this, decodeFormats, characterSet);
        decodeThread.start();
        try {
            // Blocks until decodeThread.handler exists; with a null handler CameraPreviewState
            // would drop the first frame and the loop would never start.
            decodeThread.handlerInitLatch.await();
        } catch (InterruptedException e) {
        }
        // Starts in SUCCESS because restartPreviewAndDecode acts only from that state.
        state = SUCCESS;
        CameraManager.instance.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.auto_focus) {
            // Focus re-arms only while scanning; CameraFocusState delays each result by 1.5 s, so
            // focus repeats at that pace.
            if (state == PREVIEW) {
                CameraManager.instance.requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            state = SUCCESS;
            Result result = (Result) message.obj;
            Intent intent = new Intent("AllaDorNewInMSG");
            intent.setPackage(activity.getPackageName());
            intent.putExtra("Type", "Decode");
            intent.putExtra("Barcode", result.getText());
            intent.putExtra("BarcodeType", result.getBarcodeFormat().name());
            activity.sendBroadcast(intent);
        } else if (message.what == R.id.decode_failed) {
            state = PREVIEW;
            CameraManager.instance.requestPreviewFrame(decodeThread.handler, R.id.decode);
        }
    }

    /**
     * The SUCCESS guard means a restart during a running scan adds no second frame or focus
     * request.
     */
    private void restartPreviewAndDecode() {
        if (state == SUCCESS) {
            state = PREVIEW;
            CameraManager.instance.requestPreviewFrame(decodeThread.handler, R.id.decode);
            CameraManager.instance.requestAutoFocus(this, R.id.auto_focus);
        }
    }
}
