/*
 * Holds the settings of one module: ID and name, unit width and height, scan type, IC type ID and
 * a group of signal options such as polarities, data flow, row order and decode type. The
 * constructor gives every field but _ICTypeID a default, describing a 32 by 16 unit named "User
 * Module". Access goes through get/set pairs that store values without range or consistency
 * checks, and no field is computed from another.
 */
package com.fk189.fkshow.model;

/**
 * 模组类
 */
public class ModuleModel extends ModelBase{
    private String _ModuleID; //模组号
    private byte _ColorType;	//模组的颜色类型
    private boolean _UnitType;	//箱体模式
    private int _OrderNo;		//模组序号
    private String _ModuleName; //模组名字
    private int _UnitWidth;		//箱体宽度（模块宽度）
    private int _UnitHeight;	//箱体高度（模块高度）
    /**
     * _ScanTypeValue is a long, the widest number here, and its setter takes a long too, so values
     * beyond the int range are kept whole.
     */
    private long _ScanTypeValue;  //扫描方式
    /**
     * Byte options are signed in Java, so _LockPort, _LineClearShadow, _ChangeRG, _ScanDot,
     * _RowOrder and _DecodeType hold -128 to 127; setScanDot((byte) 200) stores -56.
     */
    private byte _LockPort;    //点锁屏
    private boolean _DataPolarity;     //数据极性
    private boolean _OEPolarity;      //使能极性
    private byte _LineClearShadow;    //换行消隐
    private byte _ChangeRG;       //换绿红
    private boolean _DataFlow;        //数据流向
    private byte _ScanDot;        //扫描点
    /**
     * Polarity types are mixed: _DataPolarity, _OEPolarity and _LinePolarity are booleans, but
     * _CKPolarity is a byte, so it can hold more than two states and code reading it cannot assume
     * only 0 or 1.
     */
    private byte _CKPolarity;     //时钟极性
    private boolean _LinePolarity;    //换行极性
    private byte _RowOrder;   //行顺序
    private boolean _HighLow;     //高低位
    private int _OrderBy;     //排序，默认为0
    /**
     * The constructor never assigns _ICTypeID, so it starts at the Java default 0, the same value
     * ICTypeModel gives its own _ICTypeID.
     */
    private int _ICTypeID;        //IC类型ID
    private byte _DecodeType;     //模块的解码方式，默认为0
    
    public ModuleModel() {
        // The ID default is the string "1", not a number, so code comparing IDs needs equals
        // rather than ==.
        _ModuleID = "1";
        _ColorType = 1;
        _UnitType = true;
        // _OrderNo starts at 100 and _OrderBy at 0; they are separate fields, and setting one
        // leaves the other unchanged.
        _OrderNo = 100;
        _ModuleName = "User Module";
        _UnitWidth = 32;
        _UnitHeight = 16;
        _ScanTypeValue = 0;
        _LockPort = 0;
        _DataPolarity = false;
        // _OEPolarity and _DataFlow start true while the other boolean options start false, so a
        // new module does not have every option off.
        _OEPolarity = true;
        _LineClearShadow = 0;
        _ChangeRG = 0;
        _DataFlow = true;
        _ScanDot = 0;
        _CKPolarity = 0;
        _LinePolarity = false;
        _RowOrder = 0;
        _HighLow = false;
        _OrderBy = 0;
        _DecodeType = 0;
        
    }
    
    /**
     * 获取时钟极性
     * @return
     */
    public byte getCKPolarity() {
    	
        return _CKPolarity;
    }

    public byte getChangeRG() {

        return _ChangeRG;
    }
    
