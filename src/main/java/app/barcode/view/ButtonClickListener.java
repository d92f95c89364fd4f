/*
 * Handles clicks for several buttons, with each instance fixed to one action code. Actions 1 and 2
 * treat activity.recentNodes as an undo/redo history: entries below cursor have been saved, and
 * the entry at cursor is the next to redo. Undo cancels the entry before cursor through the native
 * cancel call and moves cursor back. Redo stores the entry at cursor into the view's current cell
 * through the native store call and moves cursor forward. Other codes cycle the view mode, jump to
 * the next empty cell, load a sample grid, or start BarcodeSendThread when not connected.
 */
package app.barcode.view;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import model.BoxList;

import java.io.UnsupportedEncodingException;

import allador.sqsamplesnewin.MainActivity;
import allador.sqsamplesnewin.R;
import allador.sqsamplesnewin.jniUtils;

import history.CacheEntry;
import history.RecentNodeBuffer;

public final class ButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;

    /**
     * Picks the switch branch in onClick. Codes 0 to 4 have their own branches, and any other
     * value takes the default connect branch.
     */
    public final int action;

    public ButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
            {
                // Cycles 0, 1, 2, 0. Any other value is left as is, but the preview is still
                // restarted.
                int viewId = activity.viewId;
                if (viewId == 0) {
                    activity.viewId = 1;
                } else if (viewId == 1) {
                    activity.viewId = 2;
                } else if (viewId == 2) {
                    activity.viewId = 0;
                }

                MainActivity.resumed = true;
                activity.captureHandler.sendEmptyMessage(R.id.restart_preview);
            }
                break;
            case 1:
            {
                // cursor counts the saved entries, so undo reads entries[cursor - 1]; with cursor
                // 3 it reads entries[2].
                int cursor = activity.recentNodes.cursor;
                if (cursor == 0 || activity.recentNodes.capacity == 0) {
                    activity.showToast("没有可撤销的记录", false);
                } else {
                    CacheEntry lastNode = activity.recentNodes.entries[cursor - 1];
                    if (lastNode == null) {
                        activity.showToast("没有可撤销的记录，返回null.", false);
                    } else {
                        Log.d("test", "Last Barcode:" + lastNode.barcode);
                        Log.d("test", "Last Node:" + lastNode.node);
                        String lastSavedBarcode = lastNode.barcode;
                        long lastSavedNode = lastNode.node;
                        // With an empty barcode nothing is cancelled and cursor stays where it is.
                        if (lastSavedBarcode != null && lastSavedBarcode.length() != 0) {
                            String inStoragePath = Environment.getExternalStorageDirectory() + "/AllaDor";
                            String result = jniUtils.sqs_in_cancel(inStoragePath, lastSavedBarcode, MainActivity.sessionId);
                            if (result.startsWith("SUCCESS")) {
                                activity.messageView.setText("SUCCESS");
                                activity.messageView.setTextColor(Color.GREEN);
                                activity.showToast("样品[" + lastSavedBarcode + "]存入撤销成功!", false);

                                // Checked again so that cursor never drops below 0.
                                if (activity.recentNodes.cursor != 0 && activity.recentNodes.capacity != 0) {
                                    --activity.recentNodes.cursor;
                                }

                                // A stored node of 0 or less skips reloading the box.
                                if (activity.lastSavedNode > 0L) {
                                    activity.loadBoxByNode(String.valueOf(activity.lastSavedNode));
                                }

                                // Moves the view back to the node of the undone entry and redraws
                                // that cell.
                                activity.boxView.moveToPreviousNode(lastSavedNode);
                                activity.boxView.refreshCurrentCell();
                            } else {
                                activity.messageView.setText(result);
                                activity.messageView.setTextColor(Color.RED);
                            }

                            // Runs after a success and after a failure, so the buttons match the
                            // cursor.
                            activity.updateNavButtons();
                        } else {
                            activity.showToast("没有可撤销的记录，条形码为空.", false);
                        }
                    }
                }
            }
                break;
            case 2:
            {
                // An empty history means there is nothing to redo.
                int size = activity.recentNodes.size();
                if (size == 0) {
                    activity.showToast("没有可再执行的记录", false);
                } else {
                    // When cursor equals capacity no entry is read past the end of the array, and
                    // curPos is null.
                    CacheEntry curPos = (activity.recentNodes.size() != 0
                            && activity.recentNodes.cursor < activity.recentNodes.capacity)
                            ? activity.recentNodes.entries[activity.recentNodes.cursor]
                            : null;
                    if (curPos == null) {
                        activity.showToast("没有可再执行的记录, 返回null.", false);
                    } else {
                        String barcode = curPos.barcode;
                        if (barcode != null && barcode.length() != 0) {
                            // The sample goes into the view's current cell, not into the node
                            // recorded in the entry.
                            long currentNode = activity.boxView.getCurrentNode();
                            // Each field ends with a tab, and the tab is also passed as GB2312
                            // bytes as the separator. Barcode "A1" at node 5 gives "A1\t" and
                            // "5\t".
                            String barcodeField = barcode.concat("\t");
                            String nodeField = String.valueOf(currentNode) + "\t";

                            String storagePath;
                            try {
                                byte[] separator = "\t".getBytes("GB2312");
                                storagePath = Environment.getExternalStorageDirectory() + "/AllaDor";
                                String result = jniUtils.sqs_in(storagePath, barcodeField, nodeField, separator, MainActivity.sessionId);
                                if (result.startsWith("SUCCESS")) {
                                    activity.messageView.setText("SUCCESS");
                                    activity.messageView.setTextColor(Color.GREEN);
                                    RecentNodeBuffer buffer = activity.recentNodes;
                                    // Moves forward but stops at capacity.
                                    if (buffer.capacity != 0 && buffer.cursor < buffer.capacity) {
                                        ++buffer.cursor;
                                    }

                                    // A negative result means no empty cell was found. The user is
                                    // asked to pick one, and the steps below still run.
                                    if (activity.boxView.moveToNextEmptyCell() < 0) {
                                        activity.showToast("获得位置失败，请手工点下新的位置", false);
                                    }

                                    // The next cell is saved before the box of the stored cell is
                                    // reloaded, so the view can move back to it afterward.
                                    // currentNode is recorded for the undo reload.
                                    long nextNode = activity.boxView.getCurrentNode();
                                    activity.loadBoxByNode(String.valueOf(currentNode));
                                    activity.lastSavedNode = currentNode;
                                    activity.boxView.moveToPreviousNode(nextNode);
                                } else {
                                    activity.showToast(result, false);
                                    activity.messageView.setText(result);
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            activity.updateNavButtons();
                        } else {
                            activity.showToast("未找到再执行条码, 条码为空.", false);
                            // An entry with an empty barcode is skipped by moving cursor forward,
                            // so the next redo reads the following entry.
                            RecentNodeBuffer buffer = activity.recentNodes;
                            if (buffer.capacity != 0 && buffer.cursor < buffer.capacity) {
                                ++buffer.cursor;
                            }
                        }
                    }
                }
            }
                break;
            case 3:
                activity.boxView.moveToNextEmptyCell();
                break;
            case 4:
                // Builds an 8 by 6 grid holding one entry, appended at table.count, which then
                // goes up by one. It then sets the shelf type and moves to the first empty cell.
                activity.boxView.setGridSize(8, 6);
                BoxEntry boxEntry = new BoxEntry("12345678", 12356L, 255, 255, 0);
                BoxList boxList = activity.boxView.table;
                boxList.items[boxList.count++] = boxEntry;
                activity.boxView.setShelfType("sqs_shelfcwf");
                activity.boxView.moveToFirstEmptyCell();
                break;

            default:
                // connectState 0 means not connected. BarcodeSendThread sets it and dismisses this
                // dialog when it finishes.
                if (activity.connectState == 0) {
                    // The indeterminate dialog stays up until BarcodeSendThread dismisses it. When
                    // already connected a click does nothing.
                    activity.progressDialog = ProgressDialog.show(
                            activity,
                            "AllaDor",
                            "Connect to host ......",
                            true);

                    BarcodeSendThread barcodeSendThread = new BarcodeSendThread(activity);
                    barcodeSendThread.start();
                }
        }
    }
}
