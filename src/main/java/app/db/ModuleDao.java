/*
 * Stores and looks up module parameter rows in the Module table as ModuleModel objects. fillValues
 * and readCursor are the column mappings. Lookups filter by ColorType (the fixed queries cover 1,
 * 2 and 4), by ModuleID plus ColorType, or by ScanTypeValue together with ColorType, CKPolarity
 * and LockPort. getDefault builds on the fixed ColorType lists and takes their first row by
 * OrderBy. getDefault and the parameterised lookups return null when the caller-supplied
 * connection is null.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.ModuleModel;

import java.util.ArrayList;
import java.util.List;

public class ModuleDao {
    private SQLiteDatabase db;

    public ModuleDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Writes every property except the two date columns. readCursor reads ModifyDate and
     * CreateDate, but insert supplies no value for them.
     */
    private void fillValues(ContentValues values, ModuleModel module) {
        values.put("ModuleID", module.getModuleID());
        values.put("ColorType", module.getColorType());
        values.put("UnitType", module.getUnitType());
        values.put("ModuleName", module.getModuleName());
        values.put("OrderNo", module.getOrderNo());
        values.put("UnitWidth", module.getUnitWidth());
        values.put("UnitHeight", module.getUnitHeight());
        values.put("DataPolarity", module.getDataPolarity());
        values.put("OEPolarity", module.getOEPolarity());
        values.put("LineClearShadow", module.getLineClearShadow());
        values.put("ChangeRG", module.getChangeRG());
        values.put("DataFlow", module.getDataFlow());
        values.put("ScanDot", module.getScanDot());
        values.put("LockPort", module.getLockPort());
        values.put("CKPolarity", module.getCKPolarity());
        values.put("LinePolarity", module.getLinePolarity());
        values.put("RowOrder", module.getRowOrder());
        values.put("HighLow", module.getHighLow());
        values.put("ScanTypeValue", module.getScanTypeValue());
        values.put("OrderBy", module.getOrderBy());
        values.put("ICTypeID", module.getICTypeID());
        values.put("DecodeType", module.getDecodeType());
    }

    /**
     * ColorType, LineClearShadow, ChangeRG, ScanDot, LockPort, CKPolarity, RowOrder and DecodeType
     * are read as text and parsed with Byte.parseByte, which throws NumberFormatException on null
     * or on values outside -128..127. UnitType and the polarity, flow and HighLow flags go through
     * BoolConverter.
     */
    private void readCursor(Cursor cursor, ModuleModel module) {
        module.setModuleID(cursor.getString(cursor.getColumnIndex("ModuleID")));
        module.setColorType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ColorType"))));

        module.setUnitType(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitType"))));
        module.setModuleName(cursor.getString(cursor.getColumnIndex("ModuleName")));
        module.setOrderNo(cursor.getInt(cursor.getColumnIndex("OrderNo")));
        module.setUnitWidth(cursor.getInt(cursor.getColumnIndex("UnitWidth")));
        module.setUnitHeight(cursor.getInt(cursor.getColumnIndex("UnitHeight")));
        module.setDataPolarity(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("DataPolarity"))));
        module.setOEPolarity(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("OEPolarity"))));

        module.setLineClearShadow(Byte.parseByte(cursor.getString(cursor.getColumnIndex("LineClearShadow"))));
        module.setChangeRG(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ChangeRG"))));
        module.setDataFlow(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("DataFlow"))));
        module.setScanDot(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ScanDot"))));
        module.setLockPort(Byte.parseByte(cursor.getString(cursor.getColumnIndex("LockPort"))));

        module.setCKPolarity(Byte.parseByte(cursor.getString(cursor.getColumnIndex("CKPolarity"))));
        module.setLinePolarity(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("LinePolarity"))));
        module.setRowOrder(Byte.parseByte(cursor.getString(cursor.getColumnIndex("RowOrder"))));
        module.setHighLow(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("HighLow"))));
        // ScanTypeValue is read as a long, matching the long argument that getByScanType filters
        // on.
        module.setScanTypeValue(cursor.getLong(cursor.getColumnIndex("ScanTypeValue")));

        module.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        module.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
        module.setOrderBy(cursor.getInt(cursor.getColumnIndex("OrderBy")));
        module.setICTypeID(cursor.getInt(cursor.getColumnIndex("ICTypeID")));
        module.setDecodeType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("DecodeType"))));
    }

    /**
     * Shared loop for the fixed list queries. An empty result gives an empty list.
     */
    private List query(String sql) {
        List modelList = new ArrayList();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                ModuleModel module = new ModuleModel();
                readCursor(cursor, module);
                modelList.add(module);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return modelList;
    }

    /**
     * Returns the new row ID, or -1 when the insert fails.
     */
    public long insert(ModuleModel module) {
        ContentValues values = new ContentValues();
        fillValues(values, module);

        return db.insert("Module", null, values);
    }

    public List getColorType2() {
        String sql = "select * from Module where ColorType=2 order by OrderBy ASC";
        return query(sql);
    }

    public List getColorType1() {
        String sql = "select * from Module where ColorType=1 order by OrderBy ASC";
        return query(sql);
    }

    public List getColorType4() {
        String sql = "select * from Module where ColorType=4 order by OrderBy ASC";
        return query(sql);
    }

    /**
     * Returns the first module of the given colour type by OrderBy. Any other value, such as 3,
     * falls through to colour type 1. When the chosen list is empty, get(0) throws
     * IndexOutOfBoundsException.
     */
    public ModuleModel getDefault(byte colorType) {
        if (db == null) return null;
        switch (colorType) {
            case 1:
                return (ModuleModel)getColorType1().get(0);
            case 2:
                return (ModuleModel)getColorType2().get(0);
            case 4:
                return (ModuleModel)getColorType4().get(0);
        }

        return (ModuleModel)getColorType1().get(0);
    }

    /**
     * Unlike the fixed ColorType queries, this one has no ORDER BY, so the list keeps whatever
     * order SQLite returns.
     */
    public List getByColorType(byte colorType) {
        if (db == null) return null;

        String sql = "select * from Module where ColorType=?";
        // The byte becomes its decimal text, for example 4 becomes "4", because rawQuery binds
        // only strings.
        String[] args = {
                "" + colorType};

        List modelList = new ArrayList();
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                ModuleModel module = new ModuleModel();
                readCursor(cursor, module);
                modelList.add(module);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return modelList;
    }

    /**
     * Returns the first row matching both ModuleID and ColorType, or null when none does.
     */
    public ModuleModel getById(String moduleID, byte colorType) {
        if (db == null) return null;

        ModuleModel module = null;

        String sql = "select * from Module where ModuleID=? and ColorType=?";
        String[] args = {moduleID,
                "" + colorType};

        Cursor cursor = db.rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            module = new ModuleModel();
            readCursor(cursor, module);
        }
        cursor.close();

        return module;
    }

    /**
     * All four filters are bound as decimal strings. colorType is an int here, not the byte used
     * by the other lookups. Returns the first match, or null when none matches.
     */
    public ModuleModel getByScanType(long scanType, int colorType, byte ckPolarity, byte lockPort) {
        if (db == null) return null;

        ModuleModel module = null;

        String sql = "select * from Module where ScanTypeValue=? and ColorType=? and CKPolarity=? and LockPort=?";
        String[] args = {"" + scanType,
                "" + colorType,
                "" + ckPolarity,
                "" + lockPort};

        Cursor cursor = db.rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            module = new ModuleModel();
            readCursor(cursor, module);
        }
        cursor.close();

        return module;
    }
}
