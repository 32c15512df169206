/*
 * Moves the configuration database up to schema 99 through upgrade(), which picks a list of
 * private step methods by start version and calls them in order, stopping at the first that
 * returns false. The steps add columns and tables, insert CardInfo, Module, ICType, Font and
 * Holiday rows, and rewrite existing CardInfo rows, all as raw SQL text. Later steps depend on
 * what earlier ones wrote: inserts name columns that earlier ALTERs create, and updates expect
 * rows that earlier inserts put in. The context and the two versions, fixed at construction, are
 * the only state.
 */
package app.config;

import android.content.Context;

import app.db.DatabaseManager;

/**
 * Brings the LED configuration database from startVersion to targetVersion by running a fixed
 * sequence of SQL steps. Each step takes the DatabaseManager singleton, initialises it with the
 * stored context, runs its statements and releases it. A step returns true only when every
 * statement completed. This class opens no transaction, so a step that fails partway can leave its
 * earlier statements in the database. Running it again then meets columns and rows that already
 * exist.
 */
public class DbSchemaUpgrader {
    /**
     * Used only to initialise DatabaseManager at the start of each step.
     */
    private Context context;

    /**
     * The schema version the database is at now; it selects the branch in upgrade().
     */
    private int startVersion;

    /**
     * Only 99 is acted on; upgrade() runs nothing for any other target.
     */
    private int targetVersion;

    /**
     * The arguments are stored without checks. A version pair with no matching branch surfaces
     * only in upgrade(), where it leads to no work.
     */
    public DbSchemaUpgrader(Context context, int startVersion, int targetVersion) {
        // Only assigns; no database work happens until upgrade(), so building an upgrader for an
        // unsupported pair changes nothing.
        this.context = context;
        this.startVersion = startVersion;
        this.targetVersion = targetVersion;
    }

