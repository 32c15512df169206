/*
 * Persists DisplayModel objects as rows of the Display table, identifying each row by the pair
 * CompanyID and DisplayID. insert and update both build their column set through fillValues, while
 * loadAll and loadSelected rebuild models row by row through readModel, so a property must be
 * handled in both helpers to round-trip. The selection state lives in the Selected column:
 * clearSelected resets it for one company, markSelected sets it for one row, and loadSelected
 * reads it back. Every method works on the database handed to the constructor and never opens or
 * closes it.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fk189.fkshow.model.DisplayModel;

import app.util.BoolConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DisplayDao {
    /**
     * Supplied by the caller; loadSelected and clearSelected return early when it is null, while
     * the other methods call it directly.
     */
    private SQLiteDatabase db;

    public DisplayDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Copies each persisted model property into values under its column name, and these keys must
     * match both the Display schema and the names readModel looks up. ModifyDate and CreateDate
     * are not written here, so insert supplies neither, and update adds ModifyDate itself.
     */
    private void fillValues(ContentValues values, DisplayModel model) {
        values.put("CompanyID", model.getCompanyID());
        values.put("DisplayID", model.getDisplayID());
        values.put("OrderNo", model.getOrderNo());
        // Boolean getters such as this are put as Boolean values, which Android binds as 1 or 0;
        // readModel reads the column back as text and converts it with BoolConverter.
        values.put("Selected", model.getSelected());
        values.put("ReCreate", model.getReCreate());
        values.put("DisplayName", model.getDisplayName());
        values.put("DisplayAddr", model.getDisplayAddr());
        values.put("CardType", model.getCardType());
        values.put("Width", model.getWidth());
        values.put("Height", model.getHeight());
        values.put("UnitWidth", model.getUnitWidth());
        values.put("UnitHeight", model.getUnitHeight());
        // readModel parses this column back with Byte.parseByte, so the stored number must lie
        // between -128 and 127 to load again.
        values.put("ColorType", model.getColorType());
        values.put("ModuleID", model.getModuleID());
        values.put("DataPolarity", model.getDataPolarity());
        values.put("OEPolarity", model.getOEPolarity());
        values.put("LineClearShadow", model.getLineClearShadow());
        values.put("ChangeRG", model.getChangeRG());
        values.put("DataFlow", model.getDataFlow());
        values.put("ScanDot", model.getScanDot());
        values.put("LockPort", model.getLockPort());
        values.put("CKPolarity", model.getCKPolarity());
        values.put("LinePolarity", model.getLinePolarity());
        values.put("RowOrder", model.getRowOrder());
        values.put("HighLow", model.getHighLow());
        values.put("ScanType", model.getScanType());
        values.put("ScanTypeValue", model.getScanTypeValue());
        values.put("PowerSelectMode", model.getPowerSelectMode());
        values.put("PowerStatus", model.getPowerStatus());
        values.put("PowerTimeSelect", model.getPowerTimeSelect());
        values.put("PowerTimeSelect1", model.getPowerTimeSelect1());
        values.put("PowerTimeOn1", model.getPowerTimeOn1());
        values.put("PowerTimeOff1", model.getPowerTimeOff1());
        values.put("PowerTimeSelect2", model.getPowerTimeSelect2());
        values.put("PowerTimeOn2", model.getPowerTimeOn2());
        values.put("PowerTimeOff2", model.getPowerTimeOff2());
        values.put("PowerTimeSelect3", model.getPowerTimeSelect3());
        values.put("PowerTimeOn3", model.getPowerTimeOn3());
        values.put("PowerTimeOff3", model.getPowerTimeOff3());
        values.put("PowerTimeSelect4", model.getPowerTimeSelect4());
        values.put("PowerTimeOn4", model.getPowerTimeOn4());
        values.put("PowerTimeOff4", model.getPowerTimeOff4());
        values.put("LightSelectMode", model.getLightSelectMode());
        values.put("LightMenuValue", model.getLightMenuValue());
        values.put("LightSelect1", model.getLightSelect1());
        values.put("LightTimeValue1", model.getLightTimeValue1());
        values.put("LightValue1", model.getLightValue1());
        values.put("LightSelect2", model.getLightSelect2());
        values.put("LightTimeValue2", model.getLightTimeValue2());
        values.put("LightValue2", model.getLightValue2());
        values.put("LightSelect3", model.getLightSelect3());
        values.put("LightTimeValue3", model.getLightTimeValue3());
        values.put("LightValue3", model.getLightValue3());
        values.put("LightSelect4", model.getLightSelect4());
        values.put("LightTimeValue4", model.getLightTimeValue4());
        values.put("LightValue4", model.getLightValue4());
        values.put("WiFiCardMac", model.getWiFiCardMac());
        values.put("WiFiSelectMode", model.getWiFiSelectMode());
        // String fields are stored unchanged, and a null getter value leaves NULL in the column,
        // which getString later returns as null.
        values.put("WiFiFixedCardIP", model.getWiFiFixedCardIP());
        values.put("WiFiFixedPort", model.getWiFiFixedPort());
        values.put("WiFiFixedDomainSelect", model.getWiFiFixedDomainSelect());
        values.put("WiFiFixedDomainName", model.getWiFiFixedDomainName());
        values.put("WiFiConnectMode", model.getWiFiConnectMode());
        values.put("WiFiCardWiFiName", model.getWiFiCardWiFiName());
        values.put("WiFiCardPwd", model.getWiFiCardPwd());
        values.put("WiFiSetRouterWiFiName", model.getWiFiSetRouterWiFiName());
        values.put("WiFiSetRouterPwd", model.getWiFiSetRouterPwd());
        values.put("WiFiSetCardIP", model.getWiFiSetCardIP());
        values.put("WiFiSetSubnetIP", model.getWiFiSetSubnetIP());
        values.put("WiFiSetGatewayIP", model.getWiFiSetGatewayIP());
        values.put("WiFiSetPort", model.getWiFiSetPort());
        values.put("WiFiSetServerSelect", model.getWiFiSetServerSelect());
        values.put("WiFiSetServerIP", model.getWiFiSetServerIP());
        values.put("WiFiSetServerDomainSelect", model.getWiFiSetServerDomainSelect());
        values.put("WiFiSetServerDomainName", model.getWiFiSetServerDomainName());
        values.put("WiFiSetServerPort", model.getWiFiSetServerPort());
        values.put("WiFiSetDnsServerIP", model.getWiFiSetDnsServerIP());
        values.put("WiFiSetServerCycle", model.getWiFiSetServerCycle());
        values.put("GrayLevel", model.getGrayLevel());
        values.put("ColorBytes", model.getColorBytes());
        values.put("DisplayMode", model.getDisplayMode());
        values.put("GammaCorrection", model.getGammaCorrection());
        values.put("RedCorrection", model.getRedCorrection());
        values.put("BlueCorrection", model.getBlueCorrection());
        values.put("GreenCorrection", model.getGreenCorrection());
        values.put("SmartSelected", model.getSmartSelected());
        values.put("SmartSelectedIndex", model.getSmartSelectedIndex());
        values.put("AdjustTime", model.getAdjustTime());
        values.put("ICTypeID", model.getICTypeID());
        values.put("Info", model.getInfo());
        values.put("DecodeType", model.getDecodeType());
        values.put("TimeOffset", model.getTimeOffset());
        values.put("OneToNHeigth", model.getOneToNHeigth());
        values.put("NetSetCardIP", model.getNetSetCardIP());
        values.put("NetSetSubnetIP", model.getNetSetSubnetIP());
        values.put("NetSetGatewayIP", model.getNetSetGatewayIP());
        values.put("NetSetPort", model.getNetSetPort());
        values.put("CardWiFiEnable", model.getCardWiFiEnable());
    }

    /**
     * Fills model from the cursor's current row, so the caller must have moved the cursor onto a
     * row first. Each column is found by name with getColumnIndex, so the query must select every
     * one of these columns; a missing column gives index -1, which the cursor getters reject.
     */
    private void readModel(Cursor cursor, DisplayModel model) {
        model.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID"))); // 公司ID
        model.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID"))); // 屏ID
        model.setDisplayName(cursor.getString(cursor.getColumnIndex("DisplayName"))); // 屏名称
        model.setDisplayAddr(cursor.getString(cursor.getColumnIndex("DisplayAddr"))); // 屏地址
        model.setCardType(cursor.getInt(cursor.getColumnIndex("CardType"))); // 控制卡类型
        // Byte fields are read as text and parsed with Byte.parseByte, which throws
        // NumberFormatException for a NULL column, non-numeric text or a value outside -128..127;
        // for example, a stored 5 reads back as 5, while a stored 200 aborts the whole row.
        model.setColorType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ColorType")))); // 屏的颜色类型

        model.setOrderNo(cursor.getInt(cursor.getColumnIndex("OrderNo"))); // 序号
        // Boolean flags are fetched as strings (the text form of the stored 1 or 0) and handed to
        // BoolConverter.
        model.setSelected(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("Selected")))); // 是否被选中
        model.setReCreate(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ReCreate"))));
        model.setWidth(cursor.getInt(cursor.getColumnIndex("Width"))); // 宽
        model.setHeight(cursor.getInt(cursor.getColumnIndex("Height"))); // 高
        model.setUnitWidth(cursor.getInt(cursor.getColumnIndex("UnitWidth"))); // 模组宽度
        model.setUnitHeight(cursor.getInt(cursor.getColumnIndex("UnitHeight"))); // 模组高度
        model.setModuleID(cursor.getString(cursor.getColumnIndex("ModuleID"))); // 模组ID
        model.setDataPolarity(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("DataPolarity")))); // 数据极性
        model.setOEPolarity(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("OEPolarity")))); // OE极性
        model.setLineClearShadow(Byte.parseByte(cursor.getString(cursor.getColumnIndex("LineClearShadow")))); // 行清余辉
        model.setChangeRG(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ChangeRG"))));
        model.setDataFlow(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("DataFlow")))); // 数据流向
        model.setScanDot(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ScanDot")))); // 点阵扫描方式
        model.setLockPort(Byte.parseByte(cursor.getString(cursor.getColumnIndex("LockPort"))));
        model.setCKPolarity(Byte.parseByte(cursor.getString(cursor.getColumnIndex("CKPolarity")))); // 时钟极性
        model.setLinePolarity(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("LinePolarity")))); // 行极性
        model.setRowOrder(Byte.parseByte(cursor.getString(cursor.getColumnIndex("RowOrder")))); // 扫描顺序
        model.setHighLow(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("HighLow"))));
        model.setScanType(cursor.getString(cursor.getColumnIndex("ScanType")));
        // ScanTypeValue is the only field read with getLong, so it can hold values beyond int
        // range.
        model.setScanTypeValue(cursor.getLong(cursor.getColumnIndex("ScanTypeValue")));
        model.setPowerSelectMode(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("PowerSelectMode"))));
        model.setPowerStatus(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("PowerStatus")))); // 开关机状态
        model.setPowerTimeSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("PowerTimeSelect")))); // 开关机选择
        model.setPowerTimeSelect1(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("PowerTimeSelect1")))); // 开关机选择1
        model.setPowerTimeOn1(cursor.getInt(cursor.getColumnIndex("PowerTimeOn1"))); // 开关机时间1_开机
        model.setPowerTimeOff1(cursor.getInt(cursor.getColumnIndex("PowerTimeOff1"))); // 开关机时间1_关机
        model.setPowerTimeSelect2(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("PowerTimeSelect2")))); // 开关机选择2
        model.setPowerTimeOn2(cursor.getInt(cursor.getColumnIndex("PowerTimeOn2"))); // 开关机时间2_开机
        model.setPowerTimeOff2(cursor.getInt(cursor.getColumnIndex("PowerTimeOff2"))); // 开关机时间2_关机
        model.setPowerTimeSelect3(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("PowerTimeSelect3")))); // 开关机选择3
        model.setPowerTimeOn3(cursor.getInt(cursor.getColumnIndex("PowerTimeOn3"))); // 开关机时间3_开机
        model.setPowerTimeOff3(cursor.getInt(cursor.getColumnIndex("PowerTimeOff3"))); // 开关机时间3_关机
        model.setPowerTimeSelect4(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("PowerTimeSelect4")))); // 开关机选择4
        model.setPowerTimeOn4(cursor.getInt(cursor.getColumnIndex("PowerTimeOn4"))); // 开关机时间4_开机
        model.setPowerTimeOff4(cursor.getInt(cursor.getColumnIndex("PowerTimeOff4"))); // 开关机时间4_关机

        model.setLightSelectMode(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("LightSelectMode"))));
        model.setLightMenuValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("LightMenuValue"))));
        model.setLightSelect1(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("LightSelect1")))); // 亮度选择1
        model.setLightTimeValue1(cursor.getInt(cursor.getColumnIndex("LightTimeValue1"))); // 亮度时间1
        model.setLightValue1(Byte.parseByte(cursor.getString(cursor.getColumnIndex("LightValue1")))); // 亮度值1
        model.setLightSelect2(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("LightSelect2")))); // 亮度选择2
        model.setLightTimeValue2(cursor.getInt(cursor.getColumnIndex("LightTimeValue2"))); // 亮度时间2
        model.setLightValue2(Byte.parseByte(cursor.getString(cursor.getColumnIndex("LightValue2")))); // 亮度值2
        model.setLightSelect3(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("LightSelect3")))); // 亮度选择3
        model.setLightTimeValue3(cursor.getInt(cursor.getColumnIndex("LightTimeValue3"))); // 亮度时间3
        model.setLightValue3(Byte.parseByte(cursor.getString(cursor.getColumnIndex("LightValue3")))); // 亮度值3
        model.setLightSelect4(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("LightSelect4")))); // 亮度选择4
        model.setLightTimeValue4(cursor.getInt(cursor.getColumnIndex("LightTimeValue4"))); // 亮度时间4
        model.setLightValue4(Byte.parseByte(cursor.getString(cursor.getColumnIndex("LightValue4")))); // 亮度值4

        // Read here although fillValues never writes them. ModifyDate comes from update as
        // yyyy-MM-dd HH:mm:ss text.
        model.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        model.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
        model.setWiFiCardMac((cursor.getString(cursor.getColumnIndex("WiFiCardMac"))));
        model.setWiFiSelectMode(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("WiFiSelectMode"))));
        model.setWiFiFixedCardIP(cursor.getString(cursor.getColumnIndex("WiFiFixedCardIP")));
        model.setWiFiFixedPort(cursor.getInt(cursor.getColumnIndex("WiFiFixedPort")));
        model.setWiFiFixedDomainSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("WiFiFixedDomainSelect"))));
        model.setWiFiFixedDomainName(cursor.getString(cursor.getColumnIndex("WiFiFixedDomainName")));
        model.setWiFiConnectMode(Byte.parseByte(cursor.getString(cursor.getColumnIndex("WiFiConnectMode"))));
        model.setWiFiCardWiFiName(cursor.getString(cursor.getColumnIndex("WiFiCardWiFiName")));
        model.setWiFiCardPwd(cursor.getString(cursor.getColumnIndex("WiFiCardPwd")));
        model.setWiFiSetRouterWiFiName(cursor.getString(cursor.getColumnIndex("WiFiSetRouterWiFiName")));
        model.setWiFiSetRouterPwd(cursor.getString(cursor.getColumnIndex("WiFiSetRouterPwd")));
        model.setWiFiSetCardIP(cursor.getString(cursor.getColumnIndex("WiFiSetCardIP")));
        model.setWiFiSetSubnetIP(cursor.getString(cursor.getColumnIndex("WiFiSetSubnetIP")));
        model.setWiFiSetGatewayIP(cursor.getString(cursor.getColumnIndex("WiFiSetGatewayIP")));
        model.setWiFiSetPort(cursor.getInt(cursor.getColumnIndex("WiFiSetPort")));
        model.setWiFiSetServerSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("WiFiSetServerSelect"))));
        model.setWiFiSetServerIP(cursor.getString(cursor.getColumnIndex("WiFiSetServerIP")));
        model.setWiFiSetServerDomainSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("WiFiSetServerDomainSelect"))));
        model.setWiFiSetServerDomainName(cursor.getString(cursor.getColumnIndex("WiFiSetServerDomainName")));
        model.setWiFiSetServerPort(cursor.getInt(cursor.getColumnIndex("WiFiSetServerPort")));
        model.setWiFiSetDnsServerIP(cursor.getString(cursor.getColumnIndex("WiFiSetDnsServerIP")));
        model.setWiFiSetServerCycle(cursor.getInt(cursor.getColumnIndex("WiFiSetServerCycle")));
        model.setGrayLevel(Byte.parseByte(cursor.getString(cursor.getColumnIndex("GrayLevel"))));
        model.setColorBytes(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ColorBytes"))));
        model.setDisplayMode(Byte.parseByte(cursor.getString(cursor.getColumnIndex("DisplayMode"))));
        model.setGammaCorrection(cursor.getInt(cursor.getColumnIndex("GammaCorrection")));
        model.setRedCorrection(Byte.parseByte(cursor.getString(cursor.getColumnIndex("RedCorrection"))));
        model.setBlueCorrection(Byte.parseByte(cursor.getString(cursor.getColumnIndex("BlueCorrection"))));
        model.setGreenCorrection(Byte.parseByte(cursor.getString(cursor.getColumnIndex("GreenCorrection"))));
        model.setSmartSelected(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("SmartSelected"))));
        model.setSmartSelectedIndex(cursor.getInt(cursor.getColumnIndex("SmartSelectedIndex")));
        model.setAdjustTime(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("AdjustTime"))));
        model.setICTypeID(cursor.getInt(cursor.getColumnIndex("ICTypeID")));
        model.setInfo(cursor.getString(cursor.getColumnIndex("Info")));
        model.setDecodeType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("DecodeType"))));

        model.setOneToNHeigth(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("OneToNHeigth"))));
        model.setTimeOffset(cursor.getInt(cursor.getColumnIndex("TimeOffset")));

        model.setNetSetCardIP(cursor.getString(cursor.getColumnIndex("NetSetCardIP")));
        model.setNetSetSubnetIP(cursor.getString(cursor.getColumnIndex("NetSetSubnetIP")));
        model.setNetSetGatewayIP(cursor.getString(cursor.getColumnIndex("NetSetGatewayIP")));
        model.setNetSetPort(cursor.getInt(cursor.getColumnIndex("NetSetPort")));

        model.setCardWiFiEnable(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("CardWiFiEnable"))));
    }


    /**
     * 增加一条数据
     */

    public long insert(DisplayModel displayMsg
    ) {
        ContentValues cv = new ContentValues();
        fillValues(cv, displayMsg);
        // The new row receives every column from fillValues. SQLiteDatabase.insert returns the new
        // row ID, or -1 when the insert fails, for example on a constraint conflict.
        long row = db.insert("Display", null, cv);

        return row;

    }

    /**
     * Writes only the ReCreate flag of the row matching the model's CompanyID and DisplayID,
     * encoding true as "1" and false as "0" because the bind arguments are strings. For example,
     * ReCreate true with IDs A and B binds {"1", "A", "B"}.
     */
    public void updateReCreateFlag(DisplayModel displayMsg) {
        String[] arg = new String[3];
        arg[0] = displayMsg.getReCreate() ? "1" : "0";
        arg[1] = displayMsg.getCompanyID();
        arg[2] = displayMsg.getDisplayID();
        executeReCreateUpdate(arg);
    }

    // arg: ReCreate, CompanyID, DisplayID
    public void executeReCreateUpdate(String[] arg) {
        // execSQL returns no count, so a call that matches no row passes silently. The array must
        // hold exactly three values in placeholder order.
        String sql = "update Display set ReCreate=? where CompanyID=? and DisplayID=?";
        db.execSQL(sql, arg);
    }

    /**
     * Sets the flag on one row only, and other rows of the company keep theirs; clearSelected is
     * what resets them. When several rows are flagged, loadSelected returns just the first one it
     * finds.
     */
    public void markSelected(DisplayModel model) {
        String sql = "update Display set Selected=1 where CompanyID=? and DisplayID=?";
        db.execSQL(sql, new String[]{model.getCompanyID(), model.getDisplayID()});
    }

    /**
     * The IDs are bound through String.valueOf, so a null ID becomes the text "null" and is
     * matched as that text; a result of 0 means no row was deleted.
     */
    public long delete(DisplayModel displayMsg) {
        //成功返回受影响的行数
        long row = db.delete("Display", "CompanyID=? and DisplayID=?",
                new String[]{String.valueOf(displayMsg.getCompanyID()), String.valueOf(displayMsg.getDisplayID())});
        return row;
    }

    /**
     * Returns a raw-typed list holding one DisplayModel per row, sorted ascending by OrderNo. An
     * empty table makes moveToFirst return false, the loop is skipped, and an empty list is
     * returned.
     */
    public List loadAll() {
        List list = new ArrayList();
        Cursor c = db.rawQuery("select * from Display order by OrderNo ASC", null);
        if (c.moveToFirst()) {
            // Walks forward until isAfterLast, giving each row a fresh model so that list entries
            // share no state.
            while (!c.isAfterLast()) {
                DisplayModel model = new DisplayModel();
                readModel(c, model);
                list.add(model);
                c.moveToNext();
            }
        }
        c.close();
        return list;
    }

    /**
     * Returns null when no database was supplied or when no row has Selected=1. The query neither
     * filters by company nor orders the rows, so if several rows are flagged, whichever the query
     * yields first is returned and the rest are ignored.
     */
    public DisplayModel loadSelected() {
        if (db == null) return null;

        String sql = "select * from Display where Selected=1";
        Cursor c = db.rawQuery(sql, null);
        DisplayModel model = null;
        if (c.moveToFirst()) {
            model = new DisplayModel();
            readModel(c, model);
        }
        c.close();

        return model;
    }

    /**
     * 修改一条数据，并记录修改时间
     */
    public long update(DisplayModel displayMsg
    ) {
        ContentValues cv = new ContentValues();
        fillValues(cv, displayMsg);

        // The timestamp uses the device's default time zone and locale with a 24-hour clock and is
        // stored as text next to the fillValues columns. A new formatter is built on each call
        // because SimpleDateFormat instances are not thread-safe to share.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new java.util.Date());
        cv.put("ModifyDate", date);

        // Overwrites every column of the matching row, including CompanyID and DisplayID with
        // their same values. The result is the number of rows changed; it is 0 when no row has
        // those IDs, and nothing is inserted in that case.
        long row = db.update("Display", cv, "CompanyID=? and DisplayID=?",
                new String[]{String.valueOf(displayMsg.getCompanyID()), String.valueOf(displayMsg.getDisplayID())});
        return row;
    }

    /**
     * Resets Selected for every display of the given company only; rows of other companies keep
     * their flag, and when no database was supplied the call does nothing.
     */
    public void clearSelected(String companyId) {
        if (db == null) return;

        String sql = "update Display set Selected=0 where CompanyID=?";
        db.execSQL(sql, new String[]{companyId});
    }

}
