/*
 * Holds one display device's settings as mutable fields whose defaults are set where the fields
 * are declared, and exposes each through a plain getter and setter. Every setter stores its
 * argument unchanged, with no range check, null check or update of any related field. Every getter
 * returns the stored value as it is. No method reads a second field or calls another method, so
 * call order never matters, and callers must keep related fields consistent themselves. A freshly
 * constructed instance therefore carries exactly the declared defaults.
 */
package com.fk189.fkshow.model;

/**
 * Every field declared here is private and is reached only through one getter and one setter of
 * matching name. That includes the odd spellings, which the accessors repeat exactly.
 */
public class DisplayModel extends ModelBase {
    /**
     * CompanyID starts as "1", while DisplayID and DeviceID start as empty strings rather than
     * null. All three identifiers are Strings, so callers comparing them must use equals, since ==
     * compares references and can fail for equal text.
     */
    private String _CompanyID = "1";
    private String _DisplayID = "";
    private String _DeviceID = "";
    /**
     * OrderNo defaults to 0 and nothing here enforces uniqueness, so several instances can share
     * the same number. Any ordering that depends on it must handle ties.
     */
    private int _OrderNo = 0;
    /**
     * Selected and ReCreate both start false. Nothing in this class resets them after a setter
     * changes them, so they stay as last set until a caller writes them again.
     */
    private boolean _Selected = false;
    private boolean _ReCreate = false;
    //  设备名称
    private String _DisplayName = "Device Name";
    //  设备编号
    private String _DisplayAddr = "";
    /**
     * CardType is a plain int that starts at 20. No list of allowed values is checked here, so any
     * int, including 0 or a negative number, is stored.
     */
    private int _CardType = 20;
    /**
     * Width, Height, UnitWidth and UnitHeight are four independent ints. Changing one never
     * recomputes another, and zero or negative sizes are accepted as given.
     */
    private int _Width = 384;
    private int _Height = 32;
    private int _UnitWidth = 32;
    private int _UnitHeight = 16;
    /**
     * The byte fields here and below hold only -128 to 127. A caller that narrows an int wraps
     * silently: (byte) 200 is 200 - 256 = -56.
     */
    private byte _ColorType = 1;
    private String _ModuleID = "100000";
    private byte _LockPort = 0x00;
    private boolean _DataPolarity = false;
    private boolean _OEPolarity = true;
    private byte _LineClearShadow = 0x00;
    private byte _ChangeRG = 0x00;
    private boolean _DataFlow = true;
    private byte _ScanDot = 0x00;
    private byte _CKPolarity = 0x00;
    private boolean _LinePolarity = false;
    private byte _RowOrder = 0x00;
    private boolean _HighLow = false;
    /**
     * ScanType keeps text that starts as "1/4", and ScanTypeValue keeps a separate long that
     * starts at 0. Setting either one leaves the other untouched, so the two can disagree unless
     * the caller updates both.
     */
    private String _ScanType = "1/4";
    private long _ScanTypeValue = 0;
    /**
     * The power settings are one master flag plus four numbered slots. Each slot has its own
     * select flag and on/off ints, and all of them start at false or 0. Nothing here checks that
     * an on value differs from its off value or that the slots avoid overlapping.
     */
    private boolean _PowerSelectMode = false;
    private boolean _PowerStatus = true;
    private boolean _PowerTimeSelect = false;
    private boolean _PowerTimeSelect1 = false;
    private int _PowerTimeOn1 = 0;
    private int _PowerTimeOff1 = 0;
    private boolean _PowerTimeSelect2 = false;
    private int _PowerTimeOn2 = 0;
    private int _PowerTimeOff2 = 0;
    private boolean _PowerTimeSelect3 = false;
    private int _PowerTimeOn3 = 0;
    private int _PowerTimeOff3 = 0;
    private boolean _PowerTimeSelect4 = false;
    private int _PowerTimeOn4 = 0;
    private int _PowerTimeOff4 = 0;
    /**
     * The brightness settings mirror the power slots: a mode flag, a menu value, and four slots
     * that each pair a select flag and an int time with a byte level. Every level, including the
     * menu value, defaults to 15.
     */
    private boolean _LightSelectMode = false;
    private byte _LightMenuValue = 15;
    private boolean _LightSelect1 = false;
    private int _LightTimeValue1 = 0;
    private byte _LightValue1 = 15;
    private boolean _LightSelect2 = false;
    private int _LightTimeValue2 = 0;
    private byte _LightValue2 = 15;
    private boolean _LightSelect3 = false;
    private int _LightTimeValue3 = 0;
    private byte _LightValue3 = 15;
    private boolean _LightSelect4 = false;
    private int _LightTimeValue4 = 0;
    private byte _LightValue4 = 15;
    /**
     * The WiFi addresses are stored as Strings and are never parsed, so malformed text such as
     * "999.1.1" is kept as written. The Fixed and Set groups hold separate copies of a card IP and
     * port, with equal defaults, and editing one copy never changes the other.
     */
    private String _WiFiCardMac = "";
    private boolean _WiFiSelectMode = false;
    private String _WiFiFixedCardIP = "192.168.1.188";
    private int _WiFiFixedPort = 5858;
    private boolean _WiFiFixedDomainSelect = false;
    private String _WiFiFixedDomainName = "";
    private byte _WiFiConnectMode = 0;
    private String _WiFiCardWiFiName = "";
    /**
     * The card and router passwords are plain String fields. Their getters hand back the same
     * reference the setters received.
     */
    private String _WiFiCardPwd = "88888888";
    private String _WiFiSetRouterWiFiName = "";
    private String _WiFiSetRouterPwd = "";
    private String _WiFiSetCardIP = "192.168.1.188";
    private String _WiFiSetSubnetIP = "255.255.255.0";
    private String _WiFiSetGatewayIP = "192.168.1.1";
    private int _WiFiSetPort = 5858;
    private boolean _WiFiSetServerSelect = false;
    private String _WiFiSetServerIP = "192.168.1.1";
    private boolean _WiFiSetServerDomainSelect = false;
    private String _WiFiSetServerDomainName = "";
    /**
     * The ports are ints with no 0 to 65535 bound, so a value such as 70000 is stored and returned
     * unchanged. The server port defaults to 6868, while the card ports in both WiFi groups and
     * the NetSet group default to 5858.
     */
    private int _WiFiSetServerPort = 6868;
    private String _WiFiSetDnsServerIP = "192.168.1.1";
    /**
     * ServerCycle defaults to 60 and accepts any int, including 0 or a negative value. No unit is
     * attached to it in this class.
     */
    private int _WiFiSetServerCycle = 60;
    private boolean _WiFiSetView = false;
    //  网络设置
    private String _NetSetCardIP = "192.168.1.188";
    private String _NetSetSubnetIP = "255.255.255.0";
    private String _NetSetGatewayIP = "192.168.1.1";
    private int _NetSetPort = 5858;
    private boolean _CardWiFiEnable = true;
    private boolean _AdvancedSetView = false;
    private byte _GrayLevel = 0;
    private byte _ColorBytes = 0;
    private byte _DisplayMode = 0;
    /**
     * GammaCorrection is an int that starts at 220, while the red, blue and green corrections are
     * bytes that start at 100. Because a byte tops out at 127, a caller casting 150 to byte stores
     * -106 (150 - 256).
     */
    private int _GammaCorrection = 220;
    private byte _RedCorrection = 100;
    private byte _BlueCorrection = 100;
    private byte _GreenCorrection = 100;
    /**
     * SmartSelectedIndex starts at 0 even while SmartSelected is false. A reader should therefore
     * check the flag before treating the index as meaningful.
     */
    private boolean _SmartSelected = false;
    private int _SmartSelectedIndex = 0;
    private boolean _AdjustTime = true;
    private int _ICTypeID = 0;
    private String _Info = "";
    private byte _DecodeType = 0;
    /**
     * TimeOffset is a signed int with default 0, so both negative and positive offsets are stored
     * unchanged.
     */
    private int _TimeOffset = 0;
    private boolean _OneToNHeigth = false;

