package app.albeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import app.display.DisplayListManager;
import app.display.PartitionManager;
import app.display.ProgramManager;
import app.display.TableItem;
import app.sheet.SheetData;
import app.util.FileUtils;

import com.fk189.fkshow.R;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import y.i_2;

/**
 * The table partition's editor: a workbook picked by the user is imported (the sheet chosen when
 * there are several), edited with the toolbar, and exported as .xlsx.
 */
@RunWith(RobolectricTestRunner.class)
public class SpreadsheetFragmentTest {

    private Context context;
    private TableItem table;
    private SpreadsheetFragment fragment;

    @Before
    public void setUp() throws Exception {
        for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"},
                {"app.db.DatabaseManager", "helper"}, {"app.db.DatabaseManager", "database"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        FileUtils.copyAssetFile(context.getAssets(), "fkshow.db", "db", context.getDatabasePath("fkshow.db").getParent());
        DisplayListManager displays = new DisplayListManager(context);
        displays.reload(false);
        displays.addDisplay("100", "Display");
        ProgramManager display = (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
        display.addProgram("200", "Program");
        PartitionManager program = (PartitionManager) display.getPrograms().get(0);
        table = (TableItem) program.createPartition((byte) 8);
        table.setListener(table.buildTable(5));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new SpreadsheetFragment();
        fragment.setSheetHost(table);
        fragment.show(new i_2(activity.getFragmentManager()));
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background task has handed its result over. */
    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.call());
    }

    private File workbook(String name, String... sheets) throws Exception {
        XSSFWorkbook book = new XSSFWorkbook();
        for (String sheetName : sheets) {
            XSSFSheet sheet = book.createSheet(sheetName);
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

    @Test
    public void importAsksForTheSheetAndExportWritesTheEditedCells() throws Exception {
        final SheetData before = table.getListener();
        fragment.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(workbook("in.xlsx", "First", "Second"))));
        idle();

        // two sheets: the chooser asks; the second one is picked
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertNotNull(chooser);
        ListView list = chooser.findViewById(R.id.dlg_list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        chooser.findViewById(R.id.dlg_positive).performClick();
        waitFor(() -> table.getListener() != before);

        SheetData sheet = table.getListener();
        assertEquals("Second A1", sheet.getCell(0, 0).getTextValue().toString());
        assertEquals(2, sheet.getRowCount());
        assertEquals(3, sheet.getColumnCount());
        assertEquals(1, sheet.getMergedRegionCount());
        assertTrue(sheet.getCell(0, 2).isMerged());

        // select all, bold, then a row after the selection
        fragment.getView().findViewById(2131231965).performClick();
        fragment.getView().findViewById(2131231244).performClick();
        fragment.getView().findViewById(2131231318).performClick();
        assertEquals(3, sheet.getRowCount());

        final File out = new File(context.getCacheDir(), "out.xlsx");
        fragment.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        waitFor(() -> out.length() > 0);
        Thread.sleep(200);
        idle();

        XSSFWorkbook written = new XSSFWorkbook(new FileInputStream(out));
        XSSFSheet exported = written.getSheetAt(0);
        assertEquals(3, exported.getPhysicalNumberOfRows());
        XSSFCell a1 = exported.getRow(0).getCell(0);
        assertEquals("Second A1", a1.getStringCellValue());
        XSSFFont font = a1.getCellStyle().getFont();
        assertTrue(font.getBold());
        assertEquals("", exported.getRow(2).getCell(0).getStringCellValue());
        assertEquals(1, exported.getNumMergedRegions());
        assertEquals(1, exported.getMergedRegion(0).getFirstColumn());
        assertFalse(exported.getRow(1).getCell(0).getCellStyle().getFont().getItalic());

        // share: the sheet goes to temp.xlsx and out through the system's chooser
        fragment.getView().findViewById(2131231321).performClick();
        final Activity host = fragment.getActivity();
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent shareIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shareIntent.getAction());
        Intent send = shareIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("temp.xlsx", shared.getLastPathSegment());
    }
}
