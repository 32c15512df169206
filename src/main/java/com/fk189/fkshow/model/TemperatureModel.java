/*
 * Extends SensorModel with one byte temperature type, defaulting to 0, read and written through a
 * plain getter and setter.
 */
package com.fk189.fkshow.model;

/**
 *
 * 温度传感器业务模型。
 */
public class TemperatureModel extends SensorModel {

    private byte _TemperatureType = 0x00;               // 温度类型。

    public byte getTemperatureType() {
        return _TemperatureType;
    }

    public void setTemperatureType(byte value) {
        this._TemperatureType = value;
    }
}