    /**
     * The constructor body is empty. Every default comes from the field initializers, which Java
     * runs before the constructor body.
     */
    public DisplayModel() {
    }

    /**
     * Each getter returns its field directly. For a String field, this is the same reference last
     * passed to the setter, null included. Strings are immutable, so sharing that reference does
     * not let the caller change the model.
     */
    public boolean getAdjustTime() {
        return _AdjustTime;
    }

    public boolean getAdvancedSetView() {
        return _AdvancedSetView;
    }

    public byte getBlueCorrection() {
        return _BlueCorrection;
    }

    public byte getCKPolarity() {
        return _CKPolarity;
    }

    public int getCardType() {
        return _CardType;
    }

    public boolean getCardWiFiEnable() {
        return _CardWiFiEnable;
    }

    public byte getChangeRG() {
        return _ChangeRG;
    }

    public byte getColorBytes() {
        return _ColorBytes;
    }

    public byte getColorType() {
        return _ColorType;
    }

    /**
     * A null appears here only if some caller passed null to setCompanyID, because the declared
     * default is "1".
     */
    public String getCompanyID() {
        return _CompanyID;
    }

    public boolean getDataFlow() {
        return _DataFlow;
    }

    public boolean getDataPolarity() {
        return _DataPolarity;
    }

    public byte getDecodeType() {
        return _DecodeType;
    }

