/*
 * Runs the server jobs through scanned labels against the text store in the AllaDor folder that
 * jniUtils reads and writes. A link label saves the host, a $-label loads a box into the grid, and
 * any other code stores a sample at the selected cell. Undo and redo then cancel or repeat the
 * last store. The tests check message colours, toasts, the files written and the grid's selection.
 * Most tests link first, because every box and sample call in jniUtils fails unless allador.ini
 * names the store's Host.
 */
package allador.sqsamplesnewin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static allador.sqsamplesnewin.RunApp.act;

import android.graphics.Color;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.barcode.view.BarcodeView;

/** The jobs that go through the sample-storage server: link, box, sample, undo, redo, reconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-hdpi")
public class ServerJobsTest {
    private MainActivity activity;
    private File dir;

    @Before
    public void startApp() throws Exception {
        activity = RunApp.start("stubs/server.txt").get();
        // The folder that holds server.txt, allador.ini and host.txt; read() resolves file names
        // against it.
        dir = new File(Environment.getExternalStorageDirectory(), "AllaDor");
    }

    /**
     * Each scan is followed by a V1 click, because after a result the app ignores frames until V1
     * restarts decoding.
     */
    private void scan(String code) throws Exception {
        act(activity, "scan:" + code);
        act(activity, "click:buttonV1");
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void linkLabelLinksAndSavesTheHost() throws Exception {
        scan("link:localhost:7100");
        assertEquals("SUCCESS", activity.messageView.getText().toString());
        assertEquals(Color.GREEN, activity.messageView.getCurrentTextColor());
        assertTrue(read("allador.ini").contains("hostname=localhost\\:7100"));
        assertTrue(read("host.txt").contains("localhost:7100"));
        assertEquals("localhost:7100", MainActivity.hostName);
    }

    @Test
    public void wrongHostShowsTheServerErrorInRed() throws Exception {
        // The text after the first colon, otherhost:1, does not match the store's Host line. The
        // server call therefore answers with an ERROR that names it, and no ini is saved.
        scan("login:otherhost:1");
        assertTrue(activity.messageView.getText().toString().startsWith("ERROR"));
        assertTrue(activity.messageView.getText().toString().contains("otherhost:1"));
        assertEquals(Color.RED, activity.messageView.getCurrentTextColor());
        assertFalse(new File(dir, "allador.ini").exists());
    }

    @Test
    public void boxLabelFillsTheGrid() throws Exception {
        scan("link:localhost:7100");
        // B001 has 8 rows and 12 columns. Cell 4 holds S0005 at node 1005, so cell 0 is node 1001,
        // and the selection starts on cell 12, which is row 1, column 0.
        scan("$B001");
        BarcodeView grid = activity.boxView;
        assertEquals("Freezer 1", grid.containerName);
        assertEquals("Rack A", grid.rackName);
        assertEquals("Box 1", grid.boxName);
        assertEquals(8, grid.rowCount);
        assertEquals(12, grid.colCount);
        assertEquals("sqs_box", grid.shelfType);
        assertEquals("S0005", grid.table.getBarcode(4));
        assertEquals(1005L, grid.table.getNode(4));
        assertEquals(12, grid.getCurrentPos());
        assertEquals("$B001", activity.dbHelper.getString("BoxBarcode", ""));
    }

    @Test
    public void unknownBoxLabelKeepsTheGrid() throws Exception {
        scan("link:localhost:7100");
        // No Box line carries the label $NONE, so the lookup fails. The grid keeps the ten rows it
        // had at start, and no box barcode is saved.
        scan("$NONE");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
        assertEquals(10, activity.boxView.rowCount);
        assertEquals("", activity.dbHelper.getString("BoxBarcode", ""));
    }

    @Test
    public void sampleIsStoredRecordedAndTheNextEmptyCellSelected() throws Exception {
        scan("link:localhost:7100");
        scan("$B001");
        // S0100 goes into the selected cell 12, which is node 1001 + 12 = 1013, and the store
        // records it as Sample:1013,S0100. The selection then moves to node 1025, which is cell
        // 24, one row further down the same column.
        scan("S0100");
        assertEquals("S0100存入成功", activity.resultView.getText().toString());
        assertTrue(read("server.txt").contains("Sample:1013,S0100"));
        assertEquals("S0100", activity.boxView.table.getBarcode(12));
        assertEquals(1, activity.recentNodes.count);
        assertEquals(1013L, activity.recentNodes.entries[0].node);
        assertEquals(1025L, activity.boxView.getCurrentNode());
        assertTrue(activity.undoButton.isEnabled());
    }

    @Test
    public void sampleScanToastsForNoBoxOccupiedCellAndServerError() throws Exception {
        scan("link:localhost:7100");
        // With no box loaded there is no cell to store into, so the scan only raises a toast.
        scan("S0100");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请连接到服务器"));
        scan("$B001");
        // The server refuses S0001. Its ERROR text, which mentions S0001, shows both as a toast
        // and in red on the message line.
        scan("S0001");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("S0001"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
        assertEquals(Color.RED, activity.messageView.getCurrentTextColor());
        // Selecting node 1005, cell 4, which already holds S0005, makes the app refuse the next
        // scan before any server call, so server.txt never gets S0101.
        activity.boxView.setToPosByNode(1005);
        scan("S0101");
        assertEquals("请选择空位(当前Barcode = S0005)!", ShadowToast.getTextOfLatestToast());
        assertFalse(read("server.txt").contains("S0101"));
    }

    @Test
    public void undoCancelsTheLastSampleAndRedoStoresItAgain() throws Exception {
        scan("link:localhost:7100");
        scan("$B001");
        scan("S0100");
        // Undo cancels S0100 on the server, clears cell 12 and puts the selection back on node
        // 1013. It also drops the history cursor from 1 to 0, so undo turns off and redo turns on.
        // Redo then stores the same barcode at the same node and swaps the two buttons back.
        act(activity, "click:buttonundo");
        assertEquals("样品[S0100]存入撤销成功!", ShadowToast.getTextOfLatestToast());
        assertFalse(read("server.txt").contains("S0100"));
        assertEquals("", activity.boxView.table.getBarcode(12));
        assertEquals(1013L, activity.boxView.getCurrentNode());
        assertEquals(0, activity.recentNodes.cursor);
        assertFalse(activity.undoButton.isEnabled());
        assertTrue(activity.redoButton.isEnabled());

        act(activity, "click:buttonredo");
        assertTrue(read("server.txt").contains("Sample:1013,S0100"));
        assertEquals("S0100", activity.boxView.table.getBarcode(12));
        assertEquals(1, activity.recentNodes.cursor);
        assertTrue(activity.undoButton.isEnabled());
        assertFalse(activity.redoButton.isEnabled());
    }

    @Test
    public void selectionAfterStoreUndoAndRedoIsWhereTheCrossAndNextStart() throws Exception {
        scan("link:localhost:7100");
        scan("$B001");
        scan("S0100");
        BarcodeView grid = activity.boxView;
        assertEquals(24, grid.getCurrentPos());
        assertEquals(2, grid.row);
        assertEquals(0, grid.col);
        // Storing at cell 12 moved the selection to cell 24, row 2 column 0, and buttonTest moves
        // it one more row down to cell 36. After undo and redo the selection rests on an empty
        // cell, not on the re-stored one.
        act(activity, "click:buttonTest");
        assertEquals(36, grid.getCurrentPos());
        act(activity, "click:buttonundo");
        act(activity, "click:buttonredo");
        assertEquals("", grid.getCurrentBarcode());
    }

    @Test
    public void tapOnStateLinksAgainWhileNotLinked() throws Exception {
        // Writing the ini directly gives a saved host without a link scan, so the app stays
        // unlinked (state 0) until the state text is tapped.
        Files.write(new File(dir, "allador.ini").toPath(), "hostname=localhost\\:7100\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, activity.connectState);
        act(activity, "click:txtState");
        assertEquals(1, activity.connectState);
        assertEquals("link:localhost:7100 SUCCESS", activity.stateView.getText().toString());
        assertEquals(Color.GREEN, activity.stateView.getCurrentTextColor());
    }

    @Test
    public void heartbeatRepeatsTheLinkAttempt() throws Exception {
        scan("link:localhost:7100");
        // Replacing the store's Host line makes the next link attempt with the saved
        // localhost:7100 fail.
        Files.write(new File(dir, "server.txt").toPath(), "Host:elsewhere:1\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(activity.heartbeat.future.getDelay(java.util.concurrent.TimeUnit.SECONDS) <= 60);
        ((Runnable) activity.heartbeat.future).run();
        RunApp.settle(activity);
        assertEquals(0, activity.connectState);
        assertTrue(activity.stateView.getText().toString().startsWith("ERROR"));
        assertEquals(Color.RED, activity.stateView.getCurrentTextColor());
        // A periodic scheduled task is not done after one run, so the heartbeat goes on after a
        // failed link.
        assertFalse(activity.heartbeat.future.isDone());
    }
}