    /**
     * Adds card type 75, FK-8N2. TotalDot equals Width × Height, here 904 × 128 = 115712, as in
     * every card row this class inserts. CanUsedFlashMax is below MaxFlash in all of them (3912
     * under 4096 here). The column list names Wifi, Count and RemLastCount, so this step must run
     * after the steps that add those columns.
     */
    private boolean insertCardFk8n2() {
        // Starts false and becomes true only after execSQL and release() both return; an exception
        // from init, the insert or release leaves it false.
        boolean isTrue = false;
        // Fetched outside the try so the catch can release it; an exception thrown by getInstance
        // itself is not caught here and leaves upgrade() as an exception instead of a false
        // result.
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            // Called inside the try, so a failure to initialise is reported as false, the same as
            // a rejected statement.
            manager.init(this.context);
            // Values pair with the column list by position, 27 each. Traced, Net is 1 and Wifi,
            // Count and RemLastCount are all 0, so this Version 8 card ends with Count 0, unlike
            // the Version 8 rows that addCountColumnAndCountTable set to 1. CanUsedFlashMax 3912
            // is 184 below MaxFlash 4096.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (75,'FK-8N2',8,'N',7,115712,512,4096,3912,4,8,2,904,128,106840,0,0,'0,3','0,2','0,1,2',1,'',0,1,0,0,0)";
            manager.getDatabase().execSQL(str);
            // Called before isTrue is set; if release throws here, the catch calls release a
            // second time and the step returns false even though the insert went through.
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            // The exception is dropped without a log or rethrow; upgrade() learns only that the
            // step returned false and runs none of the steps after it.
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 76, FK-8N3, with 768 × 256 = 196608 dots. Interface is a ';'-separated list
     * of ','-separated fields. Count and RemLastCount are set to 1 directly, because the updates
     * that set those flags on older cards ran in earlier steps and do not see this row.
     */
    private boolean insertCardFk8n3() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Traced by position: OneToNHeigth 0, Net 1, Wifi 0, Count 1, RemLastCount 1. Wifi 0
            // matches the Wifi=0 update in insertCardsFk8w5aAndFonts for Serial values other than
            // 'W' and 'F'. The Interface holds one D1 segment with four fields and five S segments
            // with six fields ending in 16, the form createFkTableAndSetInterfaces writes.
            // CanUsedFlashMax 7912 sits 284 below MaxFlash 8196.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (76,'FK-8N3',8,'N',7,196608,1024,8196,7912,8,16,4,768,256,170840,0,0,'0','0','0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,1,0,1,1)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds modules 100018, 300034 and 300035 in one step. If the second or third insert fails, the
     * ones before it stay and the step returns false.
     */
    private boolean insertModules100018And300034And300035() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // ScanTypeValue 2147508753 is above Integer.MAX_VALUE (2147483647), so when read back
            // it only fits in a Java long.
            String str = "insert into Module (ModuleID,ColorType,UnitType,OrderNo,ModuleName,UnitWidth,UnitHeight,ScanTypeValue,DataPolarity,OEPolarity,LineClearShadow,ChangeRG,DataFlow,ScanDot,CKPolarity,LockPort,LinePolarity,RowOrder,HighLow,ModifyDate,CreateDate,OrderBy,ICTypeID,DecodeType)values ('100018',1,0,19,'F3.75/5.0 64*32_8S',64,32,2147508753,0,1,2,0,0,0,0,0,0,0,0,'2025-01-23 10:40:01','2025-01-23 10:40:01',0,0,0)";
            // Module rows carry 24 columns matched by position. ModuleID goes in as text and
            // ModifyDate and CreateDate as fixed literals, so these rows show the same timestamp
            // wherever the upgrade runs, not the moment it ran. OrderNo 19 follows the 17 and 18
            // used by modules 100016 and 100017.
            manager.getDatabase().execSQL(str);
            // ColorType is 4 for 300034 and 300035 against 1 for 100018, and OrderBy is 1 against
            // 0; OrderNo 34 and 35 repeat the last two digits of their IDs.
            str = "insert into Module (ModuleID,ColorType,UnitType,OrderNo,ModuleName,UnitWidth,UnitHeight,ScanTypeValue,DataPolarity,OEPolarity,LineClearShadow,ChangeRG,DataFlow,ScanDot,CKPolarity,LockPort,LinePolarity,RowOrder,HighLow,ModifyDate,CreateDate,OrderBy,ICTypeID,DecodeType)values ('300034',4,0,34,'Q4E16 16S 75接口 64*32',64,32,12800,1,0,0,0,0,0,0,0,0,0,0,'2025-01-23 10:40:01','2025-01-23 10:40:01',1,0,0)";
            manager.getDatabase().execSQL(str);
            // UnitHeight is 64 here, against 32 for the other two modules in this step.
            str = "insert into Module (ModuleID,ColorType,UnitType,OrderNo,ModuleName,UnitWidth,UnitHeight,ScanTypeValue,DataPolarity,OEPolarity,LineClearShadow,ChangeRG,DataFlow,ScanDot,CKPolarity,LockPort,LinePolarity,RowOrder,HighLow,ModifyDate,CreateDate,OrderBy,ICTypeID,DecodeType)values ('300035',4,0,35,'HJ 75接口 64*64',64,64,16782095,1,0,0,0,0,0,0,0,0,0,0,'2025-01-23 10:40:01','2025-01-23 10:40:01',1,0,0)";
            // ScanTypeValue 12800 and 16782095 both fit in a Java int, so of the three rows only
            // 100018 needs a long when read back.
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 102, FK-8W8, with 2048 × 512 = 1048576 dots, the largest TotalDot in this
     * class. This is the last step of every branch in upgrade().
     */
    private boolean insertCardFk8w8() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        // Every step repeats the getInstance, init, work, release sequence on its own, so any
        // single step can open a branch, as this one does for starts 95 to 98.
        try {
            manager.init(this.context);
            // Traced: OrderNo 19, Net 1, Wifi 1, Count 1, RemLastCount 0. CanUsedFlashMax 122880
            // is 8192 below MaxFlash 131072, and McuMemMax 165888 is far below TotalDot. T12 32 is
            // the highest T12 of any card here. SingleGray '0,4,5,7' has four entries, and
            // DoubleGray and ThreeGray share '0,2,3,5,6'.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (102,'FK-8W8',8,'W',7,1048576,1024,131072,122880,16,32,8,2048,512,165888,0,19,'0,4,5,7','0,2,3,5,6','0,2,3,5,6',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,1,1,1,0)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card types 60 (FK-8W4+) and 61 (FK-8W5). The column list stops at Net because Count,
     * RemLastCount and Wifi do not exist yet when this runs first in the 60 branch. These rows
     * take the column defaults when those columns are added. Later updates then set Count to 1 for
     * Version 8 and RemLastCount to 1 for 60 and 61. Wifi stays 1 because Serial is 'W'.
     */
    private boolean insertCardsFk8w4AndFk8w5() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // The S segments of Interface have five fields here. createFkTableAndSetInterfaces
            // later rewrites them for CardType 60 and 61.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net)values (60,'FK-8W4+',8,'W',3,131072,1024,8196,3664,4,8,0,1024,128,170840,0,10,'0','0','0',1,'D1,0,1,2;S1,0,5,6,11;S2,0,5,7,12;S3,0,5,8,13;S4,0,5,9,14;S5,0,5,10,15',0,0)";
            // Traced over its 24 columns: Color 3, T75 0, OrderNo 10, Net 0. TotalDot 131072 is
            // 1024 × 128, and CanUsedFlashMax 3664 leaves 4532 of MaxFlash 8196 unused.
            manager.getDatabase().execSQL(str);
            // Card 61 has Color 7, T75 4, Net 1 and 768 × 256 = 196608 dots. Card 64 (FK-8W5a),
            // added later, repeats its dot, flash, memory and width figures but carries Net 0 and
            // OrderNo 12.
            str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net)values (61,'FK-8W5',8,'W',7,196608,1024,8196,7912,8,16,4,768,256,170840,0,11,'0','0','0,1,2',1,'D1,0,1,2;S1,0,5,6,11;S2,0,5,7,12;S3,0,5,8,13;S4,0,5,9,14;S5,0,5,10,15',0,1)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds network columns to Display, creates Nongli and Holiday, and seeds 23 Holiday rows. The
     * ALTER statements come first, and SQLite rejects adding a column that already exists. On a
     * database that already has these columns, the step stops at the first ALTER and returns false
     * without creating either table.
     */
    private boolean addNetSettingsAndHolidayTables() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            // The whole step runs under one init: five ALTERs, two CREATEs and 23 inserts,
            // stopping at the first statement that throws.
            manager.init(this.context);
            // Existing Display rows get '' in the three address columns, 5858 in NetSetPort and 1
            // in CardWiFiEnable.
            String str = "alter table Display add [NetSetCardIP] [nvarchar](20)  DEFAULT ('')";
            manager.getDatabase().execSQL(str);
            // SQLite's ALTER TABLE adds one column per statement, hence five separate ALTERs. A
            // [nvarchar](20) column takes TEXT affinity and the length is not enforced, so a
            // longer address is stored whole.
            str = "alter table Display add [NetSetSubnetIP] [nvarchar](20)  DEFAULT ('')";
            manager.getDatabase().execSQL(str);
            str = "alter table Display add [NetSetGatewayIP] [nvarchar](20)  DEFAULT ('')";
            manager.getDatabase().execSQL(str);
            // An added column may carry a constant default such as 5858; SQLite rejects ADD COLUMN
            // with a parenthesised expression default like datetime('now'), or NOT NULL without a
            // non-null default, so the datetime defaults below work only inside CREATE TABLE.
            str = "alter table Display add [NetSetPort]  [int] DEFAULT 5858";
            manager.getDatabase().execSQL(str);
            // bit is not a SQLite type of its own; the name gives NUMERIC affinity, and the
            // default 1 is stored as an integer.
            str = "alter table Display add [CardWiFiEnable]  [bit] DEFAULT 1";
            manager.getDatabase().execSQL(str);
            // The key spans CompanyID, DisplayID, ProgramID, PartitionID and RichID, so each rich
            // item has at most one row. FontID and TextFontID are NOT NULL without a default and
            // must be given on every insert.
            str = "create table if not exists Nongli(\n" +
                    "[CompanyID] [nvarchar](20) NOT NULL,\n" +
                    "[DisplayID] [nvarchar](20) NOT NULL,\n" +
                    "[ProgramID] [nvarchar](20) NOT NULL,\n" +
                    "[PartitionID] [nvarchar](20) NOT NULL,\n" +
                    "[RichID] [nvarchar](20) NOT NULL,\n" +
                    "[SingleSelect] [bit] DEFAULT 0,\n" +
                    "[YearSelect] [bit] DEFAULT 1,\n" +
                    "[DateSelect] [bit] DEFAULT 1,\n" +
                    "[JieQiSelect] [bit] DEFAULT 1,\n" +
                    "[HolidaySelect] [bit] DEFAULT 1,\n" +
                    "[YearRGB] [int] DEFAULT 0,\n" +
                    "[DateRGB] [int] DEFAULT 0,\n" +
                    "[JieQiRGB] [int] DEFAULT 0,\n" +
                    "[HolidayRGB] [int] DEFAULT 0,\n" +
                    "[YearX] [int] DEFAULT 0,\n" +
                    "[YearY] [int] DEFAULT 0,\n" +
                    "[DateX] [int] DEFAULT 0,\n" +
                    "[DateY] [int] DEFAULT 0,\n" +
                    "[JieQiX] [int] DEFAULT 0,\n" +
                    "[JieQiY] [int] DEFAULT 0,\n" +
                    "[HolidayX] [int] DEFAULT 0,\n" +
                    "[HolidayY] [int] DEFAULT 0,\n" +
                    "[HolidaysContent] [nvarchar](2048) DEFAULT NULL,\n" +
                    "[IsSimpleChinese] [bit] DEFAULT 1,\n" +
                    "[FontID] [nvarchar](20) NOT NULL,\n" +
                    "[FontSize] [int] DEFAULT 5,\n" +
                    "[FontBold]  [bit] DEFAULT 0,\n" +
                    "[FontItalic]  [bit] DEFAULT 0,\n" +
                    "[FontUnderline]  [bit] DEFAULT 0,\n" +
                    "[SpaceWidth] [int] DEFAULT 0,\n" +
                    "[TextSelect] [bit] DEFAULT 0,\n" +
                    "[TextValue] [nvarchar](100) NULL,\n" +
                    "[TextX] [int] DEFAULT 0,\n" +
                    "[TextY] [int] DEFAULT 0,\n" +
                    "[TextFontID] [nvarchar](20) NOT NULL,\n" +
                    "[TextFontSize] [int] DEFAULT 5,\n" +
                    "[TextFontBold]  [bit] DEFAULT 0,\n" +
                    "[TextFontItalic]  [bit] DEFAULT 0,\n" +
                    "[TextFontUnderline]  [bit] DEFAULT 0,\n" +
                    "[TextFontColorRGB] [int] DEFAULT 0,\n" +
                    "[LineSpace] [int] DEFAULT 0,\n" +
                    "[ModifyDate] [nvarchar](20) default (datetime('now', 'localtime')),\n" +
                    "[CreateDate] [nvarchar](20) default (datetime('now', 'localtime')),\n" +
                    "constraint pk_Nongli5 primary key (CompanyID,DisplayID,ProgramID,PartitionID,RichID)\n" +
                    ");";
            // 'if not exists' checks only the table name, so an existing Nongli with other columns
            // is left untouched and no error follows. ModifyDate and CreateDate default to local
            // time as 'YYYY-MM-DD HH:MM:SS', 19 characters, filled when a row is inserted without
            // them.
            manager.getDatabase().execSQL(str);
            // Holiday is keyed on ID alone. If the table already holds any of IDs '1' to '23', the
            // matching insert below fails on the primary key and the step returns false, keeping
            // the inserts that came before it.
            str = "create table if not exists Holiday(\n" +
                    "[ID] [nvarchar](20) NOT NULL,\n" +
                    "[Name] [nvarchar](128) NOT NULL,\n" +
                    "[Type] [smallint] DEFAULT 0,\n" +
                    "[Month] [smallint] DEFAULT 0,\n" +
                    "[Day] [smallint] DEFAULT 0,\n" +
                    "[IsUser]  [bit] DEFAULT 0,\n" +
                    "[OrderNo] [int] DEFAULT 0,\n" +
                    "[OrderBy] [int] DEFAULT 0,\n" +
                    "constraint pk_Holiday1 primary key (ID)\n" +
                    ");";
            // Created after Nongli within the same try, so a failure creating Nongli also leaves
            // Holiday missing and none of the 23 rows inserted.
            manager.getDatabase().execSQL(str);
            // ID is text, so ordering by ID would put '10' before '2'; OrderNo repeats the numeric
            // order 1 to 23 for sorting. Month and Day are not unique, since IDs 16 and 17 both
            // fall on 7/1. Rows 1 to 7 carry Type 1, the rest Type 0, and IsUser is 0 on all of
            // them.
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('1','春节',1,1,1,0,1,0)";
            // Each holiday is its own statement; a duplicate ID stops the run at that row, so rows
            // after it are not inserted even where they would not collide.
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('2','元宵节',1,1,15,0,2,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('3','端午节',1,5,5,0,3,0)";
            manager.getDatabase().execSQL(str);
            // Rows are not in calendar order: ID 4 falls on 8/15 and ID 5 on 7/7, and OrderNo
            // follows the ID, so sorting by OrderNo gives this listing order, not date order.
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('4','中秋节',1,8,15,0,4,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('5','七夕节',1,7,7,0,5,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('6','重阳节',1,9,9,0,6,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('7','腊八节',1,12,8,0,7,0)";
            manager.getDatabase().execSQL(str);
            // ID 8 shares Month 1, Day 1 with ID 1 but carries Type 0 instead of 1, so a lookup by
            // date alone returns two rows with different Type.
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('8','元旦节',0,1,1,0,8,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('9','情人节',0,2,14,0,9,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('10','妇女节',0,3,8,0,10,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('11','植树节',0,3,12,0,11,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('12','愚人节',0,4,1,0,12,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('13','劳动节',0,5,1,0,13,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('14','青年节',0,5,4,0,14,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('15','儿童节',0,6,1,0,15,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('16','建党日',0,7,1,0,16,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('17','香港回归日',0,7,1,0,17,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('18','建军节',0,8,1,0,18,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('19','教师节',0,9,10,0,19,0)";
            manager.getDatabase().execSQL(str);
            // OrderBy is 0 on every seeded row, so ordering by OrderBy alone leaves all 23 rows
            // tied.
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('20','国庆节',0,10,1,0,20,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('21','光棍节',0,11,11,0,21,0)";
            manager.getDatabase().execSQL(str);
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('22','圣诞节',0,12,25,0,22,0)";
            manager.getDatabase().execSQL(str);
            // ID '23' is the last seeded key; a row added later with any ID from '1' to '23'
            // collides with a seed row on the primary key.
            str = "insert into Holiday (ID,Name,Type,Month,Day,IsUser,OrderNo,OrderBy)values ('23','澳门回归日',0,12,30,0,23,0)";
            manager.getDatabase().execSQL(str);
            // Reached only after all 30 statements succeed, so Display, Nongli and Holiday are all
            // in place at this point.
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 74 (FK-8F5) and a ColorEffectStatic column, default 1, to Subtitle, Text and
     * Cool. The card insert runs first, so if one of the ALTERs fails, the card row stays and the
     * step returns false.
     */
    private boolean insertCardFk8f5AndColorEffectColumns() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // TotalDot is 768 × 1024 = 786432. Interface uses the five-field S segments, which
            // createFkTableAndSetInterfaces rewrites for CardType 74.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net)values (74,'FK-8F5',8,'F',7,786432,2048,16384,14336,0,0,8,768,1024,524288,0,6,'0','0','0,1,2',1,'D1,0,1,2;S1,0,5,6,11;S2,0,5,7,12;S3,0,5,8,13;S4,0,5,9,14;S5,0,5,10,15',0,0)";
            // Traced over 24 columns: Serial 'F', MaxHeight 2048, T08 and T12 0, T75 8, OrderNo 6,
            // Net 0. CanUsedFlashMax 14336 is 2048 below MaxFlash 16384, and McuMemMax 524288 is
            // the same figure card 62 gets in the next step.
            manager.getDatabase().execSQL(str);
            // Existing rows in the three tables take the default 1.
            str = "alter table Subtitle add [ColorEffectStatic]  [bit] DEFAULT 1";
            manager.getDatabase().execSQL(str);
            // A Text table that already has ColorEffectStatic stops the step here with Subtitle
            // altered and Cool not; a rerun starts again from the card insert.
            str = "alter table Text add [ColorEffectStatic]  [bit] DEFAULT 1";
            manager.getDatabase().execSQL(str);
            str = "alter table Cool add [ColorEffectStatic]  [bit] DEFAULT 1";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 62, FK-8W6, with 3072 × 256 = 786432 dots. It is inserted without Count,
     * RemLastCount and Wifi for the same reason as card 60. addRemLastCountColumn later sets its
     * RemLastCount to 1, and the next step rewrites its Interface.
     */
    private boolean insertCardFk8w6() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Traced: Net 1, OrderNo 12. TotalDot matches card 74's 786432 with a different shape,
            // 3072 × 256 against 768 × 1024. Card 10 (FK-8W6a) later repeats the dimension, flash,
            // memory and T figures of this row but gets OrderNo 14 and RemLastCount 0.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net)values (62,'FK-8W6',8,'W',7,786432,1024,16384,14336,8,16,4,3072,256,524288,0,12,'0','0','0,1,2',1,'D1,0,1,2;S1,0,5,6,11;S2,0,5,7,12;S3,0,5,8,13;S4,0,5,9,14;S5,0,5,10,15',0,1)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Creates FkTable and rewrites Interface to the form whose S segments have six fields ending
     * in 16, for a fixed list of CardType values. The list covers every card this class inserts
     * earlier with five-field segments (60, 61, 62 and 74), plus 50 to 59, 70 and 71, which are
     * not inserted here. A card added before this step with the shorter form has to be added to
     * this list.
     */
    private boolean createFkTableAndSetInterfaces() {
        boolean isTrue = false;
        // FkTable's grid columns default to RowCount 3, ColumnCount 3 and LineSize 1, and it uses
        // the same five-column key as Nongli and Count, so each rich item has at most one row in
        // each of those tables.
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            // The CREATE runs before the rewrite within one try, so if FkTable cannot be created
            // the Interface values stay in their old form and upgrade() stops before
            // createFkTableAndMirrorFlag and every later step.
            manager.init(this.context);

            // 1. 创建FkTable
            String str = "create table if not exists FkTable(\n" +
                    "[CompanyID] [nvarchar](20) NOT NULL,\n" +
                    "[DisplayID] [nvarchar](20) NOT NULL,\n" +
                    "[ProgramID] [nvarchar](20) NOT NULL,\n" +
                    "[PartitionID] [nvarchar](20) NOT NULL,\n" +
                    "[RichID] [nvarchar](20) NOT NULL,\n" +
                    "[ImageNum]  [int] DEFAULT 0,\n" +
                    "[LastBmpLength] [int] NULL,\n" +
                    "[RowCount] [int] DEFAULT 3,\n" +
                    "[ColumnCount] [int] DEFAULT 3,\n" +
                    "[RowHeights] [nvarchar](2048) NULL,\n" +
                    "[ColumnWidths] [nvarchar](2048) NULL,\n" +
                    "[LineColor] [int] DEFAULT 0,\n" +
                    "[LineSize] [int] DEFAULT 1,\n" +
                    "[MergedCells] [nvarchar](2048) NULL,\n" +
                    "[PageOrientation] [smallint] NULL,\n" +
                    "[FrozenRowCount] [int] DEFAULT 0,\n" +
                    "[FrozenColumnCount] [int] DEFAULT 0,\n" +
                    "[InEffectsIndex] [smallint] NULL,\n" +
                    "[InEffectsMcuIndex] [smallint] NULL,\n" +
                    "[InEffectsValue] [int] NULL,\n" +
                    "[InSpeedValue] [smallint] NULL,\n" +
                    "[InStopValue] [int] NULL,\n" +
                    "[OutFlag]  [bit] DEFAULT 0,\n" +
                    "[OutEffectsIndex] [smallint] NULL,\n" +
                    "[OutEffectsValue] [int] NULL,\n" +
                    "[OutSpeedValue] [smallint] NULL,\n" +
                    "[ModifyDate] [nvarchar](20) default (datetime('now', 'localtime')),\n" +
                    "[CreateDate] [nvarchar](20) default (datetime('now', 'localtime')),\n" +
                    "constraint pk_Clock5 primary key (CompanyID,DisplayID,ProgramID,PartitionID,RichID)\n" +
                    ");";
            // This table definition is repeated word for word in createFkTableAndMirrorFlag. With
            // "if not exists", the second creation does nothing once this one has run. The two
            // texts must stay identical, because a start of 66 gets the table only from the other
            // copy.
            manager.getDatabase().execSQL(str);
            // 2. 设置对应卡的接口
            str = "update CardInfo set Interface='D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16' where CardType=50 or CardType=51 or CardType=52 or CardType=53 or CardType=54 or CardType=57 or CardType=58 or CardType=59 or CardType=55 or CardType=56 or CardType=70 or CardType=71 or CardType=60 or CardType=61 or CardType=74 or CardType=62";
            // Sixteen CardType values are listed and all get the same Interface text, so any
            // difference the stored strings had between those cards is replaced. A listed type
            // with no row matches nothing and the step still returns true; a row already in this
            // form is rewritten to identical text.
            manager.getDatabase().execSQL(str);

            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            // Nothing undoes the FkTable creation here; a rerun passes the CREATE through 'if not
            // exists' and tries the rewrite again.
            manager.release();
        }
        return isTrue;
    }

    /**
     * Creates FkTable if it is missing and adds MirrorFlag, default 0, to Partition. For start
     * versions up to 65, the table already exists from the previous step. For a start of 66, this
     * is where it is created.
     */
    private boolean createFkTableAndMirrorFlag() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            //表FkTable
            String str = "create table if not exists FkTable(\n" +
                    "[CompanyID] [nvarchar](20) NOT NULL,\n" +
                    "[DisplayID] [nvarchar](20) NOT NULL,\n" +
                    "[ProgramID] [nvarchar](20) NOT NULL,\n" +
                    "[PartitionID] [nvarchar](20) NOT NULL,\n" +
                    "[RichID] [nvarchar](20) NOT NULL,\n" +
                    "[ImageNum]  [int] DEFAULT 0,\n" +
                    "[LastBmpLength] [int] NULL,\n" +
                    "[RowCount] [int] DEFAULT 3,\n" +
                    "[ColumnCount] [int] DEFAULT 3,\n" +
                    "[RowHeights] [nvarchar](2048) NULL,\n" +
                    "[ColumnWidths] [nvarchar](2048) NULL,\n" +
                    "[LineColor] [int] DEFAULT 0,\n" +
                    "[LineSize] [int] DEFAULT 1,\n" +
                    "[MergedCells] [nvarchar](2048) NULL,\n" +
                    "[PageOrientation] [smallint] NULL,\n" +
                    "[FrozenRowCount] [int] DEFAULT 0,\n" +
                    "[FrozenColumnCount] [int] DEFAULT 0,\n" +
                    "[InEffectsIndex] [smallint] NULL,\n" +
                    "[InEffectsMcuIndex] [smallint] NULL,\n" +
                    "[InEffectsValue] [int] NULL,\n" +
                    "[InSpeedValue] [smallint] NULL,\n" +
                    "[InStopValue] [int] NULL,\n" +
                    "[OutFlag]  [bit] DEFAULT 0,\n" +
                    "[OutEffectsIndex] [smallint] NULL,\n" +
                    "[OutEffectsValue] [int] NULL,\n" +
                    "[OutSpeedValue] [smallint] NULL,\n" +
                    "[ModifyDate] [nvarchar](20) default (datetime('now', 'localtime')),\n" +
                    "[CreateDate] [nvarchar](20) default (datetime('now', 'localtime')),\n" +
                    "constraint pk_Clock5 primary key (CompanyID,DisplayID,ProgramID,PartitionID,RichID)\n" +
                    ");";
            // SQLite's 'if not exists' matches on the table name only; if FkTable already exists
            // with a different column list this succeeds and leaves it as it is, so editing one of
            // the two definitions affects only databases that did not have the table.
            manager.getDatabase().execSQL(str);

            //分区添加镜像字段
            str = "alter table Partition add [MirrorFlag] [bit] DEFAULT 0";
            // This ALTER has no existence check, so a Partition that already has MirrorFlag makes
            // the step fail here; FkTable is created by then and stays.
            manager.getDatabase().execSQL(str);

            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds OrientationT, default 0, to Program and IsHorizontalText, default 1, to Subtitle and
     * Cool.
     */
    private boolean addOrientationAndHorizontalColumns() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            //节目字段添加
            manager.init(this.context);
            // smallint gives INTEGER affinity. SQLite records the default in the schema when a
            // column is added, so existing Program rows read 0 without being rewritten.
            String str = "alter table Program add [OrientationT] [smallint] DEFAULT 0";
            manager.getDatabase().execSQL(str);

            // The three ALTERs run in order, so a failure on Cool leaves the Program and Subtitle
            // columns in place. Existing Subtitle and Cool rows take 1.
            str = "alter table Subtitle add [IsHorizontalText] [bit] DEFAULT 1";
            manager.getDatabase().execSQL(str);
            str = "alter table Cool add [IsHorizontalText] [bit] DEFAULT 1";
            manager.getDatabase().execSQL(str);

            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds HumidityType, default 0, to Humidity; existing rows take 0.
     */
    private boolean addHumidityTypeColumn() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Nothing in this class creates Humidity, so the table must already exist; without it
            // the ALTER fails and upgrade() stops at this step.
            String str = "alter table Humidity add [HumidityType]  [smallint] DEFAULT 0";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds the Count flag to CardInfo and creates the Count table. The ALTER comes first, so on a
     * CardInfo that already has Count, the step returns false before the table is created.
     */
    private boolean addCountColumnAndCountTable() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            //表CardInfo
            manager.init(this.context);
            // The column has to exist before the update below can run. Every row gets 0 from the
            // default, and the update then sets 1 on all Version 8 rows present at this point.
            // Every card this class inserts before this step has Version 8, so 60, 61, 62 and 74
            // end with Count 1. Cards inserted by later steps name Count themselves, and this
            // update does not touch them.
            String str = "alter table CardInfo add [Count] [bit] DEFAULT 0";
            manager.getDatabase().execSQL(str);
            str = "update CardInfo set Count=1 where Version=8";
            manager.getDatabase().execSQL(str);

            //表Count
            str = "create table if not exists Count(\n" +
                    "[CompanyID] [nvarchar](20) NOT NULL,\n" +
                    "[DisplayID] [nvarchar](20) NOT NULL,\n" +
                    "[ProgramID] [nvarchar](20) NOT NULL,\n" +
                    "[PartitionID] [nvarchar](20) NOT NULL,\n" +
                    "[RichID] [nvarchar](20) NOT NULL,\n" +
                    "[ContentFontID] [nvarchar](20) NOT NULL,\n" +
                    "[ContentFontSize] [int] DEFAULT 6,\n" +
                    "[ContentFontBold]  [bit] DEFAULT 0,\n" +
                    "[ContentFontItalic]  [bit] DEFAULT 0,\n" +
                    "[ContentFontUnderline]  [bit] DEFAULT 0,\n" +
                    "[ContentFontColorRGB]  [int] NULL,\n" +
                    "[UnitFontID] [nvarchar](20) NOT NULL,\n" +
                    "[UnitFontSize] [int] DEFAULT 6,\n" +
                    "[UnitFontBold]  [bit] DEFAULT 0,\n" +
                    "[UnitFontItalic]  [bit] DEFAULT 0,\n" +
                    "[UnitFontUnderline]  [bit] DEFAULT 0,\n" +
                    "[UnitFontColorRGB]  [int] NULL,\n" +
                    "[UnitText] [nvarchar](100) NULL,\n" +
                    "[SingleSelect] [bit] DEFAULT 1,\n" +
                    "[IntegerLength] [smallint] DEFAULT 2,\n" +
                    "[DecimalLength] [smallint] DEFAULT 1,\n" +
                    "[TextSelect] [bit] DEFAULT 0,\n" +
                    "[TextValue] [nvarchar](100) NULL,\n" +
                    "[TextX] [int] DEFAULT 0,\n" +
                    "[TextY] [int] DEFAULT 0,\n" +
                    "[ContentX] [int] DEFAULT 0,\n" +
                    "[ContentY] [int] DEFAULT 0,\n" +
                    "[TextFontID] [nvarchar](20) NOT NULL,\n" +
                    "[TextFontSize] [int] DEFAULT 6,\n" +
                    "[TextFontBold]  [bit] DEFAULT 0,\n" +
                    "[TextFontItalic]  [bit] DEFAULT 0,\n" +
                    "[TextFontUnderline]  [bit] DEFAULT 0,\n" +
                    "[TextFontColorRGB]  [int] NULL,\n" +
                    "[SpaceWidth] [int] DEFAULT 0,\n" +
                    "[MinValue] [nvarchar](20) NOT NULL,\n" +
                    "[MinValueFontID] [nvarchar](20) NOT NULL,\n" +
                    "[MinValueFontSize] [int] DEFAULT 0,\n" +
                    "[MinValueFontBold] [bit] DEFAULT 0,\n" +
                    "[MinValueFontItalic] [bit] DEFAULT 0,\n" +
                    "[MinValueFontUnderline] [bit] DEFAULT 0,\n" +
                    "[MinValueFontColorRGB] [int] DEFAULT 0,\n" +
                    "[MinValueType] [int] DEFAULT 0,\n" +
                    "[MinValueText] [nvarchar](20) NOT NULL,\n" +
                    "[MinErrorSignal] [bit] DEFAULT 0,\n" +
                    "[MinErrorSignalType] [int] DEFAULT 0,\n" +
                    "[MaxValue] [nvarchar](20) NOT NULL,\n" +
                    "[MaxValueFontID] [nvarchar](20) NOT NULL,\n" +
                    "[MaxValueFontSize] [int] DEFAULT 0,\n" +
                    "[MaxValueFontBold] [bit] DEFAULT 0,\n" +
                    "[MaxValueFontItalic] [bit] DEFAULT 0,\n" +
                    "[MaxValueFontUnderline] [bit] DEFAULT 0,\n" +
                    "[MaxValueFontColorRGB] [int] DEFAULT 0,\n" +
                    "[MaxValueType] [int] DEFAULT 0,\n" +
                    "[MaxValueText] [nvarchar](20) NOT NULL,\n" +
                    "[MaxErrorSignal] [bit] DEFAULT 0,\n" +
                    "[MaxErrorSignalType] [int] DEFAULT 0,\n" +
                    "[StepValue] [nvarchar](20) NOT NULL,\n" +
                    "[InitValue] [nvarchar](20) NOT NULL,\n" +
                    "[RememberLastValue] [bit] DEFAULT 0,\n" +
                    "[UnitSelect] [bit] DEFAULT 0,\n" +
                    "[NeedLongClick] [bit] DEFAULT 0,\n" +
                    "[LongClickTime] [int] DEFAULT 0,\n" +
                    "[LongClickType] [int] DEFAULT 0,\n" +
                    "[LongClickStepTime] [int] DEFAULT 0,\n" +
                    "[ModifyDate] [nvarchar](20) default (datetime('now', 'localtime')),\n" +
                    "[CreateDate] [nvarchar](20) default (datetime('now', 'localtime')),\n" +
                    "constraint pk_Count5 primary key (CompanyID,DisplayID,ProgramID,PartitionID,RichID)\n" +
                    ");";
            // Count has sixteen NOT NULL columns without a default: the five key columns plus
            // ContentFontID, UnitFontID, TextFontID, MinValue, MinValueFontID, MinValueText,
            // MaxValue, MaxValueFontID, MaxValueText, StepValue and InitValue, so every insert
            // must supply all of them. MinValue, MaxValue, StepValue and InitValue have TEXT
            // affinity, so SQL comparisons on them are textual: '10' sorts before '9'.
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            // Also reached when only the CREATE fails; the Count flag and its Version 8 update
            // then remain, and a rerun stops at the ALTER before trying the table again.
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds RemLastCount, default 0, and sets it to 1 for CardType 60, 61, 62, 71 and 74. Card 63
     * and every later card name RemLastCount in their own inserts instead.
     */
    private boolean addRemLastCountColumn() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Must come before insertCardFk8f1a, whose insert names RemLastCount; every branch
            // that runs both keeps that order.
            String str = "alter table CardInfo add [RemLastCount] [bit] DEFAULT 0";
            manager.getDatabase().execSQL(str);
            // Unlike Count, chosen by Version, RemLastCount is chosen by CardType. Of the cards
            // this class has inserted by this point (60, 61, 62 and 74), all four get 1; 71 is
            // listed too, and without a row for it the update changes only the others.
            str = "update CardInfo set RemLastCount=1 where CardType=60 or CardType=61 or CardType=62 or CardType=71 or CardType=74";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 63, FK-8F1a, with 768 × 128 = 98304 dots. It names Count and RemLastCount,
     * which the two steps before it add, but not Wifi, which does not exist yet. Wifi then
     * defaults to 1 and stays 1 because Serial is 'F'. SingleGray and DoubleGray are given as the
     * number 0 here, where earlier cards use the text '0'.
     */
    private boolean insertCardFk8f1a() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Traced over 26 columns: MaxHeight 128, MemCheck 1, OrderNo 1, Net 0, Count 1,
            // RemLastCount 0. CanUsedFlashMax 5952 is 128 below MaxFlash 6080. Its Interface is
            // already the six-field form, and insertCardsFk8w5aAndFonts later writes the same text
            // to CardType 63 again.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Count,RemLastCount)values (63,'FK-8F1a',8,'F',7,98304,128,6080,5952,0,0,2,768,128,86016,1,1,0,0,'0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,0,1,0)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds cards 64 (FK-8W5a), 65 (FK-8T1) and 66 (FK-8T2), then the Wifi column, then two fonts.
     * A failure on either font insert leaves the cards and the Wifi column in place and makes the
     * step return false.
     */
    private boolean insertCardsFk8w5aAndFonts() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Traced: Net 0, Count 1, RemLastCount 1. With no Wifi named, the row takes the
            // default once the Wifi column is added below and keeps 1 because Serial is 'W'.
            // OrderNo 12 is also used by cards 62, 67 and 13.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Count,RemLastCount)values (64,'FK-8W5a',8,'W',7,196608,1024,8196,7912,8,16,4,768,256,170840,0,12,0,0,'0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,0,1,1)";
            manager.getDatabase().execSQL(str);
            // Card 65: 1024 × 64 = 65536 dots, MaxHeight 256, T08 2, T12 4, T75 2, McuMemMax
            // 66620, OrderNo 20, Net 1, Count 1, RemLastCount 0.
            str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Count,RemLastCount)values (65,'FK-8T1',8,'T',7,65536,256,8196,7912,2,4,2,1024,64,66620,0,20,0,0,'0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,1,1,0)";
            manager.getDatabase().execSQL(str);
            // Card 66 has card 75's 904 × 128 = 115712 shape, with McuMemMax 97340; the next step
            // raises that by 4032 to 101372. OrderNo 21, Net 1.
            str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Count,RemLastCount)values (66,'FK-8T2',8,'T',7,115712,256,8196,7912,2,4,2,904,128,97340,0,21,0,0,'0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,1,1,0)";
            manager.getDatabase().execSQL(str);
            // Writes the text insertCardFk8f1a already used, so it changes nothing right after
            // that step. It matters for a start of 72, which skips insertCardFk8f1a and relies on
            // a card 63 row already present; with no such row it matches nothing.
            str = "update CardInfo set Interface='D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16' where CardType=63";
            manager.getDatabase().execSQL(str);

            // The three card inserts above run before this ALTER, so they cannot name Wifi and
            // start with the default 1. The order of the two updates matters. The first clears
            // Wifi on every Serial other than 'W' and 'F', which includes 65 and 66 with Serial
            // 'T'. The second puts 1 back on those two; swapping them would leave 65 and 66 at 0.
            // A row whose Serial is NULL matches neither comparison in SQL and keeps 1.
            str = "alter table CardInfo add [Wifi] [bit] DEFAULT 1";
            manager.getDatabase().execSQL(str);
            str = "update CardInfo set Wifi=0 where Serial != 'W' and Serial != 'F'";
            manager.getDatabase().execSQL(str);
            str = "update CardInfo set Wifi=1 where CardType = 65 or CardType = 66";
            manager.getDatabase().execSQL(str);

            // FontID is text and OrderNo 59 and 60 follow one another; FontPath is stored as
            // given, and nothing here checks that the file exists.
            str = "insert into Font (FontID,FontName,Type,FontPath,System,DownLoad,OrderNo)values ('200010','华文中宋',1,'fonts/j/zhongsong.ttf',0,0,59)";
            manager.getDatabase().execSQL(str);
            str = "insert into Font (FontID,FontName,Type,FontPath,System,DownLoad,OrderNo)values ('200011','简体小标',1,'fonts/j/xiaobiao.ttf',0,0,60)";
            manager.getDatabase().execSQL(str);

            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Sets McuMemMax of card 66, inserted one step earlier with 97340, to 101372, then adds cards
     * 67 (FK-8T3) and 68 (FK-8T4). The update spells the column MCUMemMax, and SQLite matches
     * column names regardless of case. Cards 67 and 68 do not name Wifi, so they take the default
     * 1, and they are inserted with Net 0, which the next step changes.
     */
    private boolean insertCardsFk8t3AndFk8t4() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Runs before the inserts; with no card 66 it matches nothing and the step goes on to
            // them.
            String str = "update CardInfo set MCUMemMax=101372 where CardType = 66";
            manager.getDatabase().execSQL(str);
            // Card 67: 768 × 256 = 196608 dots, T08, T12 and T75 all 4, McuMemMax 270840, OrderNo
            // 12, Net 0, Count 1, RemLastCount 0. CanUsedFlashMax 30720 is 2048 below MaxFlash
            // 32768.
            str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Count,RemLastCount)values (67,'FK-8T3',8,'T',7,196608,1024,32768,30720,4,4,4,768,256,270840,0,12,0,0,'0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,0,1,0)";
            manager.getDatabase().execSQL(str);
            // Card 68: 2048 × 256 = 524288 dots with McuMemMax 424288, exactly 100000 below that
            // TotalDot, and OrderNo 15; its flash figures equal card 67's.
            str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Count,RemLastCount)values (68,'FK-8T4',8,'T',7,524288,1024,32768,30720,4,4,4,2048,256,424288,0,15,0,0,'0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,0,1,0)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 10, FK-8W6a, and sets Wifi and Net to 1 on 67 and 68. Their Wifi is already 1
     * from the column default, so the effective change is Net going from 0 to 1. CardType values
     * do not follow insertion order (10 comes after 68). Updates find rows by CardType, so each
     * value must name a single card.
     */
    private boolean insertCardFk8w6aAndSetWifi() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Named over 27 columns, since Wifi exists from insertCardsFk8w5aAndFonts: Net 0, Wifi
            // 1, Count 1, RemLastCount 0, OrderNo 14. Its dimension, flash, memory and T figures
            // equal card 62's.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (10,'FK-8W6a',8,'W',7,786432,1024,16384,14336,8,16,4,3072,256,524288,0,14,0,0,'0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,0,1,1,0)";
            manager.getDatabase().execSQL(str);
            str = "update CardInfo set Wifi=1,Net=1 where CardType = 67 or CardType = 68";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 11, FK-8Wm, with 1024 × 32 = 32768 dots.
     */
    private boolean insertCardFk8wm() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Traced: Color 3, MaxHeight 64, T08 1, T12 2, T75 0, MemCheck 1, OrderNo 2, Net 0,
            // Wifi 1, Count 1, RemLastCount 0. CanUsedFlashMax 1856 is 128 below MaxFlash 1984,
            // and McuMemMax 86016 equals card 63's.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (11,'FK-8Wm',8,'W',3,32768,64,1984,1856,1,2,0,1024,32,86016,1,2,'0','0','0',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,0,1,1,0)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Sets TotalDot to 98304 and Width to 768 on card 58. Since 98304 = 768 × 128, TotalDot equals
     * Width × Height only if that row's Height is 128; Height is left as it was.
     */
    private boolean updateCard58Dimensions() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // This class never inserts card 58; it only updates it here and in
            // createFkTableAndSetInterfaces, so a database without that row passes through both
            // steps unchanged and still gets true.
            String str = "update CardInfo set TotalDot=98304,Width=768 where CardType = 58";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds IC types 770 and 771. Each DefaultParam is a single text value holding five
     * comma-separated numbers, stored as given.
     */
    private boolean insertIcTypes() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // ICTypeID is given as the number 770, where Module rows give ModuleID as text. Every
            // Module row in this class has ICTypeID 0, so none of them refer to these two types.
            String str = "insert into ICType (ICTypeID,ICTypeName,DefaultParam,OrderNo,OrderBy)values (770,'FM系列-FM6047','4291755982,4033019854,3764578402,251662080,3840',9,301)";
            manager.getDatabase().execSQL(str);
            // OrderNo 10 and OrderBy 302 follow 770's 9 and 301 by one; if the 770 insert throws,
            // this one is never tried.
            str = "insert into ICType (ICTypeID,ICTypeName,DefaultParam,OrderNo,OrderBy)values (771,'FM系列-FM6127','4290969538,2019753922,1751281762,520167169,7937',10,302)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 12, FK-8W5b, with 1024 × 256 = 262144 dots.
     */
    private boolean insertCardFk8w5b() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Traced: Color 3, T75 0, McuMemMax 215040, MemCheck 1, OrderNo 14, Net 0, Wifi 1,
            // Count 1, RemLastCount 0. MaxFlash 6080 and CanUsedFlashMax 5952 are card 63's pair,
            // 128 apart.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (12,'FK-8W5b',8,'W',3,262144,1024,6080,5952,8,16,0,1024,256,215040,1,14,'0','0','0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,0,1,1,0)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 13, FK-8F4, with 1024 × 256 = 262144 dots. T12 is 0 while T08 and T75 are 4.
     */
    private boolean insertCardFk8f4() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Shares TotalDot 262144, the 1024 × 256 shape, the flash pair 6080 and 5952,
            // McuMemMax 215040 and MemCheck 1 with card 12 from the previous step; it differs in
            // Serial 'F', Color 7, its T values and OrderNo 12.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (13,'FK-8F4',8,'F',7,262144,1024,6080,5952,4,0,4,1024,256,215040,1,12,'0','0','0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,0,1,1,0)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds module 100016 in a step of its own, with 100017 in the next one; their OrderNo values
     * 17 and 18 come just before 100018's 19, and ScanTypeValue 38801939 fits in a Java int.
     */
    private boolean insertModule100016() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // LockPort, LinePolarity and DecodeType are 1 here, unlike the modules added in
            // insertModules100018And300034And300035. OrderBy 101 is shared with module 100017.
            String str = "insert into Module (ModuleID,ColorType,UnitType,OrderNo,ModuleName,UnitWidth,UnitHeight,ScanTypeValue,DataPolarity,OEPolarity,LineClearShadow,ChangeRG,DataFlow,ScanDot,CKPolarity,LockPort,LinePolarity,RowOrder,HighLow,ModifyDate,CreateDate,OrderBy,ICTypeID,DecodeType)values ('100016',1,0,17,'P10单红-强力③ 12接口 32*16',32,16,38801939,1,0,0,0,0,0,0,1,1,0,0,'2022-08-17 10:26:24','2022-08-17 10:26:24',101,0,1)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds module 100017. It differs from 100016 only in ModuleID, OrderNo, ModuleName and
     * ScanTypeValue.
     */
    private boolean insertModule100017() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // A start of 81 runs this step without insertModule100016, so that start relies on
            // module 100016 being in place already.
            String str = "insert into Module (ModuleID,ColorType,UnitType,OrderNo,ModuleName,UnitWidth,UnitHeight,ScanTypeValue,DataPolarity,OEPolarity,LineClearShadow,ChangeRG,DataFlow,ScanDot,CKPolarity,LockPort,LinePolarity,RowOrder,HighLow,ModifyDate,CreateDate,OrderBy,ICTypeID,DecodeType)values ('100017',1,0,18,'P10单红-强力④ 12接口 32*16',32,16,22024722,1,0,0,0,0,0,0,1,1,0,0,'2022-08-17 10:26:24','2022-08-17 10:26:24',101,0,1)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Sets T08 to 4 on card 71, which this class does not insert. If no such row exists, the
     * update changes nothing and the step still returns true.
     */
    private boolean updateCard71Dot08() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Only T08 changes; T12, T75 and the RemLastCount 1 that addRemLastCountColumn may
            // have set on card 71 stay as they are.
            String str = "update CardInfo set T08=4 where CardType=71";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds cards 77 (FK-8TT) and 78 (FK-8TW). Card 78 repeats the dot, flash and memory figures of
     * card 68: 2048 × 256 = 524288 dots, MaxFlash 32768, McuMemMax 424288.
     */
    private boolean insertCardsFk8tt() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Card 77 has card 67's 768 × 256 shape and MaxFlash 32768 but CanUsedFlashMax 15384,
            // which is 1000 below half of 32768, and McuMemMax 170840; Net 1, Wifi 1, Count 1,
            // RemLastCount 0, OrderNo 17.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (77,'FK-8TT',8,'T',7,196608,1024,32768,15384,4,4,4,768,256,170840,0,17,'0','0','0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,1,1,1,0)";
            manager.getDatabase().execSQL(str);
            // Card 78 takes OrderNo 18 and Net 1 directly, the Net that card 68 reaches only
            // through insertCardFk8w6aAndSetWifi.
            str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (78,'FK-8TW',8,'T',7,524288,1024,32768,30720,4,4,4,2048,256,424288,0,18,'0','0','0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,1,1,1,0)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 20, FK-8Wn, with 512 × 32 = 16384 dots and an empty Interface string, like
     * FK-8Fn and FK-8W2+.
     */
    private boolean insertCardFk8wn() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Traced: Color 3, MaxHeight 64, MemCheck 1, OrderNo 0, Net 0, Wifi 1, Count 0,
            // RemLastCount 0. CanUsedFlashMax 1228 is 128 below MaxFlash 1356, the pair that cards
            // 72 and 100 also use.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (20,'FK-8Wn',8,'W',3,16384,64,1356,1228,1,2,0,512,32,87040,1,0,'0','0','0',1,'',0,0,1,0,0)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds cards 73 (FK-8F6, 768 × 1024 = 786432 dots) and 72 (FK-8Fn, 1024 × 64 = 65536 dots).
     * Card 73 is inserted first, so it stays if the insert of 72 fails.
     */
    private boolean insertCardsFk8f6AndFk8fn() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Card 73 has card 74's 768 × 1024 shape but MaxFlash 32768 with CanUsedFlashMax
            // 30720, T75 16 against 8, and McuMemMax 458752; OrderNo 14, Net 0, Count 1.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (73,'FK-8F6',8,'F',7,786432,2048,32768,30720,0,0,16,768,1024,458752,0,14,'0','0','0,1,2',1,'D1,0,1,2;S1,0,5,6,11,16;S2,0,5,7,12,16;S3,0,5,8,13,16;S4,0,5,9,14,16;S5,0,5,10,15,16',0,0,1,1,0)";
            manager.getDatabase().execSQL(str);
            // Card 72 shares card 20's flash pair 1356 and 1228, McuMemMax 87040, MemCheck 1,
            // OrderNo 0 and Count 0, with 1024 × 64 = 65536 dots and T75 2.
            str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (72,'FK-8Fn',8,'F',7,65536,256,1356,1228,0,0,2,1024,64,87040,1,0,'0','0','0,1,2',1,'',0,0,1,0,0)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    /**
     * Adds card type 100, FK-8W2+, with 1024 × 32 = 32768 dots.
     */
    private boolean insertCardFk8w2p() {
        boolean isTrue = false;
        DatabaseManager manager = DatabaseManager.getInstance();
        try {
            manager.init(this.context);
            // Same 1024 × 32 shape and TotalDot as card 11, but MaxHeight 128 against 64,
            // McuMemMax 71680, MemCheck 0, OrderNo 8 and Count 0, with the 1356 and 1228 flash
            // pair of cards 20 and 72.
            String str = "insert into CardInfo (CardType,CardName,Version,Serial,Color,TotalDot,MaxHeight,MaxFlash,CanUsedFlashMax,T08,T12,T75,Width,Height,McuMemMax,MemCheck,OrderNo,SingleGray,DoubleGray,ThreeGray,TempHumidity,Interface,OneToNHeigth,Net,Wifi,Count,RemLastCount)values (100,'FK-8W2+',8,'W',3,32768,128,1356,1228,2,4,0,1024,32,71680,0,8,'0','0','0',1,'',0,0,1,0,0)";
            manager.getDatabase().execSQL(str);
            manager.release();
            isTrue = true;
        } catch (Exception ex) {
            manager.release();
        }
        return isTrue;
    }

    // Runs every upgrade step from startVersion onward; stops at the first step that fails.
    public boolean upgrade() {
        // Only version pairs that end at 99 are handled, with one branch for each start version
        // from 60 to 98. Any other pair matches no branch and returns true without running a
        // statement. That includes a start below 60 and a start equal to the target. Each branch
        // is the 60 list with its leading steps removed, so the steps run in the same relative
        // order everywhere. A new step goes at the end of every branch whose start version
        // predates it.
        if (startVersion == 60 && targetVersion == 99) {
            // Step order carries column and row dependencies. Inserts that name Count,
            // RemLastCount or Wifi must run after addCountColumnAndCountTable,
            // addRemLastCountColumn and insertCardsFk8w5aAndFonts, which add those columns. The
            // updates in createFkTableAndSetInterfaces and addRemLastCountColumn expect rows 60,
            // 61, 62 and 74 to have been inserted by the steps before them.
            if (!insertCardsFk8w4AndFk8w5()) return false;
            // The first schema change in this branch; a failure here leaves cards 60 and 61
            // inserted and every later step unrun.
            if (!addNetSettingsAndHolidayTables()) return false;
            if (!insertCardFk8f5AndColorEffectColumns()) return false;
            if (!insertCardFk8w6()) return false;
            // Card 62 is inserted on the line above, so this rewrite finds it; moving
            // insertCardFk8w6 below this call would leave card 62 with the five-field Interface.
            if (!createFkTableAndSetInterfaces()) return false;
            if (!createFkTableAndMirrorFlag()) return false;
            if (!addOrientationAndHorizontalColumns()) return false;
            if (!addHumidityTypeColumn()) return false;
            // By here cards 60, 61, 62 and 74 exist, so the Version 8 update in this step gives
            // all four Count 1.
            if (!addCountColumnAndCountTable()) return false;
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            // Wifi exists only after this call; insertCardFk8w6aAndSetWifi and every card insert
            // after it name Wifi, so none of them can move above it.
            if (!insertCardsFk8w5aAndFonts()) return false;
            // From here on no step changes the schema; each only inserts or updates rows.
            if (!insertCardsFk8t3AndFk8t4()) return false;
            // Needs cards 67 and 68 from the line above for its Wifi and Net update to reach them.
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            // insertCardFk8w8 closes all 39 branches, from start 60 to start 98.
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 61 && targetVersion == 99) {
            // Starts without insertCardsFk8w4AndFk8w5, so cards 60 and 61 are taken as present; if
            // they are not, the later updates that name them match nothing and still succeed.
            if (!addNetSettingsAndHolidayTables()) return false;
            if (!insertCardFk8f5AndColorEffectColumns()) return false;
            if (!insertCardFk8w6()) return false;
            if (!createFkTableAndSetInterfaces()) return false;
            if (!createFkTableAndMirrorFlag()) return false;
            if (!addOrientationAndHorizontalColumns()) return false;
            if (!addHumidityTypeColumn()) return false;
            if (!addCountColumnAndCountTable()) return false;
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 62 && targetVersion == 99) {
            // Starts at card 74 with no Holiday seeding, so the Holiday rows in a version-62
            // database are whatever it already held.
            if (!insertCardFk8f5AndColorEffectColumns()) return false;
            if (!insertCardFk8w6()) return false;
            if (!createFkTableAndSetInterfaces()) return false;
            if (!createFkTableAndMirrorFlag()) return false;
            if (!addOrientationAndHorizontalColumns()) return false;
            if (!addHumidityTypeColumn()) return false;
            if (!addCountColumnAndCountTable()) return false;
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 63 && targetVersion == 99) {
            // The same list as the 62 branch, so a database at 63 also gets
            // insertCardFk8f5AndColorEffectColumns first, which needs Subtitle, Text and Cool to
            // lack ColorEffectStatic.
            if (!insertCardFk8f5AndColorEffectColumns()) return false;
            if (!insertCardFk8w6()) return false;
            if (!createFkTableAndSetInterfaces()) return false;
            if (!createFkTableAndMirrorFlag()) return false;
            if (!addOrientationAndHorizontalColumns()) return false;
            if (!addHumidityTypeColumn()) return false;
            if (!addCountColumnAndCountTable()) return false;
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 64 && targetVersion == 99) {
            // Begins with card 62; card 74 and the ColorEffectStatic columns are taken as already
            // present.
            if (!insertCardFk8w6()) return false;
            if (!createFkTableAndSetInterfaces()) return false;
            if (!createFkTableAndMirrorFlag()) return false;
            if (!addOrientationAndHorizontalColumns()) return false;
            if (!addHumidityTypeColumn()) return false;
            if (!addCountColumnAndCountTable()) return false;
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 65 && targetVersion == 99) {
            // Begins at the Interface rewrite, so card 62 is expected in the database beforehand.
            if (!createFkTableAndSetInterfaces()) return false;
            if (!createFkTableAndMirrorFlag()) return false;
            if (!addOrientationAndHorizontalColumns()) return false;
            if (!addHumidityTypeColumn()) return false;
            if (!addCountColumnAndCountTable()) return false;
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 66 && targetVersion == 99) {
            // The Interface rewrite is skipped here, so the sixteen listed cards keep whatever
            // Interface a version-66 database holds.
            if (!createFkTableAndMirrorFlag()) return false;
            if (!addOrientationAndHorizontalColumns()) return false;
            if (!addHumidityTypeColumn()) return false;
            if (!addCountColumnAndCountTable()) return false;
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 67 && targetVersion == 99) {
            // FkTable and MirrorFlag are taken as present; nothing in this branch creates FkTable.
            if (!addOrientationAndHorizontalColumns()) return false;
            if (!addHumidityTypeColumn()) return false;
            if (!addCountColumnAndCountTable()) return false;
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 68 && targetVersion == 99) {
            // Program, Subtitle and Cool are taken to have OrientationT and IsHorizontalText
            // already.
            if (!addHumidityTypeColumn()) return false;
            if (!addCountColumnAndCountTable()) return false;
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 69 && targetVersion == 99) {
            // Begins with the Count flag, so the Version 8 update reaches every Version 8 card the
            // database holds at that point, not only those this class inserted.
            if (!addCountColumnAndCountTable()) return false;
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 70 && targetVersion == 99) {
            // CardInfo must already have Count here, since insertCardFk8f1a on the next line names
            // it.
            if (!addRemLastCountColumn()) return false;
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 71 && targetVersion == 99) {
            // A version-71 database must already have Count and RemLastCount, since the first
            // insert here names both.
            if (!insertCardFk8f1a()) return false;
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 72 && targetVersion == 99) {
            // Cards 64 to 66 name Count and RemLastCount, so a version-72 database needs both
            // columns already or this first step fails.
            if (!insertCardsFk8w5aAndFonts()) return false;
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 73 && targetVersion == 99) {
            // Expects Wifi in CardInfo, because insertCardFk8w6aAndSetWifi, the next step, names
            // it.
            if (!insertCardsFk8t3AndFk8t4()) return false;
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 74 && targetVersion == 99) {
            // Cards 67 and 68 are taken as present; without them the Wifi and Net update matches
            // no row and the step still returns true.
            if (!insertCardFk8w6aAndSetWifi()) return false;
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 75 && targetVersion == 99) {
            // Starts with a plain card insert; every step from here on is an insert or an update
            // of existing rows.
            if (!insertCardFk8wm()) return false;
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 76 && targetVersion == 99) {
            // Begins with the card 58 update, whose step reports true even when card 58 is absent.
            if (!updateCard58Dimensions()) return false;
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 77 && targetVersion == 99) {
            // From start 77 on, card 58 keeps whatever TotalDot and Width it already has.
            if (!insertIcTypes()) return false;
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 78 && targetVersion == 99) {
            // IC types 770 and 771 are taken as present; no later step reads them.
            if (!insertCardFk8w5b()) return false;
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 79 && targetVersion == 99) {
            if (!insertCardFk8f4()) return false;
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 80 && targetVersion == 99) {
            // Modules 100016 and 100017 run as two steps, so 100016 can be in place while 100017
            // is missing if the second one fails.
            if (!insertModule100016()) return false;
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 81 && targetVersion == 99) {
            // The only branch that runs insertModule100017 without insertModule100016.
            if (!insertModule100017()) return false;
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 82 && targetVersion == 99) {
            // After updateCard71Dot08, every remaining step only inserts rows.
            if (!updateCard71Dot08()) return false;
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 83 && targetVersion == 99) {
            if (!insertCardsFk8tt()) return false;
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 84 && targetVersion == 99) {
            if (!insertCardFk8wn()) return false;
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 85 && targetVersion == 99) {
            // Card 73 goes in before card 72 here, as in every branch that runs this step.
            if (!insertCardsFk8f6AndFk8fn()) return false;
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 86 && targetVersion == 99) {
            if (!insertCardFk8w2p()) return false;
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 87 && targetVersion == 99) {
            // Starts 87, 88, 89 and 90 share this four-step list, so the upgrade does not tell
            // those versions apart.
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 88 && targetVersion == 99) {
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 89 && targetVersion == 99) {
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 90 && targetVersion == 99) {
            if (!insertCardFk8n2()) return false;
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 91 && targetVersion == 99) {
            // The only branch that runs card 76 without card 75.
            if (!insertCardFk8n3()) return false;
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 92 && targetVersion == 99) {
            // Starts 92, 93 and 94 run the same two steps.
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 93 && targetVersion == 99) {
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 94 && targetVersion == 99) {
            if (!insertModules100018And300034And300035()) return false;
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 95 && targetVersion == 99) {
            // Starts 95 to 98 each run only the FK-8W8 insert.
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 96 && targetVersion == 99) {
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 97 && targetVersion == 99) {
            if (!insertCardFk8w8()) return false;
        } else if (startVersion == 98 && targetVersion == 99) {
            if (!insertCardFk8w8()) return false;
        }
        // This line is reached both after a full branch and when no branch matched, so true by
        // itself does not mean any statement ran.
        return true;
    }
}