    public String getDeviceID() {
        return _DeviceID;
    }

    public String getDisplayAddr() {
        return _DisplayAddr;
    }

    public String getDisplayID() {
        return _DisplayID;
    }

    public byte getDisplayMode() {
        return _DisplayMode;
    }

    public String getDisplayName() {
        return _DisplayName;
    }

    public int getGammaCorrection() {
        return _GammaCorrection;
    }

    public byte getGrayLevel() {
        return _GrayLevel;
    }

    public byte getGreenCorrection() {
        return _GreenCorrection;
    }

    public int getHeight() {
        return _Height;
    }

    public boolean getHighLow() {
        return _HighLow;
    }

    public int getICTypeID() {
        return _ICTypeID;
    }

    public String getInfo() {
        return _Info;
    }

    public byte getLightMenuValue() {
        return _LightMenuValue;
    }

    public boolean getLightSelect1() {
        return _LightSelect1;
    }

    public boolean getLightSelect2() {
        return _LightSelect2;
    }

    public boolean getLightSelect3() {
        return _LightSelect3;
    }

    public boolean getLightSelect4() {
        return _LightSelect4;
    }

    public boolean getLightSelectMode() {
        return _LightSelectMode;
    }

    public int getLightTimeValue1() {
        return _LightTimeValue1;
    }

    public int getLightTimeValue2() {
        return _LightTimeValue2;
    }

    public int getLightTimeValue3() {
        return _LightTimeValue3;
    }

    public int getLightTimeValue4() {
        return _LightTimeValue4;
    }

    public byte getLightValue1() {
        return _LightValue1;
    }

    public byte getLightValue2() {
        return _LightValue2;
    }

    public byte getLightValue3() {
        return _LightValue3;
    }

    public byte getLightValue4() {
        return _LightValue4;
    }

    public byte getLineClearShadow() {
        return _LineClearShadow;
    }

    public boolean getLinePolarity() {
        return _LinePolarity;
    }

    public byte getLockPort() {
        return _LockPort;
    }

    public String getModuleID() {
        return _ModuleID;
    }

    public String getNetSetCardIP() {
        return _NetSetCardIP;
    }

    public String getNetSetGatewayIP() {
        return _NetSetGatewayIP;
    }

    public int getNetSetPort() {
        return _NetSetPort;
    }

    public String getNetSetSubnetIP() {
        return _NetSetSubnetIP;
    }

    public boolean getOEPolarity() {
        return _OEPolarity;
    }

    public boolean getOneToNHeigth() {
        return _OneToNHeigth;
    }

    public int getOrderNo() {
        return _OrderNo;
    }

    public boolean getPowerSelectMode() {
        return _PowerSelectMode;
    }

    public boolean getPowerStatus() {
        return _PowerStatus;
    }

    public int getPowerTimeOff1() {
        return _PowerTimeOff1;
    }

    public int getPowerTimeOff2() {
        return _PowerTimeOff2;
    }

    public int getPowerTimeOff3() {
        return _PowerTimeOff3;
    }

    public int getPowerTimeOff4() {
        return _PowerTimeOff4;
    }

    public int getPowerTimeOn1() {
        return _PowerTimeOn1;
    }

    public int getPowerTimeOn2() {
        return _PowerTimeOn2;
    }

    public int getPowerTimeOn3() {
        return _PowerTimeOn3;
    }

    public int getPowerTimeOn4() {
        return _PowerTimeOn4;
    }

    public boolean getPowerTimeSelect() {
        return _PowerTimeSelect;
    }

    public boolean getPowerTimeSelect1() {
        return _PowerTimeSelect1;
    }

    public boolean getPowerTimeSelect2() {
        return _PowerTimeSelect2;
    }

    public boolean getPowerTimeSelect3() {
        return _PowerTimeSelect3;
    }

    public boolean getPowerTimeSelect4() {
        return _PowerTimeSelect4;
    }

