/*
 * Holds animation settings on top of PartitionModel: an image count, rotate, flip and scale type
 * codes, red, green and blue color filter values and a frame value. Each sits in a private field
 * with a plain getter and setter.
 */
package com.fk189.fkshow.model;

public class AnimationModel extends PartitionModel {
    /**
     * Starts at one image. Setters store any value they are given without range checks.
     */
    private int     _ImageNum = 1;
    private byte     _RotateType = 0;
    /**
     * The type codes have different defaults: flip starts at 2, rotate at 0 and scale at 1.
     */
    private byte     _FlipType = 2;

    /**
     * The three color filter values start at 0 and are not clamped to any range.
     */
    private int _RedColorFilterValue = 0;
    private int _GreenColorFilterValue = 0;
    private int _BlueColorFilterValue = 0;

    private int _FrameValue = 10;

    private byte  _ScaleType = 1;

    public int getBlueColorFilterValue() {
        return _BlueColorFilterValue;
    }

    public void setBlueColorFilterValue(int blueColorFilterValue) {
        this._BlueColorFilterValue = blueColorFilterValue;
    }

    public byte getFlipType() {
        return _FlipType;
    }

    public void setFlipType(byte flipType) {
        this._FlipType = flipType;
    }

    public int getFrameValue() {
        return _FrameValue;
    }

    public void setFrameValue(int frameValue) {
        this._FrameValue = frameValue;
    }

    public int getGreenColorFilterValue() {
        return _GreenColorFilterValue;
    }

    public void setGreenColorFilterValue(int greenColorFilterValue) {
        this._GreenColorFilterValue = greenColorFilterValue;
    }

    public int getImageNum() {
        return _ImageNum;
    }

    public void setImageNum(int imageNum) {
        this._ImageNum = imageNum;
    }

    public int getRedColorFilterValue() {
        return _RedColorFilterValue;
    }

    public void setRedColorFilterValue(int redColorFilterValue) {
        this._RedColorFilterValue = redColorFilterValue;
    }

    public byte getRotateType() {
        return _RotateType;
    }

    public void setRotateType(byte rotateType) {
        this._RotateType = rotateType;
    }

    public byte getScaleType() {
        return _ScaleType;
    }

    public void setScaleType(byte scaleType) {
        this._ScaleType = scaleType;
    }
}
