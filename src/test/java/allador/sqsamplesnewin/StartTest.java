/*
 * Starts the main activity on a fresh or an existing storage folder. It checks what start-up
 * creates, and what a second start restores from the files, database and shared preferences the
 * first left behind: the session id, the linked host, the last box, the selected node and the walk
 * mode. It also steps the activity through its lifecycle with the Robolectric controller. There it
 * checks that pause frees the camera and decoding, that resume rebuilds both with the torch state
 * kept, and that destroy saves the view id and stops the heartbeat.
 */
package allador.sqsamplesnewin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static allador.sqsamplesnewin.RunApp.act;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Properties;
import java.io.FileInputStream;

import app.barcode.view.BarcodeView;
import camera.CameraManager;
import decode.DecodeThread;

/** The start, what a restart brings back, and the activity's pause, resume and destroy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-hdpi")
public class StartTest {
    /**
     * The app's storage folder, where sid.ini and host.txt are looked up.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "AllaDor");

    /**
     * Loads a properties file and returns its SID value, or null if the key is absent; a missing
     * file throws.
     */
    private static String sid(File file) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties.getProperty("SID");
    }

    @Test
    public void startMakesStorageTablesAndTheEmptyGrid() throws Exception {
        MainActivity activity = RunApp.start("stubs/server.txt").get();
        assertTrue(new File(dir, "host.txt").exists());
        // The session id held in memory must equal the one written to sid.ini.
        assertEquals(MainActivity.sessionId, sid(new File(dir, "sid.ini")));
        // Exactly two tables whose names match sqs_onin% must exist after start.
        Cursor tables = activity.dbHelper.database.rawQuery(
                "select name from sqlite_master where type = 'table' and name like 'sqs_onin%'", null);
        assertEquals(2, tables.getCount());
        tables.close();
        BarcodeView grid = activity.boxView;
        assertEquals(10, grid.rowCount);
        assertEquals(10, grid.colCount);
        assertEquals(0L, grid.getCurrentNode());
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(0, activity.connectState);
        // A positive width shows the grid has been laid out, not just built.
        assertTrue(grid.gridWidth > 0);
    }

    @Test
    public void restartKeepsTheSessionLinksTheSavedHostAndReloadsTheLastBox() throws Exception {
        MainActivity first = RunApp.start("stubs/server.txt").get();
        act(first, "scan:link:localhost:7100");
        act(first, "click:buttonV1");
        act(first, "scan:$B002");
        String session = MainActivity.sessionId;
        // The sleep lets the clock move on before the second start.
        Thread.sleep(5);

        // The second start gets null instead of a store path, and it sees the folder as the first
        // start left it.
        MainActivity second = RunApp.start(null).get();
        assertEquals(session, MainActivity.sessionId);
        assertEquals(1, second.connectState);
        assertEquals("link:localhost:7100 SUCCESS", second.stateView.getText().toString());
        assertEquals(Color.GREEN, second.stateView.getCurrentTextColor());
        assertEquals("Box 2", second.boxView.boxName);
        assertEquals("sqs_shelfcwf", second.boxView.shelfType);
        assertTrue(second.boxView.doubleRow);
        // Box $B002 is a double-row shelf of type sqs_shelfcwf, and its cell 1 holds T0002.
        assertEquals("T0002", second.boxView.table.getBarcode(1));
    }

    @Test
    public void restartRestoresTheLabelBookmarkAndTheWalkMode() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ONInSet", 0);
        prefs.edit().putString("sLabelName", "L1").commit();
        MainActivity first = RunApp.start("stubs/server.txt").get();
        act(first, "scan:link:localhost:7100");
        act(first, "click:buttonV1");
        act(first, "scan:$B001");
        // Row 3, column 4 of the 12-column B001 box is cell 3 × 12 + 4 = 40, which is node 1001 +
        // 40 = 1041.
        GridJobsTest.touchCell(first, 3, 4);
        assertEquals(1041L, first.currentNode);
        // Tapping the icon at the grid's top puts the grid into mode 1, which the restart must
        // bring back.
        GridJobsTest.touch(first, first.boxView.topIconX, first.boxView.topIconY);
        assertEquals(1, first.boxView.mode);

        MainActivity second = RunApp.start(null).get();
        assertEquals(1041L, second.currentNode);
        assertEquals(1, second.boxView.mode);
    }

    @Test
    public void pauseReleasesTheCameraAndStopsDecodingResumeOpensItAgain() throws Exception {
        ActivityController<MainActivity> controller = RunApp.start("stubs/server.txt");
        MainActivity activity = controller.get();
        DecodeThread decodeThread = activity.captureHandler.decodeThread;
        Camera camera = CameraManager.instance.camera;
        // Turning the torch on before pause lets resume show that the flash state outlives the
        // released camera.
        act(activity, "menu:FlashOpen");
        controller.pause();
        assertNull(activity.captureHandler);
        assertNull(CameraManager.instance.camera);
        assertFalse(decodeThread.isAlive());
        assertTrue(shadowOf(camera).isReleased());
        // A menu command while paused, with no camera open, must not throw.
        act(activity, "menu:FlashOpen");

        controller.resume();
        RunApp.settle(activity);
        // Resume opens a new camera object, sets torch on it again and starts a live decode thread
        // that decodes the next frame.
        assertNotEquals(camera, CameraManager.instance.camera);
        assertEquals("torch", CameraManager.instance.camera.getParameters().getFlashMode());
        assertTrue(activity.captureHandler.decodeThread.isAlive());
        act(activity, "scan:AGAIN");
        assertEquals("QR_CODE:AGAIN", activity.resultView.getText().toString());
    }

    @Test
    public void destroySavesTheSettingsAndStopsTheHeartbeat() throws Exception {
        ActivityController<MainActivity> controller = RunApp.start("stubs/server.txt");
        MainActivity activity = controller.get();
        // V1 sets the view id to 0, and destroy writes it as ViewID; the default of -1 would show
        // that the key was never saved.
        act(activity, "click:buttonV1");
        controller.pause().stop().destroy();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ONInSet", 0);
        assertEquals(0, prefs.getInt("ViewID", -1));
        // After destroy the heartbeat executor is shut down, its future is cleared and the
        // database helper is dropped.
        assertTrue(activity.heartbeat.executor.isShutdown());
        assertNull(activity.heartbeat.future);
        assertNull(activity.dbHelper);
    }
}
