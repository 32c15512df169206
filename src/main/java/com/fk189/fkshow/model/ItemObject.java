package com.fk189.fkshow.model;

/**
 * 条目类
 */
public class ItemObject {

	// 变量定义区
	private String _Name;		//项目名称
	private String _Value;		//项目值
	
	/**
	 * 构造函数
	 */
	public ItemObject(){
		
		_Name = "";
		_Value = "";
	}
	
	/**
	 * 获取项目名称
	 * @return
	 */
	public String getName() {
		
		return _Name;
	}
	
	/**
	 * 获取项目值
	 * @return
	 */
	public String getValue() {
		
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
	public void setValue(String value)
	{
		_Value = value;
	}
}
