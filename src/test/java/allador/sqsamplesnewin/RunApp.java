/*
 * Drives the app as the system would. start copies the server file, grants permissions and builds
 * the activity, and createSurface calls its surface callbacks. act turns each scripted action into
 * a camera frame, click, touch or menu choice. Every action ends in settle, which pumps the main
 * looper and waits for the link attempt and any frame decode to finish before the screen is
 * printed or drawn. The static current and CameraManager.instance carry state between starts
 * within one JVM.
 */
package allador.sqsamplesnewin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import app.barcode.view.BarcodeView;
import camera.CameraManager;
import decode.CaptureHandler;

/**
 * The start: Robolectric plays the Android host. It starts MainActivity on a landscape phone with
 * the stand-in server's data, plays -Dactions (scan:TEXT, click:ID, touch:X,Y, menu:TITLE, split by
 * ';'), prints the screen after each and saves a picture of the window to -Dshot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /**
     * Kept so the next start can stop the earlier activity's heartbeat executor.
     */
    private static ActivityController<MainActivity> current;

    @Test
    public void run() throws Exception {
        MainActivity activity = start(System.getProperty("server", "stubs/server.txt")).get();
        print(activity, "start");
        // Actions are split on ';' and empty pieces are skipped, so a trailing ';' or an empty
        // property does nothing.
        for (String action : System.getProperty("actions", "").split(";")) {
            if (!action.isEmpty()) {
                act(activity, action);
                print(activity, action);
            }
        }
        String shot = System.getProperty("shot", "");
        if (!shot.isEmpty()) {
            try (FileOutputStream out = new FileOutputStream(shot)) {
                draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Puts the server's data in place, grants the permissions and brings the activity up with its preview surface. */
    static ActivityController<MainActivity> start(String server) throws Exception {
        // A new process: the former one's threads and its camera manager are gone.
        if (current != null && current.get().heartbeat != null) {
            // shutdownNow cancels the scheduled heartbeat so it no longer runs against an activity
            // from the earlier start.
            current.get().heartbeat.executor.shutdownNow();
        }
        CameraManager.instance = null;
        File dir = new File(Environment.getExternalStorageDirectory(), "AllaDor");
        dir.mkdirs();
        if (server != null) {
            Files.copy(Paths.get(server), new File(dir, "server.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Every media source reports a 150 ms duration and no preparation delay, so any
        // MediaPlayer the app prepares gets a length and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is created, so permission checks made during creation find
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // visible() attaches the window, so views get laid out and the decor has a non-zero size
        // for draw.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible();
        createSurface(controller.get());
        current = controller;
        return controller;
    }

    /** The system's part when the preview surface comes up. */
    static void createSurface(MainActivity activity) throws Exception {
        SurfaceView view = activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates a copy, since a callback may add or remove callbacks on the holder while it is
        // being called.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        settle(activity);
    }

    /** Runs the main looper until no link attempt and no frame decode is under way, then draws a frame of the window. */
    static void settle(MainActivity activity) throws Exception {
        // At most 500 rounds with a 10 ms sleep each, about 5 s plus looper time, before giving up
        // and drawing anyway.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CaptureHandler capture = activity.captureHandler;
            boolean linking = activity.progressDialog != null && activity.progressDialog.isShowing();
            // A frame is being decoded when the capture handler is in PREVIEW and
            // CameraPreviewState has already cleared its handler after passing the frame on.
            // decode_failed sets a new handler through requestPreviewFrame, and decode_succeeded
            // moves state to SUCCESS; either one ends the wait.
            boolean decoding = capture != null && capture.state == CaptureHandler.PREVIEW
                    && CameraManager.instance.previewCallback.handler == null;
            if (!linking && !decoding) {
                break;
            }
            Thread.sleep(10);
        }
        // The drawn picture is thrown away; drawing makes every view's onDraw run after each
        // action.
        draw(activity);
    }

    /** The display's part: the window drawn into a picture. */
    static Bitmap draw(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void act(MainActivity activity, String action) throws Exception {
        // The argument is everything after the first colon: scan:link:localhost:7100 gives
        // link:localhost:7100.
        String arg = action.substring(action.indexOf(':') + 1);
        if (action.startsWith("scan:")) {
            // The frame goes to the preview callback CameraManager last set, CameraPreviewState,
            // which passes it to the decode thread.
            shadowOf(CameraManager.instance.camera).invokePreviewCallback(frame(arg));
        } else if (action.startsWith("click:")) {
            // getIdentifier maps an id name such as buttonV1 to its resource id; an unknown name
            // gives 0, so no view is found.
            activity.findViewById(activity.getResources().getIdentifier(arg, "id", activity.getPackageName())).performClick();
        } else if (action.startsWith("touch:")) {
            String[] xy = arg.split(",");
            // A DOWN and an UP at the same point and time make a tap.
            for (int type : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                long now = SystemClock.uptimeMillis();
                activity.dispatchTouchEvent(MotionEvent.obtain(now, now, type,
                        Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()), 0));
            }
        } else if (action.startsWith("menu:")) {
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equals(arg)) {
                    shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
                }
            }
        } else {
            throw new IllegalArgumentException("unknown action " + action);
        }
        settle(activity);
    }

    /** A camera preview frame (NV21) showing a QR code of text; no code for an empty text. */
    static byte[] frame(String text) throws Exception {
        // Uses the camera's own preview size, the same one CameraPreviewState passes as width and
        // height, so the decoder reads the frame with the layout it was built in.
        Camera.Size size = CameraManager.instance.camera.getParameters().getPreviewSize();
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes: 640x480
        // gives 307200 + 153600 = 460800.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, (byte) 0xFF);
        // Y set to 0xFF is white, and chroma set to 0x80 is neutral, so the frame has no colour.
        Arrays.fill(data, size.width * size.height, data.length, (byte) 0x80);
        if (!text.isEmpty()) {
            // The code is asked for at three quarters of the height, 360 for 480 rows. The writer
            // may return a larger matrix, so the code is centred by its actual size.
            int side = size.height * 3 / 4;
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (size.width - matrix.getWidth()) / 2;
            int top = (size.height - matrix.getHeight()) / 2;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        // Only luminance is written: each dark module becomes 0 on the white
                        // field.
                        data[(top + y) * size.width + left + x] = 0;
                    }
                }
            }
        }
        return data;
    }

    static void print(MainActivity activity, String title) {
        BarcodeView grid = activity.boxView;
        // Prints the status views, the box names and size, and the selection. Then it prints one
        // line per row, lettered from A, with each code padded to 8 characters and an empty cell
        // shown as '.'.
        StringBuilder sb = new StringBuilder("=== ").append(title).append('\n');
        sb.append("txtState:   ").append(text(activity.stateView)).append('\n');
        sb.append("txtMessage: ").append(text(activity.messageView)).append('\n');
        sb.append("txtResult:  ").append(activity.resultView.getText()).append('\n');
        sb.append("toast:      ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        sb.append("box:        ").append(grid.containerName).append(" / ").append(grid.rackName).append(" / ")
                .append(grid.boxName).append("  ").append(grid.rowCount).append('x').append(grid.colCount)
                .append("  type ").append(grid.shelfType).append('\n');
        sb.append("current:    Pos ").append(grid.getCurrentPos()).append("  Node ").append(grid.getCurrentNode())
                .append("  Code ").append(grid.getCurrentBarcode()).append('\n');
        for (int r = 0; r < grid.rowCount; r++) {
            sb.append("  ").append((char) ('A' + r));
            for (int c = 0; c < grid.colCount; c++) {
                String code = grid.table.getBarcode(r * grid.colCount + c);
                sb.append(' ').append(String.format("%-8s", code.isEmpty() ? "." : code));
            }
            sb.append('\n');
        }
        System.out.print(sb);
    }

    private static String text(TextView view) {
        // The text colour is masked to its RGB part, dropping alpha, and shown as six hex digits,
        // FF0000 for pure red.
        return view.getText() + "  [#" + String.format("%06X", view.getCurrentTextColor() & 0xFFFFFF) + "]";
    }
}
