/*
 * Pairs a list of cell styles with a list of cells. Both start null, and the getters return the
 * same list objects that were set, so changes made through them show up in this model.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;
import java.util.List;

public class TableFileModel implements Serializable {
    private List<CellStyleModel> styleList = null;
    private List<CellModel> cellList = null;

    public List<CellModel> getCellList() {
        return cellList;
    }

    public List<CellStyleModel> getStyleList() {
        return styleList;
    }

    public void setCellList(List<CellModel> cellList) {
        this.cellList = cellList;
    }

    public void setStyleList(List<CellStyleModel> styleList) {
        this.styleList = styleList;
    }
}
