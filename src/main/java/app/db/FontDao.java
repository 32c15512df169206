/*
 * Reads and updates rows of the SQLite Font table, turning each row into a FontModel. fillValues
 * and readCursor are the two column mappings: fillValues feeds update, and readCursor is used by
 * every query. Each query walks its cursor and closes it in a finally block, so the cursor is
 * released even when a row fails to parse. The caller supplies the database handle, and the DAO
 * keeps it for its whole lifetime.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.FontModel;

import java.util.ArrayList;
import java.util.List;

public class FontDao {

    /**
     * Connection supplied by the caller. Only getById checks it for null before use.
     */
    private SQLiteDatabase db;

    public FontDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Copies every FontModel property into ContentValues keyed by column name, including FontID
     * itself, so an update writes the key column with the same value it is matched on.
     */
    private void fillValues(ContentValues values, FontModel font) {
        values.put("FontID", font.getFontID());
        values.put("FontName", font.getFontName());
        values.put("FontPath", font.getFontPath());
        values.put("Type", font.getType());
        values.put("OrderNo", font.getOrderNo());
        values.put("System", font.getSystem());
        values.put("DownLoad", font.getDownLoad());
    }

    /**
     * Maps the cursor's current row. Type is read as text and parsed with Byte.parseByte, so a
     * null, non-numeric or out-of-range value (outside -128..127) throws NumberFormatException.
     */
    private void readCursor(Cursor cursor, FontModel font) {
        font.setFontID(cursor.getString(cursor.getColumnIndex("FontID")));
        font.setFontName(cursor.getString(cursor.getColumnIndex("FontName")));
        font.setFontPath(cursor.getString(cursor.getColumnIndex("FontPath")));
        font.setOrderNo(cursor.getInt(cursor.getColumnIndex("OrderNo")));
        font.setSystem(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("System"))));
        font.setDownLoad(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("DownLoad"))));
        font.setType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("Type"))));
    }

    /**
     * Rows come back ordered by OrderNo ascending. An empty table gives an empty list, because
     * moveToFirst returns false and the loop never runs.
     */
    public List getAll() {
        String sql = "select * from Font order by OrderNo ASC";
        List fontList = new ArrayList();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    FontModel font = new FontModel();
                    readCursor(cursor, font);
                    fontList.add(font);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return fontList;
    }

    /**
     * Same walk as getAll, limited to rows whose System column equals 0.
     */
    public List getNonSystem() {
        String sql = "select * from Font where System=0 order by OrderNo ASC";
        List fontList = new ArrayList();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    FontModel font = new FontModel();
                    readCursor(cursor, font);
                    fontList.add(font);
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return fontList;
    }

    /**
     * Returns null when the DAO has no database or no row has the given FontID. If several rows
     * match, only the first is mapped.
     */
    public FontModel getById(String ID) {
        if (db == null) return null;
        String sql = "select * from Font where FontID=?";

        FontModel font = null;
        Cursor cursor = db.rawQuery(sql, new String[] {ID});
        try {
            if (cursor.moveToFirst()) {
                font = new FontModel();
                readCursor(cursor, font);
            }
        } finally {
            cursor.close();
        }
        return font;
    }


    /**
     * Returns the number of rows whose FontID matches the model's FontID; 0 means nothing changed.
     */
    public long update(FontModel font) {
        ContentValues values = new ContentValues();
        fillValues(values, font);

        return db.update("Font", values, "FontID=?", new String[] {font.getFontID()});
    }
}
