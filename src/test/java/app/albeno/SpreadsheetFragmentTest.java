/*
 * Checks the spreadsheet editor fragment against the bundled database: setUp clears the cached
 * static database objects, copies the database asset and adds a display with one program. Most
 * tests open the editor over a new table partition in a plain activity, while the first reaches it
 * through the program editor. Imports and exports are triggered by calling onActivityResult
 * directly with file URIs, using 10000 for import and 10001 for export, and since the work
 * finishes asynchronously, waitFor polls the main looper until a condition holds. An import counts
 * as done when the table's listener becomes a different SheetData object, and an export when the
 * saved-table toast appears.
 */
package app.albeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.display.DisplayListManager;
import app.display.PartitionManager;
import app.display.ProgramManager;
import app.display.TableItem;
import app.sheet.CellRange;
import app.sheet.SheetData;
import app.util.FileUtils;

import com.fk189.fkshow.R;
import com.fk189.fkshow.view.activity.ProgramActivity;
import com.fk189.fkshow.view.user.FkTableView.view.TableView;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import androidx.fragment.app.FragmentManager;

/**
 * The table partition's editor: a workbook picked by the user is imported (the sheet chosen when
 * there are several), edited with the toolbar, exported or shared as .xlsx, and on leaving the
 * editor the table is kept and drawn into the partition's frames.
 */
@RunWith(RobolectricTestRunner.class)
public class SpreadsheetFragmentTest {

    /**
     * The application context, where files and the database live.
     */
    private Context context;
    /**
     * The partition manager of the program that setUp adds.
     */
    private PartitionManager program;
    /**
     * Set by openEditor, or read from the running editor in the program-editor test.
     */
    private TableItem table;
    private SpreadsheetFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Clears three static fields by reflection so each test opens the database again for its
        // own application.
        for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"},
                {"app.db.DatabaseManager", "helper"}, {"app.db.DatabaseManager", "database"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // The database asset is copied into place before any manager opens it.
        FileUtils.copyAssetFile(context.getAssets(), "fkshow.db", "db", context.getDatabasePath("fkshow.db").getParent());
        DisplayListManager displays = new DisplayListManager(context);
        displays.reload(false);
        displays.addDisplay("100", "Display");
        // The newly added display is the last in the list.
        ProgramManager display = (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
        display.addProgram("200", "Program");
        // The new display's first and only program.
        program = (PartitionManager) display.getPrograms().get(0);
    }

    /** The editor alone, over a new table partition, in a plain activity. */
    private void openEditor() {
        table = (TableItem) program.createPartition((byte) 8);
        // The SheetData from buildTable becomes the listener the editor edits; the tests detect a
        // finished import by this reference changing.
        table.setListener(table.buildTable(5));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new SpreadsheetFragment();
        fragment.setSheetHost(table);
        fragment.show(new FragmentManager(activity.getFragmentManager()));
        // Idling lets the fragment create its view before the tests reach for fragment.getView().
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background task has handed its result over. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 200 polls 25 ms apart, about five seconds; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.call());
    }

    private View tap(int id) {
        View view = fragment.getView().findViewById(id);
        // Idling after the click runs the work the button posted before the caller asserts.
        view.performClick();
        idle();
        return view;
    }

