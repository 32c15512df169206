/*
 * Holds the whole state of one numbered setup step as public, mutable, Serializable fields. The
 * constructor sets numeric defaults and creates every list and the map empty, so these are never
 * null on a fresh object. tableData is set to null, and IcTypeModel keeps Java's default null
 * until a caller assigns it.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import table.SmartTableCell;

public class UISmartStepModel implements Serializable{
    public int Step;
    //0单色；1双色混合； 2 双色分开
    public int DisplayType;

    public int ModuleWidth;
    public int ModuleHeight;

    //行解码 0 2 4 8 16
    public int RowDecode;
    //空行
    public int NullDoc;
    //扫描类型
    public int ICType;
    //模组级联方式
    public int ModuleCascadeDirection;

    public byte DataPolarity;

    public boolean CbxStatus2;
    public int SelectRadioButton2;

    public byte OEPolarity;

    public boolean CbxStatus3;
    public int SelectRadioButton3;
    //1、R/Y 2、 Y/R 3 毫米波
    public int ChangeRG;

    public boolean CbxStatus4;
    public int SelectRadioButton4;

    // 颜色选择
    public int SelectValue1;
    public int SelectValue2;
    public int SelectValue3;
    public int SelectValue4;

    public int ControlRow;

    //断点
    public int BreakRow;
    public int SelectBreakRow;

    /**
     * This is a raw ArrayList, as are the other lists below, so element types are not checked.
     * Readers must cast each element, and a wrong type fails only at the cast.
     */
    public ArrayList CellArrayList;
    public boolean COMStatus;

    //扫描行数、点数、总刷新带、
    public int mScanRow;
    public int mPointCount;
    public int mTotalCount;

    //亮点
    public int  mAllLightClickCount;
    //记录点击亮点
    public ArrayList mBreakRowRecodeList;
    //记录点击亮点
    public ArrayList mAllLightRowRecodeList;
    //记录每行断点次数
    public Map<Integer, Integer> mBreakRowRecodeCount;

    //空点开关列表
    public ArrayList EmptyDotArrayList;

    /**
     * Not assigned in the constructor, so it is null until a caller sets it.
     */
    public ICTypeModel IcTypeModel;

    /**
     * Explicitly null after construction; check it for null before indexing.
     */
    public SmartTableCell[][] tableData;

    public UISmartStepModel(){
        Step = 1;
        //0单色；1双色混合； 2 双色分开
        DisplayType = 0;

        ModuleWidth = 32;
        ModuleHeight  = 16;

        //行解码 0 2 4 8 16
        RowDecode = 0;
        //空行
        NullDoc = 0;
        //扫描类型
        ICType = 0;
        //模组级联方式
        ModuleCascadeDirection = 0;

        DataPolarity = 1;

        CbxStatus2 = false;
        SelectRadioButton2 = 0;

        OEPolarity = 0;

        CbxStatus3 = false;
        SelectRadioButton3 = 0;
        ChangeRG = 0;

        CbxStatus4 = false;
        SelectRadioButton4 = 0;

        // 颜色选择
        SelectValue1 = 0;
        // The four colour selections start as distinct values 0, 1, 2 and 3, one per slot.
        SelectValue2 = 1;
        SelectValue3 = 2;
        SelectValue4 = 3;

        ControlRow = 8;

        //断点
        BreakRow = 1;
        SelectBreakRow = 1;

       CellArrayList = new ArrayList();
       COMStatus = false;

       tableData = null;

        //扫描行数、点数、总刷新带、
       mScanRow = 1;
       mPointCount = 0;
       mTotalCount  = 0;

       mAllLightClickCount = 0;
       mBreakRowRecodeList = new ArrayList();
       mAllLightRowRecodeList = new ArrayList();
       mBreakRowRecodeCount = new HashMap<Integer, Integer>();

        EmptyDotArrayList = new ArrayList();
    }
}
