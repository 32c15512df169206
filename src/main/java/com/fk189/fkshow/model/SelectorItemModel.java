/*
 * Holds one selectable item with a display name, an int value, a second int value and a selected
 * flag, and every method reads or writes exactly one field. It implements Serializable, so Java
 * serialization writes all four fields.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;

public class SelectorItemModel implements Serializable {

    private String _Name = "";              // 名称。
    private int _Value = 0;                 // 值。
    private int _SubValue = 0;              // 次值。
    private boolean _Selected = false;      // 是否选择。

    public String getName() {
        return _Name;
    }

    public boolean getSelected() {
        return _Selected;
    }

    public int getSubValue() {
        return _SubValue;
    }

    public int getValue() {
        return _Value;
    }

    public void setName(String value) {
        this._Name = value;
    }

    public void setSelected(boolean value) {
        this._Selected = value;
    }

    public void setSubValue(int value) {
        this._SubValue = value;
    }

    public void setValue(int value) {
        this._Value = value;
    }
}
