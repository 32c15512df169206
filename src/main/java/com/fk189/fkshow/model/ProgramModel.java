/*
 * Extends PartitionModel with playback rules for a program: how it plays (mode, count and
 * duration), an optional date range, an optional daily time window and an optional weekday mask.
 * Each optional group has a boolean flag stored next to its values, and the values are kept
 * whatever the flag says. Every method stores or returns a field unchanged, with no check that
 * start dates or times come before end ones.
 */
package com.fk189.fkshow.model;

/**
 *
 * 节目业务模型。
 */
public class ProgramModel extends PartitionModel {

    private boolean _PlayMode = true;                  // 播放模式。
    private int _PlayFreq = 1;                         // 播放次数。
    private int _PlayTime = 180;                       // 播放时长。

    private boolean _PlayDateFlag = false;             // 是否选择播放日期。
    /**
     * Dates are strings that start empty, and no format is enforced here.
     */
    private String _StartDate = "";                    // 播放起始日期。
    private String _EndDate = "";                      // 播放终止日期。
    /**
     * Times are stored as ints in HHMMSS form, so 120000 is 12:00:00 and 235959 is 23:59:59.
     * Leading zeros disappear, so 08:30:00 is stored as 83000.
     */
    private int _StartTime = 120000;                   // 播放起始时间。格式：HHMMSS。
    private int _EndTime = 235959;                     // 播放终止时间。格式：HHMMSS。
    private boolean _PlayTimeFlag = false;             // 是否播放指定时间段。

    private boolean _WeekFlag = false;                 // 是否选择每周播放设置。
    /**
     * The default 127 is binary 1111111, which sets the seven lowest bits. Because the field is a
     * signed byte, setting the eighth bit makes the stored value negative.
     */
    private byte _WeekValue = 127;                     // 播放星期值，每位表示一天。

    public String getEndDate() {
        return _EndDate;
    }

    public int getEndTime() {
        return _EndTime;
    }

    public boolean getPlayDateFlag() {
        return _PlayDateFlag;
    }

    public int getPlayFreq() {
        return _PlayFreq;
    }

    public boolean getPlayMode() {
        return _PlayMode;
    }

    public int getPlayTime() {
        return _PlayTime;
    }

    public boolean getPlayTimeFlag() {
        return _PlayTimeFlag;
    }

    public String getStartDate() {
        return _StartDate;
    }

    public int getStartTime() {
        return _StartTime;
    }

    public boolean getWeekFlag() {
        return _WeekFlag;
    }

    public byte getWeekValue() {
        return _WeekValue;
    }

    public void setEndDate(String value) {
        this._EndDate = value;
    }

    public void setEndTime(int value) {
        this._EndTime = value;
    }

    public void setPlayDateFlag(boolean value) {
        this._PlayDateFlag = value;
    }

    public void setPlayFreq(int value) {
        this._PlayFreq = value;
    }

    public void setPlayMode(boolean value) {
        this._PlayMode = value;
    }

    public void setPlayTime(int value) {
        this._PlayTime = value;
    }

    public void setPlayTimeFlag(boolean value) {
        this._PlayTimeFlag = value;
    }

    public void setStartDate(String value) {
        this._StartDate = value;
    }

    public void setStartTime(int value) {
        this._StartTime = value;
    }

    public void setWeekFlag(boolean value) {
        this._WeekFlag = value;
    }

    public void setWeekValue(byte value) {
        this._WeekValue = value;
    }
}
