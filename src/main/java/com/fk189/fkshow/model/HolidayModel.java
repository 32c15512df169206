/*
 * Holds one holiday: ID, name, a byte type with byte month and day, flags for selected,
 * user-defined and editable, and a sort number and order value. Month and day are not
 * range-checked, so a month of 13 or a day of 0 is stored unchanged.
 */
package com.fk189.fkshow.model;

public class HolidayModel extends ModelBase {
	private String _ID; // 节假日ID
	private String _Name; // 节假日名字(中文)
	/**
	 * _Type is kept apart from _Month and _Day; nothing here changes how those two are read when
	 * the type changes.
	 */
	private byte _Type; // 节假日民历类型
	private byte _Month; // 节假日民历月份/公历月份
	private byte _Day; // 节假日天（公历/民历）
	private boolean _Selected; // 是否选中
	private boolean _IsUser; // 是否是用户节假日
	private int _OrderNo; // 序号
	/**
	 * _OrderBy is the one field the constructor does not assign, so it starts at the Java default
	 * 0, the same as _OrderNo's explicit 0.
	 */
	private int _OrderBy; // 升序降序
	private boolean _Editable; //是否可以编辑
	public HolidayModel() {
		_ID = "";
		_Name = "";
		_Type = 0;
		_Month = 0;
		_Day = 0;
		_Selected = false;
		_IsUser = false;
		_OrderNo = 0;
		_Editable = false;
	}
	public boolean getEditable() {
		return _Editable;
	}
	/**
	 * 日
	 * @return
	 */
	public byte getDay() {
		return _Day;
	}
	/**
	 * ID
	 * @return
	 */
	public String getID() {
		return _ID;
	}

	/**
	 * 是否是用户自定义
	 * @return
	 */
	public boolean getIsUser() {
		return _IsUser;
	}

	/**
	 * 月
	 * @return
	 */
	public byte getMonth() {
		return _Month;
	}

	/**
	 * 名字
	 * @return
	 */
	public String getName() {
		return _Name;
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

	/**
	 * 是否选中
	 * @return
	 */
	public boolean getSelected() {
		return _Selected;
	}

	public byte getType() {
		return _Type;
	}

	public void setDay(byte day) {
		_Day = day;
	}
	public void setEditable(boolean editable) {
		_Editable = editable;
	}
	public void setID(String id) {
		_ID = id;
	}
	public void setIsUser(boolean isUser) {
		_IsUser = isUser;
	}
	public void setMonth(byte month) {
		_Month = month;
	}
	public void setName(String name) {
		_Name = name;
	}
	public void setOrderBy(int orderBy) {
		_OrderBy = orderBy;
	}
	public void setOrderNo(int orderNo) {
		_OrderNo = orderNo;
	}
	public void setSelected(boolean selected) {
		_Selected = selected;
	}
	public void setType(byte type) {
		_Type = type;
	}

}
