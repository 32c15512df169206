/*
 * Holds a name and int value pair that is serializable by itself rather than through ModelBase, so
 * it has no create or modify date. The name starts as "" and the value as 0, and setters store
 * anything given.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;

/**
 * 条目类
 */
public class ItemModel implements Serializable {
    private String _Name;   //项目名称
    private int _Value;     //项目值
    
    public ItemModel()
    {
    	_Name = "";
    	_Value = 0;
    }
    
    /**
     * 获取项目名称
     * @return
     */
    public String getName()
    {
    	return _Name;
    }
    
    /**
     * 获取项目值
     * @return
     */
    public int getValue()
    {
    	return _Value;
    }
    
    
    /**
     * 设置项目名称
     * @param name
     */
    public void setName(String name)
    {
    	_Name = name;
    }
    
    
    /**
     * 设置项目值
     * @param value
     */
    public void setValue(int value)
    {
    	_Value = value;
    }
    
}