    public byte getColorType() {
    	
    	return _ColorType;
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

    public boolean getHighLow() {

        return _HighLow;
    }
    
    public int getICTypeID() {
    	
    	return _ICTypeID;
    }

    public byte getLineClearShadow()
    {
    	return _LineClearShadow;
    }

    public boolean getLinePolarity() {

        return _LinePolarity;
    }

    public byte getLockPort() {

        return _LockPort;
    }

    /**
     * 获取ID
     * @return
     */
    public String getModuleID() {
    	
    	return _ModuleID;
    }
    
    /**
     * 获取模组名字
     * @return
     */
    public String getModuleName() {
    	
    	return _ModuleName;
    }

    public boolean getOEPolarity() {

        return _OEPolarity;
    }

    /**
     * 升序降序
     * @return
     */
    public int getOrderBy() {
    	
    	return _OrderBy;
    }
    
    /**
     * 序号
     * @return
     */
    public int getOrderNo() {
    	
    	return _OrderNo;
    }

    public byte getRowOrder() {

        return _RowOrder;
    }

    public byte getScanDot() {

        return _ScanDot;
    }
    /**
     * 扫描方式
     * @return
     */
    public long getScanTypeValue() {
    	
    	return _ScanTypeValue;
    }

    /**
     * 箱体高度
     * @return
     */
    public int getUnitHeight() {
    	
    	return _UnitHeight;
    }

    public boolean getUnitType() {

        return _UnitType;
    }

    /**
     * 箱体宽度
     * @return
     */
    public int getUnitWidth() {
    	
    	return _UnitWidth;
    }

    public void setCKPolarity(byte cKPolarity) {
        _CKPolarity = cKPolarity;
    }

    public void setChangeRG(byte changeRG) {
        _ChangeRG = changeRG;
    }

    public void setColorType(byte colorType) {
        _ColorType = colorType;
    }

    public void setDataFlow(boolean dataFlow) {
        _DataFlow = dataFlow;
    }

    public void setDataPolarity(boolean dataPolarity) {
        _DataPolarity = dataPolarity;
    }

    public void setDecodeType(byte decodeType) {
        _DecodeType = decodeType;
    }

    public void setHighLow(boolean highLow) {
        _HighLow = highLow;
    }

    public void setICTypeID(int iCTypeID) {
        _ICTypeID = iCTypeID;
    }

    public void setLineClearShadow(byte lineClearShadow) {
        _LineClearShadow = lineClearShadow;
    }

    public void setLinePolarity(boolean linePolarity) {
        _LinePolarity = linePolarity;
    }

    public void setLockPort(byte lockPort) {
        _LockPort = lockPort;
    }

    /**
     * 设置模组ID
     * @param moduleID
     */
    public void setModuleID(String moduleID) {
    	
    	_ModuleID = moduleID;
    }

    /**
     * 设置模组名字
     * @param moduleName
     */
    public void setModuleName(String moduleName) {
    	
    	_ModuleName = moduleName;
    }

    public void setOEPolarity(boolean oEPolarity) {
        _OEPolarity = oEPolarity;
    }

    /**
     * 排序
     * @param orderBy
     */
    public void setOrderBy(int orderBy) {
    	
    	_OrderBy = orderBy;
    }

    /**
     * 序号
     * @param orderNo
     */
    public void setOrderNo(int orderNo) {
    	
    	_OrderNo = orderNo;
    }

    public void setRowOrder(byte rowOrder) {
        _RowOrder = rowOrder;
    }

    public void setScanDot(byte scanDot) {
        _ScanDot = scanDot;
    }

    /**
     * 扫描方式
     * @param scanTypeValue
     */
    public void setScanTypeValue(long scanTypeValue) {
    	
    	// Accepts any long; nothing here checks the scan type against _UnitHeight or _ScanDot.
    	_ScanTypeValue = scanTypeValue;
    }

    /**
     * 箱体高度
     * @param unitHeight
     */
    public void setUnitHeight(int unitHeight) {
    	
    	_UnitHeight = unitHeight;
    }

    public void setUnitType(boolean unitType) {
        _UnitType = unitType;
    }

    /**
     * 箱体宽度
     * @param unitWidth
     */
    public void setUnitWidth(int unitWidth) {
    	
    	// Width and height are stored as given, so zero or negative sizes are kept.
    	_UnitWidth = unitWidth;
    }
    
}
