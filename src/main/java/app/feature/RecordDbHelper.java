/*
 * Opens the app's SQLite database and creates its single record table, rec_table, whose columns
 * all hold TEXT apart from the autoincrement _id. getDatabase keeps one writable connection in a
 * static field shared by every caller. It opens a new connection only when none exists or the
 * cached one was closed.
 */
package app.feature;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordDbHelper extends SQLiteOpenHelper {
    public static SQLiteDatabase writableDb;

    public RecordDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        if (writableDb == null || !writableDb.isOpen()) {
            // Version 1 is fixed here, so onUpgrade runs only if this number is raised.
            writableDb = new RecordDbHelper(context, "mydata010.db", null, 1).getWritableDatabase();
        }
        return writableDb;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE rec_table ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "i_money TEXT, i_date TEXT, "
                    + "i_kind TEXT, "
                    + "i_kinds TEXT, i_account TEXT, "
                    + "i_remark TEXT, i_item TEXT, "
                    + "i_create TEXT, i_type TEXT, "
                    + "i_photo TEXT, i_invoice TEXT, "
                    + "i_random_no TEXT, i_gps"
                    + " TEXT, "
                    + "i_seller_name TEXT, "
                    + "i_inv_period TEXT, "
                    + "i_rev1 TEXT, "
                    + "i_rev2 TEXT, "
                    + "i_rev3 TEXT, "
                    + "i_einvoice_json TEXT, "
                    + "i_rev4 TEXT, "
                    + "i_rev5 TEXT, "
                    + "i_rev6 TEXT, "
                    + "i_rate TEXT, "
                    + "i_syncid TEXT, "
                    + "i_ext1 TEXT, "
                    + "i_ext2 TEXT, "
                    + "i_ext3 TEXT, "
                    + "i_ext4 TEXT, "
                    + "i_ext5 TEXT, "
                    + "i_ext6 TEXT, "
                    + "i_ext7 TEXT, "
                    + "i_ext8 TEXT, "
                    + "i_ext9 TEXT"
                    + ")";

            // A SQLException is caught and not rethrown, so a failed CREATE TABLE does not stop
            // the database from opening.
            db.execSQL(sql);
        } catch (SQLException e) {
            e.toString();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Re-runs the same CREATE TABLE; if rec_table already exists the statement fails, the
        // error is caught inside onCreate, and the existing table and rows stay as they were.
        onCreate(db);
    }
}
