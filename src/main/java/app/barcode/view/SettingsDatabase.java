package app.barcode.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's settings (sqs_oninset) and label bookmarks (sqs_oninlabel) in allador.db; database is
 * the one the activity opens.
 */
public final class SettingsDatabase {
    public SQLiteDatabase database;
    public LabelDatabaseHelper labelHelper;

    public SettingsDatabase(Context context) {
        labelHelper = new LabelDatabaseHelper(context, "allador.db", null, 1);
    }

    /**
     * Returns the setting stored under name, or def when there is none.
     */
    public String getString(String name, String def) {
        Cursor cursor = database.rawQuery("select chr_value from sqs_oninset where chr_name = ?", new String[]{name});
        try {
            return cursor.moveToNext() ? cursor.getString(0) : def;
        } finally {
            cursor.close();
        }
    }

    public void putString(String name, String value) {
        database.execSQL("delete from sqs_oninset where chr_name = ?", new Object[]{name});
        database.execSQL("insert into sqs_oninset(chr_name, chr_value) values(?, ?)", new Object[]{name, value});
    }

    public void putLabelNode(String label, String node) {
        database.execSQL("delete from sqs_oninlabel where chr_label = ?", new Object[]{label});
        database.execSQL("insert into sqs_oninlabel(chr_label, chr_node) values(?, ?)", new Object[]{label, node});
    }
}
