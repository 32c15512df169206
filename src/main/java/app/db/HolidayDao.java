/*
 * Inserts, lists, updates and deletes rows of the Holiday table as HolidayModel objects.
 * fillValues maps a model to column values for insert and update, and readCursor maps a row back
 * for getAll. Rows are keyed by the ID column, which delete and update place into the where clause
 * as a quoted literal rather than a bound argument.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.HolidayModel;

import java.util.ArrayList;
import java.util.List;

public class HolidayDao {
    private SQLiteDatabase db;

    public HolidayDao(SQLiteDatabase db) {
        this.db = db;
    }

    private void fillValues(ContentValues values, HolidayModel holiday) {
        values.put("ID", holiday.getID());
        values.put("Name", holiday.getName());
        values.put("Type", holiday.getType());
        values.put("Month", holiday.getMonth());
        values.put("Day", holiday.getDay());
        values.put("Month", holiday.getMonth());
        values.put("IsUser", holiday.getIsUser());
        values.put("OrderNo", holiday.getOrderNo());
        values.put("OrderBy", holiday.getOrderBy());
    }

    /**
     * Type, Month and Day are read as shorts and narrowed with a byte cast, so a stored value of
     * 200 becomes -56.
     */
    private void readCursor(Cursor cursor, HolidayModel holiday) {
        holiday.setID(cursor.getString(cursor.getColumnIndex("ID")));
        holiday.setName(cursor.getString(cursor.getColumnIndex("Name")));
        holiday.setType((byte)cursor.getShort(cursor.getColumnIndex("Type")));
        holiday.setMonth((byte)cursor.getShort(cursor.getColumnIndex("Month")));
        holiday.setDay((byte)cursor.getShort(cursor.getColumnIndex("Day")));
        holiday.setIsUser(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("IsUser"))));
        holiday.setOrderNo(cursor.getInt(cursor.getColumnIndex("OrderNo")));
        holiday.setOrderBy(cursor.getInt(cursor.getColumnIndex("OrderBy")));
    }

    /**
     * Returns the new row ID, or -1 when the insert fails.
     */
    public long insert(HolidayModel holiday) {
        ContentValues values = new ContentValues();
        fillValues(values, holiday);
        return db.insert("Holiday", null, values);
    }

    /**
     * Returns the number of rows removed whose ID equals the model's ID.
     */
    public long delete(HolidayModel holiday) {
        return db.delete("Holiday", "ID='" + holiday.getID() + "'", null);
    }

    /**
     * Sorted by OrderBy ascending, not by OrderNo. An empty table yields an empty list.
     */
    public List getAll() {
        List holidayList = new ArrayList();
        Cursor cursor = db.rawQuery("select * from Holiday order by OrderBy ASC", null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                HolidayModel holiday = new HolidayModel();
                readCursor(cursor, holiday);
                holidayList.add(holiday);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return holidayList;
    }

    /**
     * Rewrites every mapped column of the row matching the model's ID and returns how many rows
     * changed.
     */
    public long update(HolidayModel holiday) {
        ContentValues values = new ContentValues();
        fillValues(values, holiday);
        return db.update("Holiday", values, "ID='" + holiday.getID() + "'", null);
    }
}