    public boolean getReCreate() {
        return _ReCreate;
    }

    public byte getRedCorrection() {
        return _RedCorrection;
    }

    public byte getRowOrder() {
        return _RowOrder;
    }

    public byte getScanDot() {
        return _ScanDot;
    }

    /**
     * This returns only the text form of the scan type. The numeric form comes separately from
     * getScanTypeValue, and nothing here keeps the two in step.
     */
    public String getScanType() {
        return _ScanType;
    }

    public long getScanTypeValue() {
        return _ScanTypeValue;
    }

    public boolean getSelected() {
        return _Selected;
    }

    public boolean getSmartSelected() {
        return _SmartSelected;
    }

    public int getSmartSelectedIndex() {
        return _SmartSelectedIndex;
    }

    public int getTimeOffset() {
        return _TimeOffset;
    }

    public int getUnitHeight() {
        return _UnitHeight;
    }

    public int getUnitWidth() {
        return _UnitWidth;
    }

    public String getWiFiCardMac() {
        return _WiFiCardMac;
    }

    public String getWiFiCardPwd() {
        return _WiFiCardPwd;
    }

    public String getWiFiCardWiFiName() {
        return _WiFiCardWiFiName;
    }

    public byte getWiFiConnectMode() {
        return _WiFiConnectMode;
    }

    public String getWiFiFixedCardIP() {
        return _WiFiFixedCardIP;
    }

    public String getWiFiFixedDomainName() {
        return _WiFiFixedDomainName;
    }

    public boolean getWiFiFixedDomainSelect() {
        return _WiFiFixedDomainSelect;
    }

    public int getWiFiFixedPort() {
        return _WiFiFixedPort;
    }

    public boolean getWiFiSelectMode() {
        return _WiFiSelectMode;
    }

    public String getWiFiSetCardIP() {
        return _WiFiSetCardIP;
    }

    public String getWiFiSetDnsServerIP() {
        return _WiFiSetDnsServerIP;
    }

    public String getWiFiSetGatewayIP() {
        return _WiFiSetGatewayIP;
    }

    public int getWiFiSetPort() {
        return _WiFiSetPort;
    }

    public String getWiFiSetRouterPwd() {
        return _WiFiSetRouterPwd;
    }

    public String getWiFiSetRouterWiFiName() {
        return _WiFiSetRouterWiFiName;
    }

    public int getWiFiSetServerCycle() {
        return _WiFiSetServerCycle;
    }

    public String getWiFiSetServerDomainName() {
        return _WiFiSetServerDomainName;
    }

    public boolean getWiFiSetServerDomainSelect() {
        return _WiFiSetServerDomainSelect;
    }

    public String getWiFiSetServerIP() {
        return _WiFiSetServerIP;
    }

    public int getWiFiSetServerPort() {
        return _WiFiSetServerPort;
    }

    public boolean getWiFiSetServerSelect() {
        return _WiFiSetServerSelect;
    }

    public String getWiFiSetSubnetIP() {
        return _WiFiSetSubnetIP;
    }

    public boolean getWiFiSetView() {
        return _WiFiSetView;
    }

    public int getWidth() {
        return _Width;
    }

    /**
     * Setters overwrite the field outright. A later getter returns exactly this value with no
     * normalisation, so validation, if needed, belongs to the caller.
     */
    public void setAdjustTime(boolean value) {
        _AdjustTime = value;
    }

    public void setAdvancedSetView(boolean value) {
        _AdvancedSetView = value;
    }

    public void setBlueCorrection(byte value) {
        _BlueCorrection = value;
    }

    public void setCKPolarity(byte value) {
        _CKPolarity = value;
    }

    public void setCardType(int value) {
        _CardType = value;
    }

    public void setCardWiFiEnable(boolean value) {
        _CardWiFiEnable = value;
    }

    public void setChangeRG(byte value) {
        _ChangeRG = value;
    }

    public void setColorBytes(byte value) {
        _ColorBytes = value;
    }

    public void setColorType(byte value) {
        _ColorType = value;
    }

    /**
     * Passing null replaces the "1" default with null. getCompanyID then returns null, so code
     * that calls String methods on the result must guard against it.
     */
    public void setCompanyID(String value) {
        _CompanyID = value;
    }

    public void setDataFlow(boolean value) {
        _DataFlow = value;
    }

    public void setDataPolarity(boolean value) {
        _DataPolarity = value;
    }

    public void setDecodeType(byte value) {
        _DecodeType = value;
    }

