/*
 * Checks the grid through the same helpers the RunApp driver uses. Each test begins with the
 * server data loaded, a link code scanned, buttonV1 clicked and box $B001 scanned. It then acts
 * through act, touch or touchCell and reads the activity's fields, views, database or drawn
 * pixels. touch turns grid view coordinates into window coordinates, because act dispatches
 * touches to the window.
 */
package allador.sqsamplesnewin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static allador.sqsamplesnewin.RunApp.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.barcode.view.BarcodeView;
import history.RecentNodeBuffer;

/** The grid's jobs: buttons that move or lay it out, touches, broadcasts, the undo history and the drawing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridJobsTest {
    private MainActivity activity;

    @Before
    public void startWithBox() throws Exception {
        activity = RunApp.start("stubs/server.txt").get();
        act(activity, "scan:link:localhost:7100");
        act(activity, "click:buttonV1");
        act(activity, "scan:$B001");
    }

    /** A tap at view coordinates of the grid, given to the window. */
    static void touch(MainActivity activity, int x, int y) throws Exception {
        int[] origin = new int[2];
        // getLocationInWindow gives the view's top-left corner in the window, which is where
        // dispatched touches are measured from.
        activity.boxView.getLocationInWindow(origin);
        act(activity, "touch:" + (x + origin[0]) + "," + (y + origin[1]));
    }

    static void touchCell(MainActivity activity, int row, int col) throws Exception {
        BarcodeView grid = activity.boxView;
        // Hits the centre of cell (row, col). For 12 columns across 600 px, col 4 gives
        // (2*4+1)*600/12/2 = 225, which is 25 px, half of the 50 px cell, past its left edge at
        // 200. Multiplying before dividing keeps integer rounding small.
        touch(activity, grid.gridX + (2 * col + 1) * grid.gridWidth / grid.colCount / 2,
                grid.gridY + (2 * row + 1) * grid.gridHeight / grid.rowCount / 2);
    }

    private int pixel(int x, int y) {
        int[] origin = new int[2];
        activity.boxView.getLocationInWindow(origin);
        // Draws the whole window afresh and reads the pixel at the grid point shifted into window
        // coordinates.
        return RunApp.draw(activity).getPixel(x + origin[0], y + origin[1]);
    }

    @Test
    public void nextButtonWalksToTheNextEmptyCellInTheWalkMode() throws Exception {
        // The selection starts at 12 and the click is expected to move it to 24, one full
        // 12-column row on.
        assertEquals(12, activity.boxView.getCurrentPos());
        act(activity, "click:buttonTest");
        assertEquals(24, activity.boxView.getCurrentPos());
        BarcodeView grid = activity.boxView;
        // After the top icon is tapped, the same click steps from 24 to 25. The bottom icon then
        // puts mode back to 0 and stores BoxByRow as "0" in the settings.
        touch(activity, grid.topIconX, grid.topIconY);
        act(activity, "click:buttonTest");
        assertEquals(25, grid.getCurrentPos());
        touch(activity, grid.bottomIconX, grid.bottomIconY);
        assertEquals(0, grid.mode);
        assertEquals("0", activity.dbHelper.getString("BoxByRow", ""));
        // With every cell after it filled, the selection stays where it was, cross and node alike.
        act(activity, "click:buttonV1");
        // Row 7 column 11 is position 7*12+11 = 95; scanning S0100 fills it before position 83,
        // one row up, is selected.
        touchCell(activity, 7, 11);
        act(activity, "scan:S0100");
        touchCell(activity, 6, 11);
        act(activity, "click:buttonTest");
        assertEquals(83, grid.getCurrentPos());
        assertEquals(1084L, grid.getCurrentNode());
        assertEquals(6, grid.row);
    }

    @Test
    public void testButtonLaysOutTheSampleShelf() throws Exception {
        act(activity, "click:buttonTest2");
        BarcodeView grid = activity.boxView;
        assertEquals(8, grid.rowCount);
        assertEquals(6, grid.colCount);
        assertEquals("sqs_shelfcwf", grid.shelfType);
        assertTrue(grid.doubleRow);
        assertEquals("12345678", grid.table.getBarcode(96));
    }

    @Test
    public void touchSelectsACellShowsItsBarcodeAndBookmarksIt() throws Exception {
        // With a label name set, selecting a cell also bookmarks its node under that label.
        activity.labelName = "L1";
        touchCell(activity, 0, 4);
        assertEquals(4, activity.boxView.getCurrentPos());
        assertEquals(1005L, activity.currentNode);
        assertEquals("S0005", activity.resultView.getText().toString());
        // sqs_oninlabel is the table SettingsDatabase.putLabelNode writes; chr_node comes back as
        // the text 1005.
        android.database.Cursor bookmark = activity.dbHelper.database.rawQuery(
                "select chr_node from sqs_oninlabel where chr_label = 'L1'", null);
        assertTrue(bookmark.moveToNext());
        assertEquals("1005", bookmark.getString(0));
        bookmark.close();
    }

    @Test
    public void dragInTheDragRegionMovesTheCursor() throws Exception {
        BarcodeView grid = activity.boxView;
        int[] origin = new int[2];
        grid.getLocationInWindow(origin);
        // Inside the drag region, right of the grid.
        int x = grid.gridX + grid.gridWidth + 20 + origin[0];
        int y = grid.dragTop + 20 + origin[1];
        int before = grid.cursorX;
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by a MOVE of 5 px, with no UP; the cursor is expected to follow by the
        // same 5 px.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + 5, y, 0));
        assertEquals(before + 5, grid.cursorX);
    }

    @Test
    public void broadcastsShowAToastSetTheStateReloadABoxAndDecode() throws Exception {
        send("SHOW", "Value", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        send("State", "Value", "lost");
        assertEquals("lost", activity.stateView.getText().toString());
        assertEquals(Color.RED, activity.stateView.getCurrentTextColor());
        send("BoxFlash", "Barcode", "$B002");
        assertEquals("Box 2", activity.boxView.boxName);
        send("Decode", "Barcode", "$B001");
        assertEquals("Box 1", activity.boxView.boxName);
        assertEquals("null:$B001", activity.resultView.getText().toString());
    }

    private void send(String type, String key, String value) {
        Intent intent = new Intent("AllaDorNewInMSG").setPackage(activity.getPackageName());
        activity.sendBroadcast(intent.putExtra("Type", type).putExtra(key, value));
        // Broadcasts reach their receiver through the main looper, so the looper is run empty
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyKeepsTheUndoPointAndDropsTheOldestWhenFull() {
        RecentNodeBuffer history = activity.recentNodes;
        // Two records leave cursor at 2 with nothing ahead of it. Stepping cursor back to 1 puts B
        // at entries[1], within count 2, so canRedo turns 1.
        activity.recordNode(1001, "A");
        activity.recordNode(1002, "B");
        assertEquals(2, history.cursor);
        assertEquals(0, history.canRedo());
        history.cursor--;
        assertEquals(1, history.canRedo());
        // 2 + 510 = 512 records against the 511 the buffer is expected to keep. A, the oldest,
        // drops off, B moves to index 0, N509 lands at 510 and cursor ends past it.
        for (int i = 0; i < 510; i++) {
            activity.recordNode(2000 + i, "N" + i);
        }
        assertEquals(511, history.size());
        assertEquals(511, history.cursor);
        assertEquals("B", history.entries[0].barcode);
        assertEquals("N509", history.entries[510].barcode);
        assertEquals(0, history.canRedo());
    }

    @Test
    public void drawingShowsSamplesInColourOnTheirHalfOfADoubleRow() throws Exception {
        act(activity, "click:buttonV1");
        act(activity, "scan:$B002");
        BarcodeView grid = activity.boxView;
        // half is half a cell's width. With 50 px cells half is 25, so the filled probe is 55 px
        // in, in the left half of the second column. The empty probe is 5 px in, in the first
        // column's left half. The unused probe is 87 px in, the middle of the second column's
        // right half.
        int half = grid.gridWidth / grid.colCount / 2;
        int y = grid.gridY + grid.gridHeight / grid.rowCount / 2;
        // Row A of this shelf holds its samples in the left half of each column: T0002 is column 2.
        int filled = pixel(grid.gridX + 2 * half + half / 5, y);
        int empty = pixel(grid.gridX + half / 5, y);
        int unused = pixel(grid.gridX + 3 * half + half / 2, y);
        // Colours are checked by ranges: strong red with little blue when filled, red and blue
        // both high when empty, and both low on the unused half.
        assertTrue(Color.red(filled) > 150 && Color.blue(filled) < 100);
        assertTrue(Color.red(empty) > 150 && Color.blue(empty) > 150);
        assertTrue(Color.red(unused) < 100 && Color.blue(unused) < 100);
    }
}
