/*
 * Runs the host connection attempt on a background thread. It reads the host name into
 * MainActivity's static field and, if the name is non-empty, sends a "link:" message with the
 * session id through the native call. The reply sets connectState to 1 on SUCCESS or 0 otherwise,
 * and a State broadcast reports the outcome. On success a BoxFlash broadcast also goes out for the
 * stored box barcode. The progress dialog opened by ButtonClickListener is dismissed at the end.
 */
package app.barcode.view;

import android.content.Intent;
import android.os.Environment;

import allador.sqsamplesnewin.MainActivity;
import allador.sqsamplesnewin.jniUtils;

public final class BarcodeSendThread extends Thread  {
    public final MainActivity activity;

    public BarcodeSendThread(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.hostName = activity.readHostName();

        // An empty host name sends nothing and broadcasts nothing, but the dialog is still
        // dismissed below.
        if (MainActivity.hostName.length() != 0) {
            String msg = "link:" + MainActivity.hostName;
            String reply = jniUtils.sqs_send_barcode(Environment.getExternalStorageDirectory() + "/AllaDor", msg, MainActivity.sessionId, "Auto");
            // A null reply counts as a failure. connectState is set before broadcasting, because
            // MessageReceiver picks the State colour from it.
            if (reply != null && reply.startsWith("SUCCESS")) {
                activity.connectState = 1;

                if (msg.startsWith("link:") || msg.startsWith("login:")) {
                    Intent intent = new Intent("AllaDorNewInMSG");
                    intent.putExtra("Type", "State");
                    intent.putExtra("Value", msg.concat(" SUCCESS"));
                    activity.sendBroadcast(intent);
                }

                // MessageReceiver handles BoxFlash by looking up the box by this label, and loads
                // the box file when the lookup returns 0.
                String lastBoxBarcode = activity.dbHelper.getString("BoxBarcode", "");
                if (lastBoxBarcode != null && lastBoxBarcode.length() != 0) {
                    Intent intent = new Intent("AllaDorNewInMSG");
                    intent.putExtra("Type", "BoxFlash");
                    intent.putExtra("Barcode", lastBoxBarcode);
                    activity.sendBroadcast(intent);
                }
            } else {
                activity.connectState = 0;

                Intent intent = new Intent("AllaDorNewInMSG");
                intent.putExtra("Type", "State");
                // A null reply shows as "null(host)" in the state text, e.g. "null(server1)".
                intent.putExtra("Value", reply + "(" + MainActivity.hostName + ")");
                activity.sendBroadcast(intent);
            }
        }

        // This runs whether or not a send took place, so the dialog opened before the thread
        // started does not stay on screen.
        activity.progressDialog.dismiss();
    }
}
