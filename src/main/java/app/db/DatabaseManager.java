/*
 * Shares one writable SQLite database through a reference-counted singleton. Each getInstance call
 * adds a reference, init opens the database via the helper, the transaction calls pass through
 * once it is open, and release closes the helper when the references drop to zero.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    private static DatabaseManager instance;
    private static int refCount;

    protected static SQLiteDatabase database;
    private static DisplayDatabaseHelper helper;


    public static synchronized DatabaseManager getInstance() {
        if (instance == null)
            instance = new DatabaseManager();

        // Counted on every call, so each caller must balance it with exactly one release.
        refCount++;
        return instance;
    }

    public void beginTransaction() {
        if (database != null)   database.beginTransaction();
    }

    // Closes the helper only once the last reference taken by getInstance() is released
    public void release() {
        if (helper != null) {
            int ref;
            synchronized (DatabaseManager.class) {
                ref = --refCount;
            }

            if (ref > 0)    return;

            helper.close();
        }
    }

    public void endTransaction() {
        if (database != null)   database.endTransaction();

    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void init(Context context) {
        helper = DisplayDatabaseHelper.getInstance(context);
        // Stored statically; before init, getDatabase returns null and the transaction methods do
        // nothing.
        database = helper.getWritableDatabase();
    }

    public void setTransactionSuccessful() {
        if (database != null)   database.setTransactionSuccessful();
    }


}
