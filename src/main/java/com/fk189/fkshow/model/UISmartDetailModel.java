/*
 * Serializable record of public fields. The constructor sets a size of 32 by 16, UiHeight 32 and
 * ScanNum 16, sets Param1 and the Dummy fields to zero, and leaves Phone, Name and ScanData empty.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;

public class UISmartDetailModel implements Serializable {
    public String Phone;
    public String Name;

    public int Width;
    public int Height;
    public int UiHeight;
    public int ScanNum;

    // 显示方式、采购、扫描、3D模组、译码、上下行、奇偶行、单双色、双色模式、电平
    public int Param1;
    // 小板X，小板Y
    public int Dummy1;
    // 芯片列数，芯片行数
    public int Dummy2;
    // 芯片数
    public int Dummy3;
    // 数据扫描
    public String ScanData;

    public UISmartDetailModel() {
        Phone = "";
        Name = "";

        Width = 32;
        Height = 16;
        UiHeight = 32;
        ScanNum = 16;

        Param1 = 0;
        Dummy1 = 0;
        Dummy2 = 0;
        Dummy3 = 0;

        ScanData = "";
    }
}
