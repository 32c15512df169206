/*
 * Reads the ICType lookup table into ICTypeModel objects, either all rows ordered by OrderBy or a
 * single row by ICTypeID. readCursor is the shared column mapping, and nothing here writes to the
 * table.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fk189.fkshow.model.ICTypeModel;

import java.util.ArrayList;
import java.util.List;

public class ICTypeDao {

    private SQLiteDatabase db;

    public ICTypeDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * ICTypeID is read as an int, and DefaultParam is kept as the raw stored string.
     */
    private void readCursor(Cursor cursor, ICTypeModel model) {
        model.setICTypeID(cursor.getInt(cursor.getColumnIndex("ICTypeID")));
        model.setICTypeName(cursor.getString(cursor.getColumnIndex("ICTypeName")));
        model.setDefaultParam(cursor.getString(cursor.getColumnIndex("DefaultParam")));
        model.setOrderNo(cursor.getInt(cursor.getColumnIndex("OrderNo")));
        model.setOrderBy(cursor.getInt(cursor.getColumnIndex("OrderBy")));
    }


    /**
     * An empty table gives an empty list, because moveToFirst returns false.
     */
    public List getAll() {
        String sql = "select * from ICType order by OrderBy ASC";
        List modelList = new ArrayList();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                ICTypeModel model = new ICTypeModel();
                readCursor(cursor, model);
                modelList.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return modelList;
    }

    /**
     * Returns null when there is no database or no row with this ID. Only the first match is
     * mapped.
     */
    public ICTypeModel getById(String ID) {
        if (db == null) return null;

        String sql = "select * from ICType where ICTypeID=?";

        ICTypeModel model = null;
        Cursor cursor = db.rawQuery(sql, new String[] {ID});
        if (cursor.moveToFirst()) {
            model = new ICTypeModel();
            readCursor(cursor, model);
        }
        cursor.close();
        return model;
    }
}
