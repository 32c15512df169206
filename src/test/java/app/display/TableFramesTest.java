/*
 * Builds a table partition and checks the frames it draws, running under Robolectric with native
 * graphics so real pixels are produced. The test clears cached database singletons, copies a
 * bundled database into the app's database directory, and adds a display holding one program with
 * a type-8 partition. It then attaches a two-by-two sheet with a green border and a merged cell
 * holding "88". After a refresh it polls until the partition is editable again. Finally it decodes
 * every PNG in the partition's Bitmap folder and looks for one pixel of each expected colour.
 */
package app.display;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.grid.SheetModelImpl;
import app.sheet.SheetData;
import app.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;

/**
 * A table partition's frames are drawn from the sheet the editor left on it: grid lines in the
 * sheet's colour and each cell's text in its font colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableFramesTest {

    @Test
    public void framesShowTheEditedSheet() throws Exception {
        // Each pair names a class and a static field. Setting the field to null drops any instance
        // an earlier test in the same JVM left behind, so the copied database is opened afresh.
        for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"},
                {"app.db.DatabaseManager", "helper"}, {"app.db.DatabaseManager", "database"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        // The copy happens before DisplayListManager is built and reloaded, so the reload reads
        // this file.
        FileUtils.copyAssetFile(context.getAssets(), "fkshow.db", "db", context.getDatabasePath("fkshow.db").getParent());
        DisplayListManager displays = new DisplayListManager(context);
        displays.reload(false);
        displays.addDisplay("100", "Display");
        // The newly added display is the last entry, and the cast requires it to be a
        // ProgramManager.
        ProgramManager display = (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
        display.addProgram("200", "Program");
        // Type code 8 must yield a TableItem, or the cast throws.
        TableItem table = (TableItem) ((PartitionManager) display.getPrograms().get(0)).createPartition((byte) 8);

        // The last two arguments give two rows and two columns, as in SheetDataTest.
        SheetData sheet = new SheetModelImpl(context, 1, 2, 2);
        sheet.setBorderColor(0xFF00FF00);
        // the text stands in a merge of the first column's two cells
        sheet.addMergedRegion(new app.sheet.CellRange(0, 0, 0, 1));
        sheet.getCell(0, 0).getContent().setText("88");
        table.setListener(sheet);
        table.setModified(false);
        // the editor's timer hands the pending change flags over before the redraw
        table.setStartRow(2);
        // The redraw finishes on another thread, so the loop polls isEditable every 25 ms for up
        // to 400 tries, about 10 seconds.
        table.refresh();
        for (int i = 0; i < 400 && !table.isEditable(); i++)
            Thread.sleep(25);
        assertTrue(table.isEditable());

        // listFiles returns null if the folder is missing, which the next assertion also rejects.
        File[] frames = new File(table.getPartitionDir() + File.separator + "Bitmap").listFiles();
        assertTrue(frames != null && frames.length > 0);
        boolean grid = false;
        boolean text = false;
        for (File frame : frames) {
            byte[] png = java.nio.file.Files.readAllBytes(frame.toPath());
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    int pixel = bitmap.getPixel(x, y);
                    // Only an exact, fully opaque 0xFF00FF00 counts, so blended edge pixels do
                    // not.
                    grid |= pixel == 0xFF00FF00;
                    // Alpha and blue are ignored, and the pixel needs red above 0x80 and green
                    // below 0x40. For example, 0xFFFF0000 passes, while the green border fails
                    // because its green is 0xFF.
                    text |= (pixel & 0x00FF0000) > 0x00800000 && (pixel & 0x0000FF00) < 0x00004000;
                }
            }
        }
        assertTrue("grid lines", grid);
        assertTrue("cell text", text);
    }
}
