/*
 * Describes one IC type: an int ID, a name, a sort number, an order value and a default parameter
 * kept as a raw string. The constructor sets every field, strings to "" and numbers to 0, so
 * nothing starts null; setters store values unchecked.
 */
package com.fk189.fkshow.model;

public class ICTypeModel extends ModelBase {
	private int _ICTypeID;
	private String _ICTypeName;
	private int _OrderNo;
	private int _OrderBy;
	private String _DefaultParam;

	public ICTypeModel() {
		_ICTypeID = 0;

		_ICTypeName = "";

		_OrderNo = 0;
		_OrderBy = 0;
		_DefaultParam = "";

	}

	public String getDefaultParam() {
		return _DefaultParam;
	}

	public int getICTypeID() {
		return _ICTypeID;
	}

	public String getICTypeName() {
		return _ICTypeName;
	}

	public int getOrderBy() {
		return _OrderBy;
	}

	public int getOrderNo() {
		return _OrderNo;
	}

	public void setDefaultParam(String defaultParam) {
		_DefaultParam = defaultParam;
	}

	public void setICTypeID(int icTypeID) {
		_ICTypeID = icTypeID;
	}

	public void setICTypeName(String icTypeName) {
		_ICTypeName = icTypeName;
	}

	public void setOrderBy(int orderBy) {
		_OrderBy = orderBy;
	}

	public void setOrderNo(int orderNo) {
		_OrderNo = orderNo;
	}

}
