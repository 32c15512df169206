package com.fk189.fkshow.model;

import java.io.Serializable;

import app.sheet.CellRange;

/**
 * Holds one serializable sheet cell: its text, the ID of its style record and an optional merged
 * range, which stays null until set. Serializing a cell that has a range also needs CellRange to
 * be serializable.
 */
public class CellModel implements Serializable {
    private String text = "";
    private String styleID = "";
    private CellRange mergedRange = null;

    public CellRange getMergedRange() {
        return mergedRange;
    }

    public void setMergedRange(CellRange mergedRange) {
        this.mergedRange = mergedRange;
    }

    public String getStyleID() {
        return styleID;
    }

    public void setStyleID(String styleID) {
        this.styleID = styleID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
