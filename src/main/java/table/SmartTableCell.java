package table;

import java.io.Serializable;

/**
 * One cell of the smart-scan grid (SmartTable, UISmartStepModel.tableData): its label, the order
 * number of the pick (0 = none), whether the LED is lit and whether the cell is tapped.
 */
public class SmartTableCell implements Serializable {
    public String text = "";
    public int mark = 0;
    public boolean highlighted = false;
    public boolean selected = false;
}
