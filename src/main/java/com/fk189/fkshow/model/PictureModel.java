/*
 * Extends EffectModel with image settings: rotation, flip, per-channel color filter values and
 * scaling. Each setting is a field with a matching get and set method and no checks. The defaults
 * are rotate 0, flip 2, scale 1, and 0 for each of the three filters.
 */
package com.fk189.fkshow.model;

/**
 *
 * 图片业务模型。
 */
public class PictureModel extends EffectModel {

    private byte _RotateType = 0x00;                  // 图片旋转类型。
    private byte _FlipType = 0x02;                    // 图片翻转类型。
    /**
     * The three color filter values are int while the rotate, flip and scale codes are byte. No
     * range is enforced on the filters, and each setter changes only its own channel.
     */
    private int _RedColorFilterValue = 0x00;          // 图片红色滤色值。
    private int _GreenColorFilterValue = 0x00;        // 图片绿色滤色值。
    private int _BlueColorFilterValue = 0x00;         // 图片蓝色滤色值。
    private byte _ScaleType = 0x01;                   // 图片缩放类型。

    public int getBlueColorFilterValue() {
        return _BlueColorFilterValue;
    }

    public byte getFlipType() {
        return _FlipType;
    }

    public int getGreenColorFilterValue() {
        return _GreenColorFilterValue;
    }

    public int getRedColorFilterValue() {
        return _RedColorFilterValue;
    }

    public byte getRotateType() {
        return _RotateType;
    }

    public byte getScaleType() {
        return _ScaleType;
    }

    public void setBlueColorFilterValue(int value) {
        this._BlueColorFilterValue = value;
    }

    public void setFlipType(byte value) {
        this._FlipType = value;
    }

    public void setGreenColorFilterValue(int value) {
        this._GreenColorFilterValue = value;
    }

    public void setRedColorFilterValue(int value) {
        this._RedColorFilterValue = value;
    }

    public void setRotateType(byte value) {
        this._RotateType = value;
    }

    public void setScaleType(byte value) {
        this._ScaleType = value;
    }
}
