/*
 * Reads and writes rows of the Program table and gathers what a program or a display contains from
 * other tables. insert, update and delete address a row by CompanyID, DisplayID and ProgramID,
 * with toContentValues building the column values. queryProgram rebuilds a ProgramModel with
 * fromCursor before handing it to the inherited copyProperties. loadAllPartitions asks
 * PartitionDao for a program's partitions and sends each, by its type, to the matching DAO.
 * listPrograms asks PartitionDao for a display's partitions and looks up the program behind each,
 * with every helper DAO built on the same database handle.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;
import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.ProgramModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 节目数据库操作
 */
public class ProgramDao extends PartitionCopier {

    /**
     * Handed unchanged to every helper DAO created here. insert, delete and update use it without
     * a null check.
     */
    private SQLiteDatabase database;

    public ProgramDao(SQLiteDatabase database){
        this.database = database;
    }

    /**
     * Writes the three key columns and the playback settings, leaving out ModifyDate and
     * CreateDate; update adds ModifyDate itself.
     */
    private void toContentValues(ContentValues values, ProgramModel element){
        values.put("ProgramID", element.getProgramID());
        values.put("DisplayID", element.getDisplayID());
        values.put("CompanyID", element.getCompanyID());
        values.put("PlayMode", element.getPlayMode());
        values.put("PlayFreq", element.getPlayFreq());
        values.put("PlayTime", element.getPlayTime());
        values.put("PlayDateFlag", element.getPlayDateFlag());
        values.put("StartDate", element.getStartDate());
        values.put("EndDate", element.getEndDate());
        values.put("PlayTimeFlag", element.getPlayTimeFlag());
        values.put("StartTime", element.getStartTime());
        values.put("EndTime", element.getEndTime());
        values.put("WeekFlag", element.getWeekFlag());
        values.put("WeekValue", element.getWeekValue());
        values.put("OrientationT", element.getOrientationT());
    }