    public void setDeviceID(String value) {
        _DeviceID = value;
    }

    public void setDisplayAddr(String value) {
        _DisplayAddr = value;
    }

    public void setDisplayID(String value) {
        _DisplayID = value;
    }

    public void setDisplayMode(byte value) {
        _DisplayMode = value;
    }

    public void setDisplayName(String value) {
        _DisplayName = value;
    }
    /**
     * Unlike the three byte colour setters, this one takes an int, so values above 127, such as
     * the default 220, are stored without wrapping.
     */
    public void setGammaCorrection(int value) {
        _GammaCorrection = value;
    }

    public void setGrayLevel(byte value) {
        _GrayLevel = value;
    }

    public void setGreenCorrection(byte value) {
        _GreenCorrection = value;
    }

    public void setHeight(int value) {
        _Height = value;
    }

    public void setHighLow(boolean value) {
        _HighLow = value;
    }

    public void setICTypeID(int value) {
        _ICTypeID = value;
    }

    public void setInfo(String value) {
        _Info = value;
    }

    public void setLightMenuValue(byte value) {
        _LightMenuValue = value;
    }

    public void setLightSelect1(boolean value) {
        _LightSelect1 = value;
    }

    public void setLightSelect2(boolean value) {
        _LightSelect2 = value;
    }

    public void setLightSelect3(boolean value) {
        _LightSelect3 = value;
    }

    public void setLightSelect4(boolean value) {
        _LightSelect4 = value;
    }

    /**
     * Changing the brightness mode flag does not touch the four slot flags, times or levels. They
     * keep their values whichever way the mode is set.
     */
    public void setLightSelectMode(boolean value) {
        _LightSelectMode = value;
    }

    public void setLightTimeValue1(int value) {
        _LightTimeValue1 = value;
    }

    public void setLightTimeValue2(int value) {
        _LightTimeValue2 = value;
    }

    public void setLightTimeValue3(int value) {
        _LightTimeValue3 = value;
    }

    public void setLightTimeValue4(int value) {
        _LightTimeValue4 = value;
    }

    public void setLightValue1(byte value) {
        _LightValue1 = value;
    }

    public void setLightValue2(byte value) {
        _LightValue2 = value;
    }

    public void setLightValue3(byte value) {
        _LightValue3 = value;
    }

    public void setLightValue4(byte value) {
        _LightValue4 = value;
    }

    public void setLineClearShadow(byte value) {
        _LineClearShadow = value;
    }

    public void setLinePolarity(boolean value) {
        _LinePolarity = value;
    }

    public void setLockPort(byte value) {
        _LockPort = value;
    }

    public void setModuleID(String value) {
        _ModuleID = value;
    }

    public void setNetSetCardIP(String value) {
        _NetSetCardIP = value;
    }

    public void setNetSetGatewayIP(String value) {
        _NetSetGatewayIP = value;
    }

    /**
     * No range or format check is applied, so 0, negative numbers or values above 65535 are all
     * stored as given.
     */
    public void setNetSetPort(int value) {
        _NetSetPort = value;
    }

    public void setNetSetSubnetIP(String value) {
        _NetSetSubnetIP = value;
    }

    public void setOEPolarity(boolean value) {
        _OEPolarity = value;
    }

    public void setOneToNHeigth(boolean value) {
        _OneToNHeigth = value;
    }

    public void setOrderNo(int value) {
        _OrderNo = value;
    }

    public void setPowerSelectMode(boolean value) {
        _PowerSelectMode = value;
    }

    public void setPowerStatus(boolean value) {
        _PowerStatus = value;
    }

    public void setPowerTimeOff1(int value) {
        _PowerTimeOff1 = value;
    }

    public void setPowerTimeOff2(int value) {
        _PowerTimeOff2 = value;
    }

    public void setPowerTimeOff3(int value) {
        _PowerTimeOff3 = value;
    }

    public void setPowerTimeOff4(int value) {
        _PowerTimeOff4 = value;
    }

    public void setPowerTimeOn1(int value) {
        _PowerTimeOn1 = value;
    }

    public void setPowerTimeOn2(int value) {
        _PowerTimeOn2 = value;
    }

    public void setPowerTimeOn3(int value) {
        _PowerTimeOn3 = value;
    }

    public void setPowerTimeOn4(int value) {
        _PowerTimeOn4 = value;
    }

