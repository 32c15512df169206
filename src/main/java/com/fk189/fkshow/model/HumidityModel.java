/*
 * Adds one byte humidity type, default 0, to the sensor model; the setter stores any byte.
 */
package com.fk189.fkshow.model;

/**
 * 湿度
 */
public class HumidityModel extends SensorModel {
	public HumidityModel(){
		_HumidityType =0;
	}
	
	/**
	 * 湿度类型
	 */
	private byte _HumidityType;

	public byte getHumidityType() {
		return _HumidityType;
	}

	public void setHumidityType(byte humidityType) {
		_HumidityType = humidityType;
	}

}
