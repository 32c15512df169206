/*
 * Serializable scan settings held in public fields. The constructor sets a 32 by 16 size, ScanType
 * 2, Decode 0 and all four check flags false.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;

public class UISmartScanModel implements Serializable {
    public int Width;
    public int Height;

    public int ScanType;

    public int Way;
    public int Line;
    public int Point;

    public int Decode;
    public int Way1;
    public int Point1;

    public boolean isWayChecked;
    public boolean isSpecialChecked;
    public boolean isM10Checked;
    public boolean isBitOrderChecked;

    public UISmartScanModel() {
        Width = 32;
        Height = 16;

        ScanType = 2;

        //-1 不存在 0:、左上至右下 1:右下至左上 2:左下至右上 3:右上至左下
        Way = -1;
        Line = -1;
        Point = -1;

        Decode = 0;
        Way1 = -1;
        Point1 = -1;

        isWayChecked = false;
        isSpecialChecked = false;
        isM10Checked = false;
        isBitOrderChecked = false;
    }
}
