package listener;

import app.sheet.Cell2;

/**
 * Told by the table view when a cell is tapped (selected) or asked to be edited (double tap).
 */
public interface CellListener {
    boolean onSelected(Cell2 cell);

    boolean onEditRequested(Cell2 cell);
}
