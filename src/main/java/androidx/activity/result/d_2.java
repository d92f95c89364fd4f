package androidx.activity.result;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.barcode.view.LabelDatabaseHelper;

/**
 * The app's settings (sqs_oninset) and label bookmarks (sqs_oninlabel) in allador.db; b_3 is the
 * database the activity opens.
 */
public final class d_2 {
    public SQLiteDatabase b_3;
    public LabelDatabaseHelper c;

    public d_2(Context context) {
        c = new LabelDatabaseHelper(context, "allador.db", null, 1);
    }

    /**
     * Returns the setting stored under name, or def when there is none.
     */
    public String k(String name, String def) {
        Cursor cursor = b_3.rawQuery("select chr_value from sqs_oninset where chr_name = ?", new String[]{name});
        try {
            return cursor.moveToNext() ? cursor.getString(0) : def;
        } finally {
            cursor.close();
        }
    }

    public void y(String name, String value) {
        b_3.execSQL("delete from sqs_oninset where chr_name = ?", new Object[]{name});
        b_3.execSQL("insert into sqs_oninset(chr_name, chr_value) values(?, ?)", new Object[]{name, value});
    }

    public void x(String label, String node) {
        b_3.execSQL("delete from sqs_oninlabel where chr_label = ?", new Object[]{label});
        b_3.execSQL("insert into sqs_oninlabel(chr_label, chr_node) values(?, ?)", new Object[]{label, node});
    }
}
