package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import util.IniUtil;

public final class ReceiverCompat {
    /**
     * Registers a receiver for this app's own broadcasts; from API 33 the platform demands the
     * export flag.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (IniUtil.isAtLeastT()) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