    /**
     * Flags are read as text and converted by BoolConverter.toBoolean. WeekValue and OrientationT
     * go through Byte.parseByte, so a NULL or a value outside -128..127 there throws
     * NumberFormatException: a stored WeekValue of 127 parses, but 128 fails. StartTime and
     * EndTime are read as ints, while StartDate and EndDate stay strings.
     */
    private void fromCursor(Cursor cursor, ProgramModel element){
        element.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        element.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        element.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        element.setPlayMode(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("PlayMode"))));
        element.setPlayFreq(cursor.getInt(cursor.getColumnIndex("PlayFreq")));
        element.setPlayTime(cursor.getInt(cursor.getColumnIndex("PlayTime")));
        element.setPlayDateFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("PlayDateFlag"))));
        element.setStartDate(cursor.getString(cursor.getColumnIndex("StartDate")));
        element.setEndDate(cursor.getString(cursor.getColumnIndex("EndDate")));
        element.setPlayTimeFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("PlayTimeFlag"))));
        element.setStartTime(cursor.getInt(cursor.getColumnIndex("StartTime")));
        element.setEndTime(cursor.getInt(cursor.getColumnIndex("EndTime")));
        element.setWeekFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("WeekFlag"))));
        element.setWeekValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("WeekValue"))));
        element.setOrientationT(Byte.parseByte(cursor.getString(cursor.getColumnIndex("OrientationT"))));

        element.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        element.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
    }

    /**
     * Finds the program a partition belongs to by its three ids and reads only the first matching
     * row. The cursor is closed on both paths, and the result is null when the database is unset
     * or nothing matches. copyProperties runs after fromCursor, so anything it writes from the
     * partition wins over the row.
     */
    private ProgramModel queryProgram(PartitionModel partition) {
        if (database == null) {
            return null;
        }
        Cursor cursor = database.rawQuery("select * from Program where CompanyID=? and DisplayID=? and ProgramID=?",
                new String[]{partition.getCompanyID(), partition.getDisplayID(), partition.getProgramID()});
        ProgramModel program = null;
        if (cursor.moveToFirst()) {
            program = new ProgramModel();
            fromCursor(cursor, program);
            copyProperties(program, partition);
        }
        cursor.close();
        return program;
    }

    /**
     * Returns the new row ID, or -1 if the insert fails.
     */
    public long insert(ProgramModel element) {
        ContentValues values = new ContentValues();
        toContentValues(values, element);
        return database.insert("Program", null, values);
    }

    /**
     * Removes only the Program row; this method does not touch the partitions or the element rows
     * in other tables. Returns the number of rows deleted.
     */
    public long delete(ProgramModel element) {
        return database.delete("Program",
                "CompanyID=? and DisplayID=? and ProgramID=?",
                new String[]{String.valueOf(element.getCompanyID()), String.valueOf(element.getDisplayID()),
                        String.valueOf(element.getProgramID())});
    }

    /**
     * 加载节目中所有分区
     * @param companyID
     * @param displayID
     * @param programID
     * @return List 各分区按类型读取到的元素
     */
    public List loadAllPartitions(String companyID, String displayID, String programID) {
        // A missing database yields null rather than an empty list, so callers must check for
        // both.
        if (database == null) {
            return null;
        }
        // Gets one entry per partition whose type is 1 to 13, in the order listByProgram returns
        // them. The raw List mixes model types, and querySubtitle and queryPicture return null
        // when no row matches, so such nulls are added as they are.
        List partitionList = new ArrayList<>();

        // Uses this DAO's own handle, so the partitions are read through the same database the
        // other methods use.
        PartitionDao partitionDao = new PartitionDao(database);
        List<PartitionModel> partitions = partitionDao.listByProgram(companyID, displayID, programID);

        for (PartitionModel partition : partitions) {
            int partitionType = partition.getPartitionType();
            // 按分区类型从对应的表读取元素
            switch (partitionType){
                // Type 1 reads from Subtitle and type 3 from Picture. Every case builds a new DAO
                // for each partition rather than reusing one across the loop.
                case 1:
                    SubtitleDao subtitleDao = new SubtitleDao(database);
                    partitionList.add(subtitleDao.querySubtitle(partition));
                    break;
                case 2:
                    TextDao textDao = new TextDao(database);
                    partitionList.add(textDao.findByPartition(partition));
                    break;
                case 3:
                    PictureDao pictureDao = new PictureDao(database);
                    partitionList.add(pictureDao.queryPicture(partition));
                    break;
                case 4:
                    AnimationDao animationDao = new AnimationDao(database);
                    partitionList.add(animationDao.find(partition));
                    break;
                case 5:
                    CoolDao coolDao = new CoolDao(database);
                    partitionList.add(coolDao.findCoolByPartition(partition));
                    break;
                case 6:
                    ClockDao clockDao = new ClockDao(database);
                    partitionList.add(clockDao.findClockByPartition(partition));
                    break;
                case 7:
                    DateDao dateDao = new DateDao(database);
                    partitionList.add(dateDao.findByPartition(partition));
                    break;
                case 8:
                    TableDao tableDao = new TableDao(database);
                    partitionList.add(tableDao.find(partition));
                    break;
                case 9:
                    NongliDao nongliDao = new NongliDao(database);
                    partitionList.add(nongliDao.findByPartition(partition));
                    break;
                case 10:
                    TimeDao timeDao = new TimeDao(database);
                    partitionList.add(timeDao.findByPartition(partition));
                    break;
                case 11:
                    TemperatureDao temperatureDao = new TemperatureDao(database);
                    partitionList.add(temperatureDao.find(partition));
                    break;
                case 12:
                    HumidityDao humidityDao = new HumidityDao(database);
                    partitionList.add(humidityDao.find(partition));
                    break;
                case 13:
                    CountDao countDao = new CountDao(database);
                    partitionList.add(countDao.findByPartition(partition));
                    break;
                // Any other type is skipped, so the result can be shorter than the partition list.
                default:
                    break;
            }
        }
        return partitionList;
    }

    /**
     * Returns null without a database. Otherwise it returns one ProgramModel per partition whose
     * Program row exists.
     */
    public List listPrograms(String companyID, String displayID, boolean duplicate) {
        if (database == null) {
            return null;
        }
        List<ProgramModel> programList = new ArrayList<>();

        PartitionDao partitionDao = new PartitionDao(database);
        // duplicate goes straight to listByDisplay. Because a program is added once per partition
        // returned, whether a program repeats in the result depends on what that call yields.
        List<PartitionModel> partitions = partitionDao.listByDisplay(companyID, displayID, duplicate);

        for (PartitionModel partition : partitions) {
            ProgramModel program = queryProgram(partition);
            // Partitions with no Program row are dropped here rather than adding null, unlike
            // loadAllPartitions.
            if (program != null) {
                programList.add(program);
            }
        }
        return programList;
    }

    /**
     * Rewrites the key columns with their current values along with the settings. Returns the
     * number of rows changed, 0 if the key matches none.
     */
    public long update(ProgramModel element) {
        ContentValues values = new ContentValues();
        toContentValues(values, element);

        // ModifyDate is the current local time in the pattern yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String modifyDate = sdf.format(new Date());
        values.put("ModifyDate", modifyDate);

        return database.update("Program", values,
                "CompanyID=? and DisplayID=? and ProgramID=?",
                new String[]{String.valueOf(element.getCompanyID()), String.valueOf(element.getDisplayID()),
                        String.valueOf(element.getProgramID())});
    }
}
