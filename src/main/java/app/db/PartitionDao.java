/*
 * Maps PartitionModel objects to rows of the Partition table on a caller-supplied SQLiteDatabase,
 * and runs the queries that list, flag and remove them. putValues and readFromCursor form the
 * column mapping used by insert, update and both list methods. listByDisplay fetches PartitionType
 * 0 rows per display. listByProgram and clearSelected cover the other types within one program,
 * and only rows whose RichID equals their ProgramID. The Selected and ReCreate columns also have
 * narrow setters that run UPDATE statements through execSQL instead of rewriting the whole row.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.PartitionModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PartitionDao {

    /**
     * Only the list methods and clearSelected check it for null; the insert, update, delete and
     * flag-setting paths use it directly.
     */
    private SQLiteDatabase database;

    public PartitionDao(SQLiteDatabase database)
    {
        this.database = database;
    }

    /**
     * Writes every mapped column except ModifyDate and CreateDate; update adds ModifyDate itself,
     * and nothing here sets CreateDate.
     */
    private void putValues(ContentValues values,PartitionModel partitionModel)
    {
        values.put("ProgramID",partitionModel.getProgramID());
        values.put("DisplayID",partitionModel.getDisplayID());
        values.put("CompanyID",partitionModel.getCompanyID());
        values.put("PartitionID",partitionModel.getPartitionID());
        values.put("RichID",partitionModel.getRichID());
        values.put("PartitionName",partitionModel.getPartitionName());
        values.put("ColorType",partitionModel.getColorType());
        values.put("OrderNo",partitionModel.getOrderNo());
        values.put("Selected",partitionModel.getSelected());
        values.put("ReCreate",partitionModel.getReCreate());
        values.put("PartitionType",partitionModel.getPartitionType());
        values.put("X",partitionModel.getX());
        values.put("Y",partitionModel.getY());
        values.put("Width",partitionModel.getWidth());
        values.put("Height",partitionModel.getHeight());
        values.put("BorderFlag",partitionModel.getBorderFlag());
        values.put("BorderType",partitionModel.getBorderType());
        values.put("BorderIndex",partitionModel.getBorderIndex());
        values.put("BorderColorRGB",partitionModel.getBorderColorRGB());
        values.put("BorderColorIndex",partitionModel.getBorderColorIndex());
        values.put("BorderEffectsIndex",partitionModel.getBorderEffectsIndex());
        values.put("BorderSpeedValue",partitionModel.getBorderSpeedValue());
        values.put("BackgroundFlag",partitionModel.getBackgroundFlag());
        values.put("BackgroundEffectsIndex",partitionModel.getBackgroundEffectsIndex());
        values.put("BorderEffectsValue",partitionModel.getBorderEffectsValue());
        values.put("BorderName",partitionModel.getBorderName());
        values.put("BackgroundImageIndex",partitionModel.getBackgroundImageIndex());
        values.put("BackgroundColorIndex",partitionModel.getBackgroundColorIndex());
        values.put("BackgroundNumberValue",partitionModel.getBackgroundNumberValue());
        values.put("BackgroundSpeedValue",partitionModel.getBackgroundSpeedValue());
        values.put("BackgroundColorRGB",partitionModel.getBackgroundColorRGB());
        values.put("BackgroundColorRandom",partitionModel.getBackgroundColorRandom());
        values.put("GrayLevel",partitionModel.getGrayLevel());
        values.put("ColorBytes",partitionModel.getColorBytes());
        values.put("CoolBackgroundFlag",partitionModel.getCoolBackgroundFlag());
        values.put("CoolBackgroundContent",partitionModel.getCoolBackgroundContent());
        values.put("CoolBackgroundSpeed",partitionModel.getCoolBackgroundSpeed());
        values.put("CoolBackgroundStayValue",partitionModel.getCoolBackgroundStayValue());
        values.put("CoolBackgroundNumber",partitionModel.getCoolBackgroundNumber());
        values.put("CoolBackgroundImageNumber",partitionModel.getCoolBackgroundImageNumber());
        values.put("MirrorFlag",partitionModel.getMirrorFlag());
    }

    /**
     * Reads the cursor's current row, so callers position the cursor first; the list methods call
     * this once per row while walking the cursor.
     */
    private void readFromCursor(Cursor cursor,PartitionModel partitionModel)
    {
        partitionModel.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        partitionModel.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        partitionModel.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        partitionModel.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        partitionModel.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));
        // Byte.parseByte throws NumberFormatException when the stored text is null or not a whole
        // number in -128..127, e.g. "200". Every column parsed this way must therefore hold a
        // small integer.
        partitionModel.setPartitionType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("PartitionType"))));
        partitionModel.setColorType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ColorType"))));
        partitionModel.setPartitionName(cursor.getString(cursor.getColumnIndex("PartitionName")));
        partitionModel.setOrderNo(cursor.getInt(cursor.getColumnIndex("OrderNo")));
        // Flags go through BoolConverter.toBoolean on their string form, so the values stored for
        // them must be ones that converter reads back as intended.
        partitionModel.setSelected(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("Selected"))));
        partitionModel.setReCreate(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ReCreate"))));
        partitionModel.setX(cursor.getInt(cursor.getColumnIndex("X")));
        partitionModel.setY(cursor.getInt(cursor.getColumnIndex("Y")));
        partitionModel.setWidth(cursor.getInt(cursor.getColumnIndex("Width")));
        partitionModel.setHeight(cursor.getInt(cursor.getColumnIndex("Height")));
        partitionModel.setBorderFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("BorderFlag"))));
        partitionModel.setBorderType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("BorderType"))));
        partitionModel.setBorderIndex(cursor.getInt(cursor.getColumnIndex("BorderIndex")));
        partitionModel.setBorderColorIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("BorderColorIndex"))));
        partitionModel.setBorderColorRGB(cursor.getInt(cursor.getColumnIndex("BorderColorRGB")));
        partitionModel.setBorderEffectsIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("BorderEffectsIndex"))));
        partitionModel.setBorderEffectsValue(cursor.getInt(cursor.getColumnIndex("BorderEffectsValue")));
        partitionModel.setBorderSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("BorderSpeedValue"))));
        partitionModel.setBorderName(cursor.getString(cursor.getColumnIndex("BorderName")));
        partitionModel.setBackgroundFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("BackgroundFlag"))));
        partitionModel.setBackgroundEffectsIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("BackgroundEffectsIndex"))));
        partitionModel.setBackgroundImageIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("BackgroundImageIndex"))));
        partitionModel.setBackgroundColorIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("BackgroundColorIndex"))));
        partitionModel.setBackgroundNumberValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("BackgroundNumberValue"))));
        partitionModel.setBackgroundSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("BackgroundSpeedValue"))));
        // The two date columns are read even though putValues never writes them; they hold what
        // update stamped or what the table supplied.
        partitionModel.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        partitionModel.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
        partitionModel.setBackgroundColorRGB(cursor.getInt(cursor.getColumnIndex("BackgroundColorRGB")));
        partitionModel.setBackgroundColorRandom(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("BackgroundColorRandom"))));
        partitionModel.setGrayLevel(Byte.parseByte(cursor.getString(cursor.getColumnIndex("GrayLevel"))));
        partitionModel.setColorBytes(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ColorBytes"))));
        partitionModel.setCoolBackgroundFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("CoolBackgroundFlag"))));
        partitionModel.setCoolBackgroundContent(cursor.getString(cursor.getColumnIndex("CoolBackgroundContent")));
        partitionModel.setCoolBackgroundSpeed(Byte.parseByte(cursor.getString(cursor.getColumnIndex("CoolBackgroundSpeed"))));
        partitionModel.setCoolBackgroundStayValue(cursor.getInt(cursor.getColumnIndex("CoolBackgroundStayValue")));
        partitionModel.setCoolBackgroundNumber(cursor.getInt(cursor.getColumnIndex("CoolBackgroundNumber")));
        partitionModel.setCoolBackgroundImageNumber(cursor.getString(cursor.getColumnIndex("CoolBackgroundImageNumber")));
        partitionModel.setMirrorFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MirrorFlag"))));
    }

    // 添加区域
    public long insert(PartitionModel partitionModel)
    {
        // Returns the new row id, or -1 on failure, as SQLiteDatabase.insert reports errors
        // without throwing.
        ContentValues values = new ContentValues();
        putValues(values,partitionModel);
        return database.insert("Partition",null,values);
    }

    // args: ReCreate value, then CompanyID, DisplayID, ProgramID, PartitionID, PartitionType, RichID
    public void updateReCreateFlag(String[] args)
    {
        // execSQL binds the array to the placeholders in order, so args needs exactly seven
        // entries. Matching on PartitionType and RichID as well makes this narrower than delete's
        // key.
        String sql = "update Partition set ReCreate=? where CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and PartitionType=? and RichID=?";
        database.execSQL(sql,args);
    }

    public void updateReCreate(PartitionModel partitionModel)
    {
        // ReCreate is sent as "1" or "0", and PartitionType is concatenated into its decimal text,
        // so a type of 2 becomes "2". The array order follows the placeholders of
        // updateReCreateFlag.
        String[] args = new String[]{partitionModel.getReCreate()?"1":"0",partitionModel.getCompanyID(),partitionModel.getDisplayID(),
        partitionModel.getProgramID(),partitionModel.getPartitionID(), ""+partitionModel.getPartitionType(),partitionModel.getRichID()};
        updateReCreateFlag(args);
    }

    public void markSelected(PartitionModel partitionModel)
    {
        // Sets only this row's flag and clears no other. To leave one selected partition in a
        // program, clearSelected has to run first, because running it afterwards would reset this
        // row too when its type is not 0 and its RichID equals its ProgramID.
        String sql = "update Partition set Selected=1 where CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and PartitionType=? and RichID=?";
        String[] args = new String[]{ partitionModel.getCompanyID(), partitionModel.getDisplayID(),
                partitionModel.getProgramID(), partitionModel.getPartitionID(), ""+partitionModel.getPartitionType(), partitionModel.getRichID()};
        database.execSQL(sql,args);
    }

    //删除区域
    public long delete(PartitionModel partitionModel)
    {
        // Unlike update, RichID is not part of the key, so every row with this company, display,
        // program, type and partition is removed, whatever its RichID.
        String sql = "CompanyID=? and DisplayID=? and ProgramID=? and PartitionType=? and PartitionID=?";
        // String.valueOf turns a null ID into the text "null" rather than an SQL NULL, so such a
        // key matches only a stored "null" string.
        String[] args = new String[]{String.valueOf(partitionModel.getCompanyID()),String.valueOf(partitionModel.getDisplayID()),
                String.valueOf(partitionModel.getProgramID()),""+partitionModel.getPartitionType(),
                String.valueOf(partitionModel.getPartitionID())};

        // Returns the number of rows removed; 0 when nothing matched.
        return database.delete("Partition",sql,args);
    }

    //获取节目内区域
    public List listByProgram(String companyID,String displayID,String programID)
    {
        String sql;
        // Returns null without a database but an empty list when no row matches, so callers must
        // handle both results.
        if (database == null)
            return null;

        List retVal = new ArrayList();
        // Excludes PartitionType 0, which listByDisplay serves, and keeps only rows whose RichID
        // equals their ProgramID; OrderNo sets the order of the returned list.
        sql = "select * from Partition where CompanyID=? and DisplayID=? and ProgramID=? and PartitionType<>? and ProgramID=RichID order by OrderNo ASC" ;
        String[] args = new String[]{companyID,displayID,programID,"0"};


        Cursor cursor = database.rawQuery(sql,args);
        // moveToFirst returns false on an empty result, so the loop is skipped; otherwise each
        // pass reads one row and advances until isAfterLast.
        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                PartitionModel partitionModel = new PartitionModel();
                readFromCursor(cursor,partitionModel);
                retVal.add(partitionModel);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return retVal;
    }
    //获取可用区域
    public List listByDisplay(String companyID,String displayID,boolean useByManager) //PartitionType=0
    {
        String sql;
        // Returns null without a database but an empty list when nothing matches.
        if (database == null)
            return null;

        List retVal = new ArrayList();
        // useByManager adds Selected=1 to the filter. Both forms keep only PartitionType 0 rows
        // sorted by OrderNo, but unlike listByProgram they span every program of the display and
        // ignore RichID.
        if (!useByManager)
        sql = "select * from Partition where CompanyID=? and DisplayID=? and PartitionType=? order by OrderNo ASC" ;
        else
        sql = "select * from Partition where CompanyID=? and DisplayID=? and PartitionType=? and Selected=1 order by OrderNo ASC";
        // A single "0" fills the PartitionType placeholder in either query, because Selected=1 is
        // written into the text rather than bound.
        String[] args = new String[]{companyID,displayID,"0"};


        Cursor cursor = database.rawQuery(sql,args);
        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                PartitionModel partitionModel = new PartitionModel();
                readFromCursor(cursor,partitionModel);
                retVal.add(partitionModel);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return retVal;
    }

    /**
     * Returns the number of rows changed; the key columns are also written back, with the values
     * they were matched on.
     */
    public long update(PartitionModel partitionModel)
    {
        ContentValues values = new ContentValues();
        putValues(values,partitionModel);
        // Local time as yyyy-MM-dd HH:mm:ss text, whose fixed-width fields make these strings sort
        // in time order; CreateDate keeps its stored value.
        values.put("ModifyDate",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        // Same key as delete plus RichID, so one call rewrites only the row of this model's RichID.
        String sql = "CompanyID=? and DisplayID=? and ProgramID=? and PartitionType=? and PartitionID=? and RichID=?";
        String[] args = new String[]{String.valueOf(partitionModel.getCompanyID()),String.valueOf(partitionModel.getDisplayID()),
                String.valueOf(partitionModel.getProgramID()),""+partitionModel.getPartitionType(),
                String.valueOf(partitionModel.getPartitionID()),String.valueOf(partitionModel.getRichID())};

        return database.update("Partition",values,sql,args);
    }

    public void clearSelected(PartitionModel partitionModel)
    {
        // Returns silently when there is no database, unlike the list methods, which return null.
        if (database ==null)
            return ;

        // Resets Selected to 0 for the program's rows of a nonzero type whose RichID equals their
        // ProgramID. Rows of type 0, and rows under other RichIDs, keep their flag, so this does
        // not affect what listByDisplay returns for a manager.
        database.execSQL("update Partition set Selected=0 where CompanyID=? and DisplayID=? and ProgramID=? and PartitionType<>? and ProgramID=RichID",
                new String[]{partitionModel.getCompanyID(), partitionModel.getDisplayID(),
                 partitionModel.getProgramID(),"0"});
    }
}
