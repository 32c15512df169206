/*
 * Tests the SheetModelImpl form of SheetData. Inserting a row and a column at index 0 shifts a
 * cell's text, its row height and a merge by one each way. Deleting a row and then a column
 * shrinks the merge until, as a single cell, it is no longer counted. A second test checks that an
 * edited copy of a shared cell format, added to the format table, gets a new key while the other
 * cell keeps the old format.
 */
package app.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import app.format.CellFormat;
import app.grid.SheetModelImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SheetDataTest {
    @Test
    public void insertAndDeleteMoveCellsSizesAndMerges() {
        // The last two arguments are rows and columns: three of each before the inserts.
        SheetData sheet = new SheetModelImpl(null, 5, 3, 3);
        sheet.getCell(1, 1).getContent().setText("b2");
        sheet.setRowHeight(1, 33);
        sheet.addMergedRegion(new CellRange(1, 1, 2, 2));

        sheet.insertRow(0);
        sheet.insertColumn(0);
        assertEquals(4, sheet.getRowCount());
        assertEquals(4, sheet.getColumnCount());
        // Text and row height set at index 1 are now found at index 2.
        assertEquals("b2", sheet.getCell(2, 2).getTextValue().toString());
        assertEquals(33, sheet.getRowHeight(2));
        // Looking up from the merge's far corner at (3,3) still returns the region whose first row
        // and column are 2.
        CellRange merged = sheet.findMergedRegion(3, 3, true);
        assertEquals(2, merged.getFirstRow());
        assertEquals(2, merged.getFirstColumn());
        assertEquals(merged, sheet.getCell(2, 2).getMergeRange());

        // deleting a row of a two-row merge leaves one row, still two columns wide
        sheet.deleteRows(3, 3);
        assertEquals(1, sheet.getMergedRegionCount());
        // then deleting a column leaves a single cell, which is no merge
        sheet.deleteColumns(3, 3);
        assertEquals(0, sheet.getMergedRegionCount());
        // After deleting row 3 only rows 0 to 2 remain, so the lookup finds no cell.
        assertNull(sheet.getCell(3, 0));
    }

    @Test
    public void editedCopyOfSharedFormatGetsItsOwnKey() {
        // One row, two columns, and the two cells start out sharing one format key.
        SheetData sheet = new SheetModelImpl(null, 5, 1, 2);
        Cell2 left = sheet.getCell(0, 0);
        Cell2 right = sheet.getCell(0, 1);
        assertEquals(left.getFormatKey(), right.getFormatKey());

        // Editing a copy leaves the shared format, which the right cell still uses, unchanged.
        CellFormat copy = left.getCellStyle().copy();
        copy.setBackColor(0xFF00FF00);
        left.setFormatKey(sheet.getFormatTable().add(copy));

        assertNotEquals(left.getFormatKey(), right.getFormatKey());
        assertEquals(0xFF00FF00, left.getCellStyle().getBackColor());
        // The right cell keeps the black background of the original format.
        assertEquals(0xFF000000, right.getCellStyle().getBackColor());
    }
}
