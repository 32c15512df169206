/*
 * Maps TableModel objects to rows of the SQLite table FkTable and back. putValues copies a model's
 * fields into ContentValues for insert and update, and readValues fills a model from the current
 * cursor row for find and reload. delete and update match a row by the five IDs CompanyID,
 * DisplayID, ProgramID, PartitionID and RichID. find and reload match the first four and add
 * ProgramID=RichID, so they only see a row whose RichID equals its ProgramID. Only update writes
 * ModifyDate.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.TableModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Inherits copyProperties from PartitionCopier, which find calls on each model it builds.
 */
public class TableDao extends PartitionCopier{
    /**
     * find and reload return early when this handle is null, but insert, delete and update call it
     * directly.
     */
    private SQLiteDatabase db;

    public TableDao(SQLiteDatabase db) {
        this.db = db;
    }

    //将model中的数据全部放到values中，但是不包含创建时间
    private void putValues(ContentValues values, TableModel model) {
        values.put("ProgramID", model.getProgramID());
        values.put("DisplayID", model.getDisplayID());
        values.put("CompanyID", model.getCompanyID());
        values.put("PartitionID", model.getPartitionID());
        values.put("RichID", model.getRichID());
        values.put("ImageNum", model.getImageNum());
        values.put("LastBmpLength", model.getLastBmpLength());
        values.put("RowCount", model.getRowCount());
        values.put("ColumnCount", model.getColumnCount());
        values.put("RowHeights", model.getRowHeights());
        values.put("ColumnWidths", model.getColumnWidths());
        values.put("LineColor", model.getLineColor());
        values.put("LineSize", model.getLineSize());
        values.put("MergedCells", model.getMergedCells());
        values.put("PageOrientation", model.getPageOrientation());
        values.put("FrozenRowCount", model.getFrozenRowCount());
        values.put("FrozenColumnCount", model.getFrozenColumnCount());
        values.put("InEffectsIndex", model.getInEffectsIndex());
        values.put("InEffectsMcuIndex", model.getInEffectsMcuIndex());
        values.put("InEffectsValue", model.getInEffectsValue());
        values.put("InSpeedValue", model.getInSpeedValue());
        values.put("InStopValue", model.getInStopValue());
        values.put("OutFlag",model.getOutFlag());
        values.put("OutEffectsIndex", model.getOutEffectsIndex());
        values.put("OutEffectsValue", model.getOutEffectsValue());
        values.put("OutSpeedValue", model.getOutSpeedValue());
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move onto a row first;
     * every column is looked up by name, which the select * queries below provide.
     */
    private void readValues(Cursor cursor, TableModel model) {
        model.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        model.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        model.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        model.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        model.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));
        model.setImageNum(cursor.getInt(cursor.getColumnIndex("ImageNum")));
        model.setLastBmpLength(cursor.getInt(cursor.getColumnIndex("LastBmpLength")));
        model.setRowCount(cursor.getInt(cursor.getColumnIndex("RowCount")));
        model.setColumnCount(cursor.getInt(cursor.getColumnIndex("ColumnCount")));
        model.setRowHeights(cursor.getString(cursor.getColumnIndex("RowHeights")));
        model.setColumnWidths(cursor.getString(cursor.getColumnIndex("ColumnWidths")));
        model.setLineColor(cursor.getInt(cursor.getColumnIndex("LineColor")));
        model.setLineSize(cursor.getInt(cursor.getColumnIndex("LineSize")));
        model.setMergedCells(cursor.getString(cursor.getColumnIndex("MergedCells")));
        // Byte.parseByte throws NumberFormatException when the stored text is null or outside
        // -128..127, for example "200"; the other byte columns below follow the same rule.
        model.setPageOrientation(Byte.parseByte(cursor.getString(cursor.getColumnIndex("PageOrientation"))));
        model.setFrozenRowCount(cursor.getInt(cursor.getColumnIndex("FrozenRowCount")));
        model.setFrozenColumnCount(cursor.getInt(cursor.getColumnIndex("FrozenColumnCount")));
        model.setInEffectsIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InEffectsIndex"))));
        model.setInEffectsMcuIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InEffectsMcuIndex"))));
        model.setInEffectsValue(cursor.getInt(cursor.getColumnIndex("InEffectsValue")));
        model.setInSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InSpeedValue"))));
        model.setInStopValue(cursor.getInt(cursor.getColumnIndex("InStopValue")));
        model.setOutFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("OutFlag"))));
        model.setOutEffectsIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("OutEffectsIndex"))));
        model.setOutEffectsValue(cursor.getInt(cursor.getColumnIndex("OutEffectsValue")));
        model.setOutSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("OutSpeedValue"))));
        // Both date columns are read back even though putValues never writes them.
        model.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        model.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
    }

    /**
     * Returns the new row ID from SQLiteDatabase.insert, or -1 if the insert failed.
     */
    public long insert(TableModel model) {
        ContentValues values = new ContentValues();
        putValues(values, model);
        return db.insert("FkTable", null, values);
    }

    /**
     * Deletes by all five IDs including RichID and returns how many rows were removed; zero means
     * nothing matched.
     */
    public long delete(TableModel model) {
        return db.delete("FkTable", "CompanyID=?"
                + " and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{model.getCompanyID(), model.getDisplayID(),
                        model.getProgramID(), model.getPartitionID(), model.getRichID()});
    }

    /**
     * Returns a new model built from the first matching row, or null when db is null or no row
     * matches; the partition supplies the four search IDs.
     */
    public TableModel find(PartitionModel model) {
        if(db == null) return null;

        TableModel result = null;
        // ProgramID=RichID compares two columns of the same row, not a parameter: with ProgramID
        // "p1" only a row whose RichID is also "p1" is found.
        Cursor cursor = db.rawQuery("select * from FkTable where CompanyID=?"
                + " and DisplayID=? and ProgramID=? and PartitionID=? and ProgramID=RichID",
                new String[]{model.getCompanyID(), model.getDisplayID(),
                        model.getProgramID(), model.getPartitionID()});
        // moveToFirst is false on an empty result, which leaves result null; rows after the first
        // are ignored.
        if(cursor.moveToFirst()) {
            result = new TableModel();
            readValues(cursor, result);
            // Runs after readValues so the inherited call receives the filled model together with
            // the partition that was searched for.
            copyProperties(result, model);
        }
        cursor.close();
        return result;
    }

    /**
     * Writes every field from putValues plus a fresh ModifyDate over the row with the model's five
     * IDs, and returns the number of rows changed; CreateDate keeps its stored value.
     */
    public long update(TableModel model) {
        ContentValues values = new ContentValues();
        putValues(values, model);
        //更新内容的修改时间
        String modifyDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The stamp is the current local time as "yyyy-MM-dd HH:mm:ss".
        values.put("ModifyDate",modifyDate);
        // RichID comes from the model; a model returned by find has RichID equal to ProgramID, so
        // update writes back to the same row find read.
        return db.update("FkTable", values, "CompanyID=?"
                + " and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{model.getCompanyID(), model.getDisplayID(),
                        model.getProgramID(), model.getPartitionID(), model.getRichID()});
    }

    /**
     * Overwrites the given model in place using the same ProgramID=RichID lookup as find; it
     * returns without changes when db is null or no row matches.
     */
    public void reload(TableModel model) {
        if(db == null) return;
        Cursor cursor = db.rawQuery("select * from FkTable where CompanyID=?"
                        + " and DisplayID=? and ProgramID=? and PartitionID=? and ProgramID=RichID",
                new String[]{model.getCompanyID(), model.getDisplayID(),
                        model.getProgramID(), model.getPartitionID()});
        // readValues also sets the five IDs, so a model with ProgramID "p1" and RichID "r2" comes
        // back with RichID "p1", taken from the matched row.
        if(cursor.moveToFirst()) {
            readValues(cursor, model);
        }
        cursor.close();
    }


}
