/*
 * Drives the main activity with fed camera frames, button clicks and menu items, all given as text
 * commands to act. It then checks the result text, the capture handler's decode state, the beep,
 * the vibration and the camera flash mode. The @Before method starts a fresh app on
 * stubs/server.txt before each test, so no test sees another's results.
 */
package allador.sqsamplesnewin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static allador.sqsamplesnewin.RunApp.act;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import camera.CameraManager;
import decode.CaptureHandler;

/** The camera scan, the V1 restart and the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-hdpi")
public class ScanTest {
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        activity = RunApp.start("stubs/server.txt").get();
    }

    @Test
    public void qrFrameReachesTheResultWithBeepAndVibration() throws Exception {
        // A decoded frame is shown as format:text, here QR_CODE:ABC-123, and it sets off both the
        // beep and a 200 ms vibration.
        act(activity, "scan:ABC-123");
        assertEquals("QR_CODE:ABC-123", activity.resultView.getText().toString());
        assertTrue(activity.beepPlayer.isPlaying());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void frameWithoutCodeLeavesTheScreenAndDecodingGoesOn() throws Exception {
        act(activity, "scan:");
        assertEquals("", activity.resultView.getText().toString());
        // A frame with no code leaves the result empty and the handler in PREVIEW, so the
        // following frame is still decoded.
        assertEquals(CaptureHandler.PREVIEW, activity.captureHandler.state);
        act(activity, "scan:NEXT");
        assertEquals("QR_CODE:NEXT", activity.resultView.getText().toString());
    }

    @Test
    public void v1RestartsDecodingForTheNextCode() throws Exception {
        act(activity, "scan:FIRST");
        // Once a result is shown, further frames are ignored, so SECOND leaves FIRST on screen
        // until V1 sets the view id to 0 and decoding restarts.
        act(activity, "scan:SECOND");
        assertEquals("QR_CODE:FIRST", activity.resultView.getText().toString());
        act(activity, "click:buttonV1");
        assertEquals(0, activity.viewId);
        act(activity, "scan:SECOND");
        assertEquals("QR_CODE:SECOND", activity.resultView.getText().toString());
    }

    @Test
    public void menuSwitchesTheTorchAndExits() throws Exception {
        act(activity, "menu:FlashOpen");
        assertEquals("torch", CameraManager.instance.camera.getParameters().getFlashMode());
        assertTrue(activity.flashOn);
        act(activity, "menu:FlashClose");
        assertEquals("off", CameraManager.instance.camera.getParameters().getFlashMode());
        // The third menu item finishes the activity.
        act(activity, "menu:退出");
        assertTrue(activity.isFinishing());
    }
}
