/*
 * Creates and upgrades the SQLite table sqs_oninlabel, which holds a label column and a node
 * column, both text. On a version change the table is dropped and created again, so every stored
 * row is lost.
 */
package app.barcode.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class LabelDatabaseHelper extends SQLiteOpenHelper {
    public LabelDatabaseHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase db)  {
        // "if not exists" keeps the statement harmless when the table is already there, and
        // onUpgrade reuses it.
        db.execSQL("Create table if not exists sqs_oninlabel(chr_label varchar(128), chr_node varchar(64))");
        Log.i("", "execSQL");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  {
        Log.w("DBAdapter", "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");

        // Dropping first makes the new definition apply, at the cost of all existing rows.
        db.execSQL("DROP TABLE IF EXISTS sqs_oninlabel");
        db.execSQL("Create table if not exists sqs_oninlabel(chr_label varchar(128), chr_node varchar(64))");
        Log.i("", "execSQL");
    }
}
