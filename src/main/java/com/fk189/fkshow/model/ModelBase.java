/*
 * Base for the models here, adding create and modify dates kept as strings; both start null, not
 * "", and setters store any text without parsing it.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;

public class ModelBase implements Serializable {
	
	private String _ModifyDate;
	private String _CreateDate;

	public ModelBase() {
		_ModifyDate = null;
		_CreateDate = null;
	}

	public String getCreateDate() {
		return _CreateDate;
	}

	public String getModifyDate() {
		return _ModifyDate;
	}

	public void setCreateDate(String createDate) {
		_CreateDate = createDate;
	}

	public void setModifyDate(String modifyDate) {
		_ModifyDate = modifyDate;
	}

}