    /**
     * The master timer flag is independent of the four per-slot select flags. Turning it off
     * leaves each slot's flag and times as they were.
     */
    public void setPowerTimeSelect(boolean value) {
        _PowerTimeSelect = value;
    }

    public void setPowerTimeSelect1(boolean value) {
        _PowerTimeSelect1 = value;
    }

    public void setPowerTimeSelect2(boolean value) {
        _PowerTimeSelect2 = value;
    }

    public void setPowerTimeSelect3(boolean value) {
        _PowerTimeSelect3 = value;
    }

    public void setPowerTimeSelect4(boolean value) {
        _PowerTimeSelect4 = value;
    }

    public void setReCreate(boolean value) {
        _ReCreate = value;
    }

    public void setRedCorrection(byte value) {
        _RedCorrection = value;
    }

    public void setRowOrder(byte value) {
        _RowOrder = value;
    }

    public void setScanDot(byte value) {
        _ScanDot = value;
    }

    /**
     * Only the text form changes here. ScanTypeValue keeps its previous number, so a caller
     * switching scan type must also call setScanTypeValue.
     */
    public void setScanType(String value) {
        _ScanType = value;
    }

    public void setScanTypeValue(long value) {
        _ScanTypeValue = value;
    }

    public void setSelected(boolean value) {
        _Selected = value;
    }

    public void setSmartSelected(boolean value) {
        _SmartSelected = value;
    }

    /**
     * Negative or out-of-range indexes are stored unchanged. The value is also kept whether or not
     * SmartSelected is true.
     */
    public void setSmartSelectedIndex(int value) {
        _SmartSelectedIndex = value;
    }

    public void setTimeOffset(int value) {
        _TimeOffset = value;
    }

    public void setUnitHeight(int value) {
        _UnitHeight = value;
    }

    public void setUnitWidth(int value) {
        _UnitWidth = value;
    }

    public void setWiFiCardMac(String value) {
        _WiFiCardMac = value;
    }

    public void setWiFiCardPwd(String value) {
        _WiFiCardPwd = value;
    }

    public void setWiFiCardWiFiName(String value) {
        _WiFiCardWiFiName = value;
    }

    public void setWiFiConnectMode(byte value) {
        _WiFiConnectMode = value;
    }

    public void setWiFiFixedCardIP(String value) {
        _WiFiFixedCardIP = value;
    }

    public void setWiFiFixedDomainName(String value) {
        _WiFiFixedDomainName = value;
    }

    public void setWiFiFixedDomainSelect(boolean value) {
        _WiFiFixedDomainSelect = value;
    }

    public void setWiFiFixedPort(int value) {
        _WiFiFixedPort = value;
    }

    public void setWiFiSelectMode(boolean value) {
        _WiFiSelectMode = value;
    }

    /**
     * This updates only the WiFiSet copy of the card IP. WiFiFixedCardIP and NetSetCardIP keep
     * their own values.
     */
    public void setWiFiSetCardIP(String value) {
        _WiFiSetCardIP = value;
    }

    public void setWiFiSetDnsServerIP(String value) {
        _WiFiSetDnsServerIP = value;
    }

    public void setWiFiSetGatewayIP(String value) {
        _WiFiSetGatewayIP = value;
    }

    public void setWiFiSetPort(int value) {
        _WiFiSetPort = value;
    }

    public void setWiFiSetRouterPwd(String value) {
        _WiFiSetRouterPwd = value;
    }

    public void setWiFiSetRouterWiFiName(String value) {
        _WiFiSetRouterWiFiName = value;
    }

    public void setWiFiSetServerCycle(int value) {
        _WiFiSetServerCycle = value;
    }

    public void setWiFiSetServerDomainName(String value) {
        _WiFiSetServerDomainName = value;
    }

    public void setWiFiSetServerDomainSelect(boolean value) {
        _WiFiSetServerDomainSelect = value;
    }

    public void setWiFiSetServerIP(String value) {
        _WiFiSetServerIP = value;
    }

    public void setWiFiSetServerPort(int value) {
        _WiFiSetServerPort = value;
    }

    public void setWiFiSetServerSelect(boolean value) {
        _WiFiSetServerSelect = value;
    }

    public void setWiFiSetSubnetIP(String value) {
        _WiFiSetSubnetIP = value;
    }

    public void setWiFiSetView(boolean value) {
        _WiFiSetView = value;
    }

    /**
     * Only Width changes. UnitWidth and Height stay as they were, and a width of 0 or a negative
     * width is accepted.
     */
    public void setWidth(int value) {
        _Width = value;
    }
}
