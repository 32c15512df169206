/*
 * Maps AnimationModel objects to and from rows of the Animation SQLite table through the database
 * handle passed to the constructor. putValues supplies the same thirteen columns to both insert
 * and update, while readValues reads those plus ModifyDate and CreateDate; update is the only
 * method here that writes ModifyDate, and none writes CreateDate. A row is identified by five keys
 * (CompanyID, DisplayID, ProgramID, PartitionID, RichID), which delete and update match in full.
 * find instead looks a row up from a PartitionModel's four keys and fills the result with
 * copyProperties.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fk189.fkshow.model.AnimationModel;
import com.fk189.fkshow.model.PartitionModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * copyProperties, used by find, is inherited from PartitionCopier.
 */
public class AnimationDao extends PartitionCopier {

    /**
     * Only find checks this for null; insert, delete and update dereference it directly.
     */
    private SQLiteDatabase database;

    public AnimationDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * This is the full column set written by insert and update, so a new model field must be added
     * here and in readValues together.
     */
    private void putValues(ContentValues values, AnimationModel model) {
        values.put("ProgramID", model.getProgramID());
        values.put("DisplayID", model.getDisplayID());
        values.put("CompanyID", model.getCompanyID());
        values.put("PartitionID", model.getPartitionID());
        values.put("RichID", model.getRichID());
        values.put("ImageNum", model.getImageNum());
        values.put("RotateType", model.getRotateType());
        values.put("FlipType", model.getFlipType());
        values.put("RedColorFilterValue", model.getRedColorFilterValue());
        values.put("GreenColorFilterValue", model.getGreenColorFilterValue());
        values.put("BlueColorFilterValue", model.getBlueColorFilterValue());
        values.put("FrameValue", model.getFrameValue());
        values.put("ScaleType", model.getScaleType());
    }

    /**
     * Expects the cursor to be positioned on a row. RotateType, FlipType and ScaleType are read as
     * text and parsed with Byte.parseByte, so a null or non-numeric value throws
     * NumberFormatException.
     */
    private void readValues(Cursor cursor, AnimationModel model) {
        model.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        model.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        model.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        model.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        model.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));
        model.setImageNum(cursor.getInt(cursor.getColumnIndex("ImageNum")));
        model.setRotateType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("RotateType"))));
        model.setFlipType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FlipType"))));
        model.setRedColorFilterValue(cursor.getInt(cursor.getColumnIndex("RedColorFilterValue")));
        model.setGreenColorFilterValue(cursor.getInt(cursor.getColumnIndex("GreenColorFilterValue")));
        model.setBlueColorFilterValue(cursor.getInt(cursor.getColumnIndex("BlueColorFilterValue")));
        model.setFrameValue(cursor.getInt(cursor.getColumnIndex("FrameValue")));
        model.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        model.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
        model.setScaleType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ScaleType"))));
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be inserted.
     */
    public long insert(AnimationModel model) {

        ContentValues values = new ContentValues();
        putValues(values, model);

        return database.insert("Animation", null, values); //主键id , 插入的行号
    }

    /**
     * Returns the number of rows removed, which is 0 when no row matches all five keys; SQLite
     * bind arguments cannot be null, so every key getter must return a value.
     */
    public long delete(AnimationModel model) {

        String condition = "CompanyID=?"
                + " and DisplayID=?"
                + " and ProgramID=?"
                + " and PartitionID=?"
                + " and RichID=?";
        String[] args = new String[]{model.getCompanyID(), model.getDisplayID(),
                model.getProgramID(), model.getPartitionID(), model.getRichID()};
        return database.delete("Animation", condition , args );
    }

    /**
     * Returns null when there is no database or no row matches. Besides the four partition keys,
     * the query keeps only rows whose RichID column equals their own ProgramID.
     */
    public AnimationModel find( PartitionModel model ) {
        AnimationModel animationModel = null;

        if( database == null )
            return null;

        String sql = "select * from Animation where CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and ProgramID=RichID";
        Cursor cursor = database.rawQuery(sql, new String[]{model.getCompanyID(),model.getDisplayID(),
                model.getProgramID(),model.getPartitionID()});

        // Only the first matching row is read, even if several match.
        if (cursor.moveToFirst()) {
            animationModel = new AnimationModel();
            readValues(cursor, animationModel);
            // copyProperties is applied with the PartitionModel used for the lookup.
            copyProperties( animationModel, model );
        }
        cursor.close();

        return animationModel;
    }

    /**
     * Returns the number of rows changed. Because the key fields are also written by putValues, a
     * model whose keys differ from the stored row matches nothing and returns 0.
     */
    public long update(AnimationModel model) {

        ContentValues values = new ContentValues();
        putValues(values, model);

        // The timestamp uses the device's default time zone and locale, written as year-month-day
        // followed by 24-hour time.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put("ModifyDate", sDateFormat.format(new Date()));

        String condition = "CompanyID=?"
                + " and DisplayID=?"
                + " and ProgramID=?"
                + " and PartitionID=?"
                + " and RichID=?";
        String[] args = new String[]{model.getCompanyID(), model.getDisplayID(),
                model.getProgramID(), model.getPartitionID(), model.getRichID()};

        return database.update("Animation", values,condition , args);
    }
}