    /** A finger's touch on the middle of a word laid over a toolbar button (its first match). */
    private void touch(String word) {
        // The touch is sent to the word's parent at the word's centre in parent coordinates: left
        // 10 and right 50 give x 30.
        ArrayList<View> found = new ArrayList<>();
        fragment.getView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        View text = found.get(0);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            ((View) text.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (text.getLeft() + text.getRight()) / 2f, (text.getTop() + text.getBottom()) / 2f, 0));
        idle();
    }

    private File xlsx(String name, String... sheets) throws Exception {
        XSSFWorkbook book = new XSSFWorkbook();
        for (String sheetName : sheets) {
            XSSFSheet sheet = book.createSheet(sheetName);
            // Every sheet gets A1 "<name> A1", B1, C1 and A2, with B1:C1 merged: two rows, three
            // columns and one merged region starting at column 1.
            sheet.createRow(0).createCell(0).setCellValue(sheetName + " A1");
            sheet.getRow(0).createCell(1).setCellValue("B1");
            sheet.getRow(0).createCell(2).setCellValue("C1");
            sheet.createRow(1).createCell(0).setCellValue("A2");
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 1, 2));
        }
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        book.write(out);
        out.close();
        return file;
    }

    /** Picks item position of the sheet chooser and confirms, as the user does. */
    private static void chooseSheet(int position, int expectedCount) {
        // The sheet chooser the import opened is the latest dialog.
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertNotNull(chooser);
        ListView list = chooser.findViewById(R.id.dlg_list);
        assertEquals(expectedCount, list.getCount());
        // The position doubles as the item id; the positive button then confirms the choice.
        list.performItemClick(list.getChildAt(position), position, position);
        chooser.findViewById(R.id.dlg_positive).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tablePartitionEditedInTheProgramEditorIsKeptAndDrawnIntoItsFrames() throws Exception {
        // The map extra carries what ProgramActivity reads to start: the program, the display name
        // and the card type.
        HashMap<String, Object> map = new HashMap<>();
        map.put("Program", program.getScreen().getProgram());
        map.put("DisplayName", "Display");
        map.put("CardType", 66);
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class,
                new Intent(context, ProgramActivity.class).putExtra("map", map)).setup().get();
        idle();
        // add menu, eighth item: the table partition; then its panel's edit button
        activity.findViewById(R.id.add_effect).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) ((android.view.ViewGroup) menu.getContentView()).getChildAt(0);
        // Position 7 is the menu's eighth item, clicked with no row view.
        items.performItemClick(null, 7, 7);
        idle();
        activity.findViewById(R.id.program_property_page_edit_button).performClick();
        // The editor appears asynchronously, so the fragments are polled until one is a
        // SpreadsheetFragment with a view.
        waitFor(() -> {
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                if (f instanceof SpreadsheetFragment)
                    fragment = (SpreadsheetFragment) f;
            }
            return fragment != null && fragment.getView() != null;
        });
        // The activity's private sheetHost field gives the TableItem behind the editor.
        Field host = SpreadsheetFragment.class.getDeclaredField("sheetHost");
        host.setAccessible(true);
        table = (TableItem) host.get(fragment);
        // Kept to tell when the import has replaced the sheet.
        final SheetData before = table.getListener();

        // an .xls with two sheets: the chooser asks, the second one is imported
        HSSFWorkbook book = new HSSFWorkbook();
        for (String name : new String[] {"One", "Two"}) {
            HSSFSheet sheet = book.createSheet(name);
            sheet.createRow(0).createCell(0).setCellValue(name + " A1");
            sheet.createRow(1).createCell(1).setCellValue(12.5);
            // A1:B1 merged in each sheet; a width of 2 * 256 is two characters in POI's
            // 1/256-character units.
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
            sheet.setColumnWidth(0, 2 * 256);
            sheet.setColumnWidth(1, 2 * 256);
        }
        // A2: a formula whose cached result is text with a dot
        HSSFCell formula = book.getSheet("Two").getRow(1).createCell(0);
        // The formula's cached string is set too, so the import finds text with a dot as its
        // result.
        formula.setCellFormula("\"v1.2\"");
        formula.setCellValue("v1.2");
        File xls = new File(context.getCacheDir(), "two.xls");
        FileOutputStream out = new FileOutputStream(xls);
        book.write(out);
        out.close();
        fragment.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xls)));
        idle();
        // The second of two sheets, "Two".
        chooseSheet(1, 2);
        waitFor(() -> table.getListener() != before);
        assertEquals("Two A1", table.getListener().getCell(0, 0).getTextValue().toString());
        // The numeric cell 12.5 comes in as the text "12.5".
        assertEquals("12.5", table.getListener().getCell(1, 1).getTextValue().toString());
        // Row 1, column 0 is A2, the formula cell.
        assertEquals("v1.2", table.getListener().getCell(1, 0).getTextValue().toString());

        tap(R.id.select_all_check_box); // select all
        tap(R.id.text_bold_icon); // bold
        tap(R.id.back_button); // back: the editor closes, the frames are drawn
        assertFalse(fragment.isVisible());
        // Back closes the editor; the frames are drawn asynchronously, so the redraw flag is
        // polled.
        waitFor(() -> table.needsRedraw());

        // kept: built again from the model and table.json
        SheetData kept = table.buildTable(5);
        // Building again reads the kept state: two rows, two columns and the merge survive.
        assertEquals(2, kept.getRowCount());
        assertTrue(kept.getCell(0, 1).isMerged());
        assertEquals(2, kept.getColumnCount());
        assertEquals("Two A1", kept.getCell(0, 0).getTextValue().toString());
        // Style 1 is the font style that bold leaves on the first cell.
        assertEquals(1, kept.getFontTable().get(kept.getCell(0, 0).getCellStyle().getFontKey()).getStyle());

        // the frame holds the red grid line and the merged first row's text across both columns
        Bitmap frame = BitmapFactory.decodeStream(new FileInputStream(table.getPartitionDir() + "/Bitmap/0.png"));
        // Frame 0 of the partition's bitmaps is written by the redraw.
        assertNotNull(frame);
        // Alpha is forced opaque so only the colour is compared.
        assertEquals(Color.RED, frame.getPixel(0, 0) | 0xFF000000);
        // The grid line after column A is taken to lie at its width plus 1: a width of 12 gives
        // line x 13, and the scan covers x 2 to 23.
        int columnA = kept.getColumnWidth(0) + 1;
        int[] lit = new int[2];
        for (int x = 2; x < Math.min(frame.getWidth(), 2 * columnA - 2); x++) {
            for (int y = 2; y < Math.min(frame.getHeight(), kept.getRowHeight(0)); y++) {
                // The grid line's own column is skipped; any non-black pixel counts as lit for the
                // side of the line it falls on.
                if (x != columnA && (frame.getPixel(x, y) & 0xFFFFFF) != 0)
                    lit[x < columnA ? 0 : 1]++;
            }
        }
        // More than five lit pixels on each side show the merged text spans both columns.
        assertTrue(lit[0] > 5 && lit[1] > 5);
    }

    @Test
    public void importAsksForTheSheetAndExportAndShareWriteTheEditedCells() throws Exception {
        openEditor();
        final SheetData before = table.getListener();
        // Two sheets, First and Second, so the chooser appears.
        fragment.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xlsx("in.xlsx", "First", "Second"))));
        idle();
        chooseSheet(1, 2);
        waitFor(() -> table.getListener() != before);

        SheetData sheet = table.getListener();
        assertEquals("Second A1", sheet.getCell(0, 0).getTextValue().toString());
        assertEquals(2, sheet.getRowCount());
        assertEquals(3, sheet.getColumnCount());
        // The one merge, B1:C1, is kept, so cell 0,2 is part of it.
        assertEquals(1, sheet.getMergedRegionCount());
        assertTrue(sheet.getCell(0, 2).isMerged());

        // select all, bold, then a row after the selection
        tap(R.id.select_all_check_box);
        tap(R.id.text_bold_icon);
        // A row inserted after the selection grows the sheet from 2 rows to 3.
        tap(R.id.insert_row_button);
        assertEquals(3, sheet.getRowCount());

        final File out = new File(context.getCacheDir(), "out.xlsx");
        // 10001 is the export request, writing to out.
        fragment.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // the export's toast comes once the workbook is written whole
        waitFor(() -> context.getString(R.string.msg_table_saved).equals(ShadowToast.getTextOfLatestToast()));

        // The written workbook is read back with POI.
        XSSFSheet exported = new XSSFWorkbook(new FileInputStream(out)).getSheetAt(0);
        assertEquals(3, exported.getPhysicalNumberOfRows());
        XSSFCell a1 = exported.getRow(0).getCell(0);
        assertEquals("Second A1", a1.getStringCellValue());
        assertTrue(a1.getCellStyle().getFont().getBold());
        // The inserted third row holds empty text.
        assertEquals("", exported.getRow(2).getCell(0).getStringCellValue());
        assertEquals(1, exported.getNumMergedRegions());
        // The merge still starts at column 1.
        assertEquals(1, exported.getMergedRegion(0).getFirstColumn());
        // A2 got bold only, so its font is not italic.
        assertFalse(exported.getRow(1).getCell(0).getCellStyle().getFont().getItalic());

        // share: a chooser for a content URI that other apps can read
        tap(R.id.share_button);
        final Activity activity = fragment.getActivity();
        // Sharing starts the chooser asynchronously, so the started-activities queue is polled.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The chooser wraps the ACTION_SEND intent in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The content URI is readable through the app's resolver and holds the edited workbook.
        InputStream in = context.getContentResolver().openInputStream(stream);
        assertEquals("Second A1", new XSSFWorkbook(in).getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
    }

    @Test
    public void importKeepsTheRowsAfterAGapRow() throws Exception {
        openEditor();
        final SheetData before = table.getListener();
        XSSFWorkbook book = new XSSFWorkbook();
        XSSFSheet gap = book.createSheet("Gap");
        gap.createRow(0).createCell(0).setCellValue("A1");
        // Row 1 is never created; the import still gives 3 rows and 2 columns, with B3 in its
        // place.
        gap.createRow(2).createCell(1).setCellValue("B3");
        File file = new File(context.getCacheDir(), "gap.xlsx");
        FileOutputStream out = new FileOutputStream(file);
        book.write(out);
        out.close();
        fragment.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> table.getListener() != before);

        SheetData sheet = table.getListener();
        assertEquals(3, sheet.getRowCount());
        assertEquals(2, sheet.getColumnCount());
        assertEquals("B3", sheet.getCell(2, 1).getTextValue().toString());
    }

    /** A long press on a cell and a drag into the next column select both cells. */
    @Test
    public void longPressAndDragSelectsARange() throws Exception {
        openEditor();
        TableView view = fragment.getView().findViewById(R.id.table_view);
        // Scans rightward to the first x in column 0 and downward to the first y in row 0, then on
        // to the first x in column 1.
        int x0 = 0, y = 0;
        while (view.columnAt(x0) != 0) x0++;
        while (view.rowAt(y) != 0) y++;
        int x1 = x0;
        while (view.columnAt(x1) != 1) x1++;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Holding for a second on the main looper lets the long-press timer fire before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Dragging into column 1 stretches the selection to columns 0 through 1.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1, y, 0));
        assertEquals(0, view.getSelection().getFirstColumn());
        assertEquals(1, view.getSelection().getLastColumn());
    }

    @Test
    public void toolbarEditsTextSizesMergesStylesAndBorders() throws Exception {
        openEditor();
        // a new 3 x 4 table through the size dialog
        tap(R.id.size_button);
        Dialog size = ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.dni_first_input)).setText("3");
        ((EditText) size.findViewById(R.id.dni_second_input)).setText("4");
        // The size dialog takes 3 in its first field and 4 in its second, giving 3 rows and 4
        // columns.
        size.findViewById(R.id.dialog_ok).performClick();
        // The table is rebuilt asynchronously; 4 columns show the new size is in place.
        waitFor(() -> table.getListener().getColumnCount() == 4);
        SheetData sheet = table.getListener();
        assertEquals(3, sheet.getRowCount());
        TableView view = fragment.getView().findViewById(R.id.table_view);

        // a cell's text through its edit request (a double tap in the table)
        sheet.getCell(1, 1).getCellListener().onEditRequested(sheet.getCell(1, 1));
        // Idling lets the edit request open its text dialog.
        idle();
        Dialog text = ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.dlg_input)).setText("b2");
        text.findViewById(R.id.dlg_positive).performClick();
        assertEquals("b2", sheet.getCell(1, 1).getTextValue().toString());

        // merge columns 1..2 of row 1, then unmerge, by a touch on their words
        view.setSelection(new CellRange(1, 1, 2, 1));
        // The touch goes through the toolbar word's parent, as a finger lands on a word laid over
        // a button.
        touch("Merge");
        assertTrue(sheet.getCell(1, 2).isMerged());
        touch("Unmerge");
        assertEquals(0, sheet.getMergedRegionCount());

        // widths and heights of the selection; rows stop at 8
        int width = sheet.getColumnWidth(1);
        // Widening touches only the selected column, by one unit; column 0 keeps its width.
        tap(R.id.widen_columns_button);
        assertEquals(width + 1, sheet.getColumnWidth(1));
        assertEquals(width, sheet.getColumnWidth(0));
        // At height 8 narrowing leaves the row at 8, and heightening then gives 9.
        sheet.setRowHeight(1, 8);
        tap(R.id.narrow_rows_button);
        assertEquals(8, sheet.getRowHeight(1));
        tap(R.id.heighten_rows_button);
        assertEquals(9, sheet.getRowHeight(1));

        // alignment, italic, underline, colours, grid line
        view.setSelection(new CellRange(1, 1, 1, 1));
        // The later export expects this cell right-aligned.
        tap(R.id.align_right_button);
        tap(R.id.valign_bottom_button);
        tap(R.id.text_italic_icon);
        tap(R.id.text_underline_icon);
        fragment.onColorChanged(26, Color.GREEN);
        fragment.onColorChanged(27, Color.BLUE);
        // the border colour through its picker: the swatch tapped comes back to the editor
        tap(R.id.sheet_color_layout);
        ArrayList<View> swatch = new ArrayList<>();
        // The swatch is found by its content description "#000000".
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(swatch, "#000000", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatch.get(0).performClick();
        tap(R.id.border_style_layout);
        ListView borders = (ListView) ((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView()).getChildAt(0);
        // The third border-style item makes the sheet's border style 4.
        borders.performItemClick(null, 2, 2);
        assertEquals(4, sheet.getBorderStyle());
        assertEquals(Color.BLACK, sheet.getBorderColor());
        assertEquals(3, sheet.getCell(1, 1).getCellStyle().getAlign());
        assertEquals(Color.BLACK, sheet.getCell(1, 2).getCellStyle().getBackColor());

        // insert a column before column 2, delete row 0 and the new column
        tap(R.id.insert_column_button);
        // A new column makes 4 columns into 5.
        assertEquals(5, sheet.getColumnCount());
        view.setSelection(new CellRange(0, 0, 0, 0));
        // Deleting row 0 moves the old row 1 and its "b2" to row 0.
        tap(R.id.delete_row_button);
        view.setSelection(new CellRange(2, 0, 2, 0));
        // Deleting column 2 leaves 4 columns, with "b2" at 0,1.
        tap(R.id.delete_column_button);
        assertEquals(2, sheet.getRowCount());
        assertEquals(4, sheet.getColumnCount());
        assertEquals("b2", sheet.getCell(0, 1).getTextValue().toString());

        final File out = new File(context.getCacheDir(), "edited.xlsx");
        fragment.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // the export's toast comes once the workbook is written whole
        waitFor(() -> context.getString(R.string.msg_table_saved).equals(ShadowToast.getTextOfLatestToast()));
        XSSFSheet exported = new XSSFWorkbook(new FileInputStream(out)).getSheetAt(0);
        // In the export, "b2" is at row 0, column 1 after the deletions.
        XSSFCell b2 = exported.getRow(0).getCell(1);
        assertEquals("b2", b2.getStringCellValue());
        assertEquals(HorizontalAlignment.RIGHT, b2.getCellStyle().getAlignmentEnum());
        XSSFFont font = b2.getCellStyle().getFont();
        assertTrue(font.getItalic());
        assertEquals(XSSFFont.U_SINGLE, font.getUnderline());
        // The font colour's red byte is 0.
        assertEquals(0, font.getXSSFColor().getRGB()[0]);
        // The fill colour's blue byte is 0xFF.
        assertEquals((byte) 0xFF, b2.getCellStyle().getFillForegroundXSSFColor().getRGB()[2]);
        assertEquals(BorderStyle.THICK, b2.getCellStyle().getBorderTopEnum());
        // The row heightened to 9 is exported as row 0 with 9 points.
        assertEquals(9, (int) exported.getRow(0).getHeightInPoints());

        // clearing the selection empties the text after the confirm
        view.setSelection(new CellRange(1, 0, 1, 0));
        // Clear asks for a confirmation before emptying anything.
        tap(R.id.clear_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        // After the confirm, the selected cell's text is empty.
        assertEquals("", sheet.getCell(0, 1).getTextValue().toString());
    }
}
