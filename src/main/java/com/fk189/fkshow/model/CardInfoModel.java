/*
 * Describes a controller card's limits and features: type, name, version and serial, a color code,
 * dot, height, flash and memory maxima, width and height, three gray settings, and flags such as
 * network, Wi-Fi, counting and temperature-humidity. Each value sits in a private field with a
 * getter and setter that store input unchanged. Boolean flags are read through get-prefixed
 * accessors, not is-prefixed ones.
 */
package com.fk189.fkshow.model;

public class CardInfoModel extends ModelBase{
    /**
     * Card type, serial and color have non-zero defaults, so a fresh instance is not blank. Every
     * numeric limit and size below starts at 0.
     */
    private int             _CardType = 97;
    private String          _CardName = "";
    private int             _Version = 0;
    private String          _Serial = "A";
    private byte            _Color = 7;
    /**
     * Totals and maxima are plain ints with no checks linking them. For example, nothing keeps the
     * usable flash maximum at or below the overall flash maximum.
     */
    private int             _TotalDot = 0;
    private int             _MaxHeight = 0;
    private int             _MaxFlash = 0;
    private int             _CanUsedFlashMax = 0;
    private int             _McuMemMax = 0;
    private int             _OrderNo = 0;
    /**
     * These three byte values default to 0. Their setters take a byte, so an int needs a cast, and
     * (byte) 200 is stored as -56.
     */
    private byte            _T08 = 0;
    private byte            _T12 = 0;
    private byte            _T75 = 0;
    /**
     * Width and height start at 0 and are stored independently of the maximum height value.
     */
    private int             _Width = 0;
    private int             _Height = 0;
    /**
     * The gray settings are strings that default to "0", not numbers, so any arithmetic on them
     * needs parsing first.
     */
    private String          _SingleGray = "0";
    private String          _DoubleGray = "0";
    private String          _ThreeGray = "0";
    private boolean         _TempHumidity = false;
    private boolean         _MemCheck = false;
    /**
     * Interface starts as an empty string rather than null, so string methods can be called on it
     * before it is ever set.
     */
    private String          _Interface = "";
    /**
     * Every feature flag from here down starts false.
     */
    private boolean         _OneToNHeigth = false;
    private boolean         _Net = false;
    private boolean         _Count = false;
    private boolean         _RemLastCount = false;
    private boolean         _Wifi = false;

    public int getCanUsedFlashMax() {
        return _CanUsedFlashMax;
    }

    public void setCanUsedFlashMax(int canUsedFlashMax) {
        this._CanUsedFlashMax = canUsedFlashMax;
    }

    public String getCardName() {
        return _CardName;
    }

    public void setCardName(String cardName) {
        this._CardName = cardName;
    }

    public int getCardType() {
        return _CardType;
    }

    public void setCardType(int cardType) {
        this._CardType = cardType;
    }

    public byte getColor() {
        return _Color;
    }

    public void setColor(byte color) {
        this._Color = color;
    }

    public boolean getCount() {
        return _Count;
    }

    public void setCount(boolean count) {
        this._Count = count;
    }

    public String getDoubleGray() {
        return _DoubleGray;
    }

    public void setDoubleGray(String doubleGray) {
        this._DoubleGray = doubleGray;
    }

    public int getHeight() {
        return _Height;
    }

    public void setHeight(int height) {
        this._Height = height;
    }

    public String getInterface() {
        return _Interface;
    }

    public void setInterface(String anInterface) {
        this._Interface = anInterface;
    }

    public int getMaxFlash() {
        return _MaxFlash;
    }

    public void setMaxFlash(int maxFlash) {
        this._MaxFlash = maxFlash;
    }

    public int getMaxHeight() {
        return _MaxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this._MaxHeight = maxHeight;
    }

    public int getMcuMemMax() {
        return _McuMemMax;
    }

    public void setMcuMemMax(int mcuMemMax) {
        this._McuMemMax = mcuMemMax;
    }

    public boolean getMemCheck() {
        return _MemCheck;
    }

    public void setMemCheck(boolean memCheck) {
        this._MemCheck = memCheck;
    }

    public boolean getNet() {
        return _Net;
    }

    public void setNet(boolean net) {
        this._Net = net;
    }

    public boolean getOneToNHeigth() {
        return _OneToNHeigth;
    }

    /**
     * Unlike the other flag setters, this one takes a boxed Boolean. Passing null throws
     * NullPointerException when it is unboxed into the primitive field.
     */
    public void setOneToNHeigth(Boolean oneToNHeigth) {
        this._OneToNHeigth = oneToNHeigth;
    }

    public int getOrderNo() {
        return _OrderNo;
    }

    /**
     * The order number is stored as given; nothing here keeps it unique or in sequence.
     */
    public void setOrderNo(int orderNo) {
        this._OrderNo = orderNo;
    }

    public boolean getRemLastCount() {
        return _RemLastCount;
    }

    public void setRemLastCount(boolean remLastCount) {
        this._RemLastCount = remLastCount;
    }

    public String getSerial() {
        return _Serial;
    }

    public void setSerial(String serial) {
        this._Serial = serial;
    }

    public String getSingleGray() {
        return _SingleGray;
    }

    public void setSingleGray(String singleGray) {
        this._SingleGray = singleGray;
    }

    public byte getT08() {
        return _T08;
    }

    public void setT08(byte t08) {
        this._T08 = t08;
    }

    public byte getT12() {
        return _T12;
    }

    public void setT12(byte t12) {
        this._T12 = t12;
    }

    public byte getT75() {
        return _T75;
    }

    public void setT75(byte t75) {
        this._T75 = t75;
    }

    public boolean getTempHumidity() {
        return _TempHumidity;
    }

    public void setTempHumidity(boolean tempHumidity) {
        this._TempHumidity = tempHumidity;
    }

    public String getThreeGray() {
        return _ThreeGray;
    }

    public void setThreeGray(String threeGray) {
        this._ThreeGray = threeGray;
    }

    public int getTotalDot() {
        return _TotalDot;
    }

    public void setTotalDot(int totalDot) {
        this._TotalDot = totalDot;
    }

    public int getVersion() {
        return _Version;
    }

    public void setVersion(int version) {
        this._Version = version;
    }

    public int getWidth() {
        return _Width;
    }

    public void setWidth(int width) {
        this._Width = width;
    }

    public boolean getWifi() {
        return _Wifi;
    }

    public void setWifi(boolean wifi) {
        this._Wifi = wifi;
    }
}
