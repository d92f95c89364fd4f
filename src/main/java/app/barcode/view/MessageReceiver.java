package app.barcode.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.BaseBundle;

import java.util.Objects;

import allador.sqsamplesnewin.MainActivity;

/**
 * Handles broadcasts carrying Type, Value and Barcode extras, such as those sent by
 * BarcodeSendThread.
 */
public final class MessageReceiver extends BroadcastReceiver  {
    public final MainActivity activity;

    public MessageReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String msgType;
        String msgValue;
        String barcode;
        String barcodeType;
        boolean show;

        // Missing extras throw inside this block, and the message is dropped with its error printed.
        try {
            BaseBundle extras = intent.getExtras();
            msgType = extras.getString("Type");
            msgValue = extras.getString("Value");
            extras.getString("Dest");
            barcode = extras.getString("Barcode");
            barcodeType = extras.getString("BarcodeType");
            extras.getBoolean("ShowType");
            // Objects.equals accepts a null Type.
            show = Objects.equals(msgType, "SHOW");
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        try {
            if (show) {
                activity.showToast(msgValue, true);
            } else if (msgType.compareTo("State") == 0) {
                // Colour follows connectState: 1 for a connected state, anything else for a
                // failure.
                if (activity.connectState == 1) {
                    activity.stateView.setText(msgValue);
                    activity.stateView.setTextColor(Color.GREEN);
                } else {
                    activity.stateView.setText(msgValue);
                    activity.stateView.setTextColor(Color.RED);
                }
            } else if (msgType.compareTo("FlushSInfo") == 0) {
                // No action for this message type.
            } else if (msgType.compareTo("Decode") == 0) {
                // handlingDecode guards against reentry; a Decode that arrives during handling is
                // dropped, and the finally block clears the flag even if handling throws.
                if (!activity.handlingDecode) {
                    activity.handlingDecode = true;
                    try {
                        activity.handleScanResult(barcode, barcodeType);
                    } finally {
                        activity.handlingDecode = false;
                    }
                }
                return;
            } else if (msgType.compareTo("BoxFlash") == 0) {
                // A lookup result of 0 triggers loading the box file.
                if (activity.lookupBoxByLabel(barcode) == 0) {
                    activity.loadBoxFile();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
