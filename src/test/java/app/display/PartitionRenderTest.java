package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.db.DatabaseManager;
import app.util.BitmapUtils;
import app.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A display and program made as StartActivity makes them (DisplayListManager, ProgramManager),
 * partitions added and laid out through PartitionManager, frames written by each renderer's
 * worker thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartitionRenderTest {

    private Context context;
    private PartitionManager program;
    private DatabaseManager manager;

    @Before
    public void setUp() throws Exception {
        // The database helper and manager keep the first test's context in static fields.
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
        program = (PartitionManager) display.getPrograms().get(0);
        manager = DatabaseManager.getInstance();
        manager.init(context);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    private SQLiteDatabase db() {
        manager.init(context);
        return manager.getDatabase();
    }

    private PartitionRenderer add(int type) throws Exception {
        PartitionRenderer p = program.createPartition((byte) type);
        assertNotNull("type " + type, p);
        if (p instanceof SubtitleElement) {
            ((SubtitleElement) p).getSubtitle().setText("Hello LED");
        } else if (p instanceof TextDrawable) {
            ((TextDrawable) p).getTextModel().setText("Hello\nLED");
        } else if (p instanceof CoolPartitionView) {
            ((CoolPartitionView) p).getCoolModel().setText("Cool");
        } else if (p instanceof ClockFaceView) {
            ((ClockFaceView) p).getClockModel().setIntegralPointStyle(false);
        } else if (p instanceof AnimatedPictureItem || p instanceof AnimationPartition) {
            Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            File org = new File(p.getPartitionDir(), "Org");
            org.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(org, "org.png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return p;
    }

    private void build(PartitionRenderer p) throws Exception {
        p.setStartRow(0xFFFF);
        p.refresh();
        long end = System.currentTimeMillis() + 30000;
        while (!p.needsRedraw() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(p.getClass().getSimpleName() + " worker ended", p.needsRedraw());
    }

    @Test
    public void eachPartitionTypeWritesLitFramesAndReportsCompletion() throws Exception {
        AtomicInteger completions = new AtomicInteger();
        for (int type = 1; type <= 13; type++) {
            PartitionRenderer p = add(type);
            p.setHost(completions::incrementAndGet);
            build(p);
            File dir = new File(p.getPartitionDir(), "Bitmap");
            String[] names = dir.list();
            String name = p.getClass().getSimpleName();
            assertTrue(name + " wrote frames", names != null && names.length > 0);
            boolean lit = false;
            for (String n : names) {
                Bitmap frame = p.loadFrameFile("Bitmap", Integer.parseInt(n.replace(".png", "")));
                assertNotNull(name + " " + n, frame);
                lit |= !BitmapUtils.isBlank(frame);
            }
            assertTrue(name + " frames hold drawn pixels", lit);
        }
        assertTrue("workers report to the host", completions.get() >= 13);
    }

    @Test
    public void previewDrawsTheFramesWithBorder() throws Exception {
        PartitionRenderer p = add(2);
        p.getPartitionModel().setBorderFlag(true);
        p.getPartitionModel().setBorderType((byte) 1);
        p.getPartitionModel().setBorderName("1.png");
        build(p);
        Rect screen = new Rect(0, 0, 384, 32);
        Bitmap canvasBitmap = Bitmap.createBitmap(384 * 2, 32 * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        p.drawDecorations(canvas, paint, screen, screen, 2f, false, false);
        assertFalse("the preview shows the partition", BitmapUtils.isBlank(canvasBitmap));
    }

    @Test
    public void layoutOperationsMoveResizeSnapPersistAndDelete() throws Exception {
        PartitionRenderer a = add(2);
        PartitionRenderer b = add(2);
        Rect screen = new Rect(0, 0, 384, 32);
        // New partitions sit at the right edge, 64 wide.
        assertEquals(320, b.getPartitionModel().getX());
        assertEquals(64, b.getPartitionModel().getWidth());

        a.moveBy(-1000, 0, screen, 1, (byte) 0);
        assertEquals("a move stops at the screen edge", 0, a.getPartitionModel().getX());
        a.resizeToFit(0, 0, -24, 0, screen, 1, (byte) 0);
        assertEquals(40, a.getPartitionModel().getWidth());
        assertEquals(0, a.getPartitionModel().getX());

        program.setSelected(b);
        assertTrue(program.snapLeft());
        assertEquals("b snaps onto a's right edge", 40, b.getPartitionModel().getX());
        assertFalse("nothing left to snap", program.snapLeft());

        program.persistAll(db());
        PartitionManager reloaded = new PartitionManager(context, program.getScreen().getProgram());
        reloaded.loadPartitions(db());
        assertEquals(3, reloaded.getPartitions().size());
        assertEquals(40, ((PartitionRenderer) reloaded.getPartitions().get(1)).getPartitionModel().getWidth());
        assertEquals(40, ((PartitionRenderer) reloaded.getPartitions().get(2)).getPartitionModel().getX());

        new File(a.getPartitionDir()).mkdirs();
        program.deletePartition(a, true);
        assertEquals(2, program.getPartitions().size());
        assertFalse("the partition's folder is removed", new File(a.getPartitionDir()).exists());
        reloaded.loadPartitions(db());
        assertEquals(2, reloaded.getPartitions().size());
        assertEquals(b.getPartitionModel().getPartitionID(),
                ((PartitionRenderer) reloaded.getPartitions().get(1)).getPartitionModel().getPartitionID());
    }
}
