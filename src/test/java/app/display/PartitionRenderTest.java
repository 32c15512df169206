/*
 * Exercises the partition layer on the seeded database, keeping display 100's ProgramManager and
 * the PartitionManager of its program 200 in fields. add() creates a partition of a numeric type
 * and gives it content. build() starts its worker and polls needsRedraw for up to 30 seconds. The
 * tests then inspect the frame folders under the partition directory, or count the lit pixels that
 * drawDecorations paints into a bitmap. Other tests cover layout, snapping, deletion, persistence
 * and reload through the DAOs. Native graphics mode makes Bitmap and Canvas produce real pixels.
 */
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

import android.app.Activity;
import android.view.ViewGroup;

import app.LauncherSurface;
import app.db.DataLayerTest;
import app.db.DatabaseManager;
import app.util.BitmapUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.fk189.fkshow.view.user.ProgramView.ProgramView;

import java.io.File;
import java.io.FileOutputStream;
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
    private ProgramManager display;
    private DatabaseManager manager;

    @Before
    public void setUp() throws Exception {
        // freshSeed clears the database singletons and copies the seed before any manager touches
        // them. The test then takes the last entry in the display list as the display it just
        // added.
        context = DataLayerTest.freshSeed();
        DisplayListManager displays = new DisplayListManager(context);
        displays.reload(false);
        displays.addDisplay("100", "Display");
        display = (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
        display.addProgram("200", "Program");
        program = (PartitionManager) display.getPrograms().get(0);
        // The manager is initialised only after the display and program exist. tearDown releases
        // it, and the next setUp's freshSeed clears its statics.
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
        return add(program, type);
    }

    /** A new partition of the type with something to draw: a text, or a red picture. */
    public static PartitionRenderer add(PartitionManager program, int type) throws Exception {
        // createPartition must return a partition for each type the tests pass; a null fails with
        // the type number in the message.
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
            // Picture partitions get a 20 by 10 red PNG as Org/org.png in their folder. mkdirs is
            // needed because FileOutputStream does not create missing directories, and the stream
            // is closed before build runs.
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

    /** Starts the partition's worker and waits for its frames. */
    public static void build(PartitionRenderer p) throws Exception {
        // refresh starts the worker. The loop then checks needsRedraw every 20 ms until it turns
        // true or 30 seconds pass, about 1500 checks at most. The final assert names the class
        // whose worker never finished.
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
        // Every type from 1 to 13 must create, build and write at least one frame with a drawn
        // pixel. The host is set before build so that each worker's completion reaches the shared
        // counter.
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
                // Frame files are named by their index plus .png, so the name without the
                // extension is the number that loadFrameFile takes.
                Bitmap frame = p.loadFrameFile("Bitmap", Integer.parseInt(n.replace(".png", "")));
                assertNotNull(name + " " + n, frame);
                lit |= !BitmapUtils.isBlank(frame);
            }
            assertTrue(name + " frames hold drawn pixels", lit);
        }
        assertTrue("workers report to the host", completions.get() >= 13);
    }

    @Test
    public void displaysAndProgramsAreStoredReloadedAndReordered() throws Exception {
        // A new program already holds one partition, so adding one gives program 200 two. After
        // moveProgram(second, 1, 2) and a reload, the test expects 201 first and 200, with both
        // partitions, second.
        add(2);
        PartitionManager second = display.addProgram("201", "Second");
        display.moveProgram(second, 1, 2);
        DisplayListManager reloaded = new DisplayListManager(context);
        reloaded.reload(true);
        ProgramManager found = null;
        for (Object o : reloaded.getDisplays()) {
            if (((ProgramManager) o).getDisplayConfig().getDisplayModel().getDisplayID().equals("100")) {
                found = (ProgramManager) o;
            }
        }
        assertNotNull(found);
        assertEquals(2, found.getPrograms().size());
        PartitionManager first = (PartitionManager) found.getPrograms().get(0);
        assertEquals("the moved program comes first", "201", first.getScreen().getProgram().getProgramID());
        PartitionManager old = (PartitionManager) found.getPrograms().get(1);
        assertEquals("its partition is loaded with it", 2, old.getPartitions().size());
    }

    @Test
    public void aDisplayResizeIsCarriedIntoItsPrograms() throws Exception {
        add(2);
        display.setWidth(384);
        display.setHeight(32);
        // Colour type and gray level are set to their current values, so only the size changes.
        // The model width is then set to 128, and after updateDisplay the stored display and its
        // program screen must have 128, not the 384 passed to setWidth.
        display.setColorType(display.getDisplayConfig().getDisplayModel().getColorType());
        display.setGrayLevel(display.getDisplayConfig().getDisplayModel().getGrayLevel());
        display.getDisplayConfig().getDisplayModel().setWidth(128);
        assertTrue(display.updateDisplay());
        // Waits for each partition's worker after the resize, up to 30 seconds apiece. Unlike
        // build it does not fail on a timeout; the reload that follows checks only the stored
        // widths.
        for (Object o : ((PartitionManager) display.getPrograms().get(0)).getPartitions()) {
            PartitionRenderer p = (PartitionRenderer) o;
            long end = System.currentTimeMillis() + 30000;
            while (!p.needsRedraw() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        DisplayListManager reloaded = new DisplayListManager(context);
        reloaded.reload(false);
        boolean found = false;
        for (Object o : reloaded.getDisplays()) {
            ProgramManager d = (ProgramManager) o;
            if (d.getDisplayConfig().getDisplayModel().getDisplayID().equals("100")) {
                found = true;
                assertEquals(128, d.getDisplayConfig().getDisplayModel().getWidth());
                PartitionManager first = (PartitionManager) d.getPrograms().get(0);
                assertEquals("the program screen takes the new width", 128, first.getScreen().getProgram().getWidth());
            }
        }
        assertTrue(found);
    }

    @Test
    public void coolBackgroundsComeFromTheGeneratorsAndTheBundledGifs() throws Exception {
        PartitionRenderer p = add(2);
        p.getPartitionModel().setCoolBackgroundFlag(true);
        // 00000001 is drawn by WaveAnimation; any other bundled name is decoded from its GIF.
        // A "u" name is the user's own picture from UserBackground, added after the others.
        p.getPartitionModel().setCoolBackgroundContent("00000001.gif;0;0;1;0;0;0,00000009.gif;0;0;1;0;0;0,u1.png;0;0;0;0;0;0");
        File user = new File(p.getPartitionDir(), "UserBackground");
        user.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(user, "u1.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The partition takes the program's background models before build. The stored counts 20,
        // 4 and 1 add up to the 25 files written to CoolBackground and to the stored total.
        p.setCoolModels(program.getBackgrounds());
        build(p);
        String[] frames = new File(p.getPartitionDir(), "CoolBackground").list();
        assertNotNull(frames);
        assertEquals(25, frames.length);
        assertEquals("20,4,1", p.getPartitionModel().getCoolBackgroundImageNumber());
        assertEquals(25, p.getPartitionModel().getCoolBackgroundNumber());
    }

    @Test
    public void colourEffectsWriteTheirSweepFrames() throws Exception {
        PartitionRenderer p = add(2);
        EffectItem text = (EffectItem) p;
        // Two colour effects give two stored image counts. Turning 30 degrees a frame, the sweep
        // needs 360 / 30 = 12 frames, and the folder must hold as many files as
        // getColorEffectNumber.
        text.getEffect().setColorEffectContent("104,205");
        text.getEffect().setColorEffectStatic(false);
        build(p);
        String[] frames = new File(p.getPartitionDir(), "ColorEffect").list();
        assertNotNull(frames);
        assertEquals(text.getEffect().getColorEffectNumber(), frames.length);
        String[] counts = text.getEffect().getColorEffectImageNumber().split(",");
        assertEquals(2, counts.length);
        assertEquals("the rotation sweep turns 30 degrees a frame", "12", counts[1]);
    }

    @Test
    public void previewDrawsTheFramesWithBorder() throws Exception {
        // litPixels is taken three times: with the outline only, then with the text frames, then
        // with the border. Each step must add lit pixels.
        PartitionRenderer p = add(2);
        // Before its frames exist only the selection outline is drawn.
        int outline = litPixels(p);
        build(p);
        int plain = litPixels(p);
        assertTrue("the preview shows the text frames", plain > outline);
        p.getPartitionModel().setBorderFlag(true);
        p.getPartitionModel().setBorderType((byte) 1);
        p.getPartitionModel().setBorderName("1.png");
        assertTrue("the border strip is drawn around them", litPixels(p) > plain);
    }

    /** The professional editor's canvas, laid out as ProgramActivity lays it out, draws the program. */
    @Test
    @Config(shadows = LauncherSurface.class)
    public void programViewDrawsTheProgramOnItsSurface() throws Exception {
        // A subtitle partition is built first, so its frames already exist when the view is
        // attached.
        build(add(1));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgramView view = new ProgramView(activity, null);
        view.setProgramCtrl(program);
        view.setViewRegion(new Rect(0, 0, 384, 32));
        view.setZoomLevel(1);
        activity.setContentView(view, new ViewGroup.LayoutParams(384, 32));
        Bitmap shot = Bitmap.createBitmap(384, 32, Bitmap.Config.ARGB_8888);
        // Each pass sleeps, runs the main looper's pending tasks, then draws the view into shot.
        // The loop ends once pixel (300, 20) is black or after 10 seconds, and the final assert
        // decides.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            view.draw(new Canvas(shot));
        } while (shot.getPixel(300, 20) != Color.BLACK && System.currentTimeMillis() < end);
        ((ViewGroup) view.getParent()).removeView(view);
        assertEquals("the program's screen is drawn, not only the grey around it", Color.BLACK, shot.getPixel(300, 20));
    }

    /** Date, lunar and countdown partitions, 64 wide and 32 high, draw across their whole width. */
    @Test
    public void timePartitionsDrawAcrossTheirWidth() throws Exception {
        // A new partition spans x 320 to 383, so the loops below scan x 353 to 382 and y 1 to 30.
        for (int type : new int[] {7, 9, 10}) {
            PartitionRenderer p = add(type);
            build(p);
            Rect screen = new Rect(0, 0, 384, 32);
            Bitmap shot = Bitmap.createBitmap(384, 32, Bitmap.Config.ARGB_8888);
            p.drawDecorations(new Canvas(shot), new Paint(), screen, screen, 1f, false, false);
            boolean lit = false;
            // Columns right of the partition's first 32, inside its outline.
            for (int x = 320 + 33; x < 383; x++) {
                for (int y = 1; y < 31; y++) {
                    // Alpha is masked off, so a pixel counts only when it has colour; transparent
                    // and opaque black pixels do not count.
                    lit |= (shot.getPixel(x, y) & 0xFFFFFF) != 0;
                }
            }
            assertTrue("type " + type + " is drawn past its height", lit);
        }
    }

    /** A subtitle paged glyph by glyph keeps its last page when its text ends in a line break. */
    @Test
    public void subtitleEndingInALineBreakKeepsItsLastPage() throws Exception {
        SubtitleElement p = (SubtitleElement) add(1);
        p.getSubtitle().setFontInterval(0);
        p.getSubtitle().setText("Hello LED\n");
        build(p);
        String[] names = new File(p.getPartitionDir(), "Bitmap").list();
        assertTrue(names != null && names.length > 0);
        // With no gap between glyphs and a trailing line break, the number of frame files written
        // must equal the page count the subtitle reports.
        assertEquals(names.length, p.getSubtitle().getImageNum());
    }

    /** A text partition pages a glyph wider than the page, at a font size just below its width. */
    @Test
    public void textGlyphWiderThanThePageIsPaged() throws Exception {
        // Width 24 with font size 20 and a symbol glyph; the test passes if build completes and at
        // least one frame is written.
        TextDrawable p = (TextDrawable) add(2);
        p.getPartitionModel().setWidth(24);
        p.getTextModel().setFontSize(20);
        p.getTextModel().setText("Hi \u263A");
        build(p);
        String[] names = new File(p.getPartitionDir(), "Bitmap").list();
        assertTrue(names != null && names.length > 0);
    }

    /** A lunar partition whose holiday list names no stored holiday still draws. */
    @Test
    public void lunarPreviewDrawsWhenNoListedHolidayIsStored() throws Exception {
        NongliPartitionView p = (NongliPartitionView) add(9);
        p.getNongliModel().setHolidaysContent("Removed day");
        build(p);
        assertTrue(litPixels(p) > 0);
    }

    /** A single-line date with every part turned off still draws, turned upside down or left. */
    @Test
    public void aTurnedSingleLineDateWithEveryPartOffDraws() throws Exception {
        // There is no assertion beyond build's own. The test passes if building and drawing both
        // orientations, with text, date, week and time all off, throws nothing.
        for (byte orientation : new byte[] {2, 3}) {
            DatePartition p = (DatePartition) add(7);
            p.getDateModel().setSingleSelect(true);
            p.getDateModel().setOrientationT(orientation);
            p.getDateModel().setTextSelect(false);
            p.getDateModel().setDateSelect(false);
            p.getDateModel().setWeekSelect(false);
            p.getDateModel().setTimeSelect(false);
            build(p);
            Rect screen = new Rect(0, 0, 384, 32);
            p.drawDecorations(new Canvas(Bitmap.createBitmap(384, 32, Bitmap.Config.ARGB_8888)), new Paint(), screen, screen, 1f, false, false);
        }
    }

    /**
     * Draws the preview at scale 2 onto a 768 by 64 black bitmap, twice the 384 by 32 screen. It
     * counts pixels whose RGB part is nonzero, so the background and the alpha channel never
     * count.
     */
    private int litPixels(PartitionRenderer p) {
        Rect screen = new Rect(0, 0, 384, 32);
        Bitmap canvasBitmap = Bitmap.createBitmap(384 * 2, 32 * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.BLACK);
        p.drawDecorations(canvas, new Paint(), screen, screen, 2f, false, false);
        int lit = 0;
        for (int y = 0; y < canvasBitmap.getHeight(); y++) {
            for (int x = 0; x < canvasBitmap.getWidth(); x++) {
                if ((canvasBitmap.getPixel(x, y) & 0xFFFFFF) != 0) {
                    lit++;
                }
            }
        }
        return lit;
    }

    /** Two stacked rows on an odd inner height cover all of it. */
    @Test
    public void twoRowLayoutCoversAnOddHeight() throws Exception {
        PartitionRenderer a = add(2);
        PartitionRenderer b = add(2);
        // A height of 33 cannot split evenly in two, so one row gets the extra pixel, such as 16
        // and 17. The assert checks only that the two heights add up to 33.
        program.getScreen().getProgram().setHeight(33);
        program.setLayoutMode(3);
        program.advanceLayout();
        assertEquals(33, a.getPartitionModel().getHeight() + b.getPartitionModel().getHeight());
    }

    @Test
    public void aZeroCounterStepWrittenWithDecimalsIsReplaced() throws Exception {
        CountPartition p = (CountPartition) add(13);
        p.getCountModel().setDecimalLength((byte) 1);
        p.setMinValue("0");
        p.setMaxValue("100");
        p.setStepValue("0.0");
        assertEquals("1", p.getCountModel().getStepValue());
    }

    @Test
    public void aDeletedCounterTakesItsCountRowWithIt() throws Exception {
        CountPartition p = (CountPartition) add(13);
        // persistAll writes the counter's count row. The row must exist before the delete, so its
        // absence afterwards shows that deletePartition with true removed it.
        program.persistAll(db());
        assertNotNull(new app.db.CountDao(db()).findByPartition(p.getCountModel()));
        program.deletePartition(p, true);
        assertEquals(null, new app.db.CountDao(db()).findByPartition(p.getCountModel()));
    }

    @Test
    public void layoutOperationsMoveResizeSnapLayOutPersistAndDelete() throws Exception {
        PartitionRenderer a = add(2);
        PartitionRenderer b = add(2);
        Rect screen = new Rect(0, 0, 384, 32);
        // New partitions sit at the right edge, 64 wide.
        assertEquals(320, b.getPartitionModel().getX());
        assertEquals(64, b.getPartitionModel().getWidth());

        // A move of -1000 stops at 0. resizeToFit with -24 as its third argument gives a width of
        // 64 - 24 = 40 while x stays 0, so a's right edge ends at 40.
        a.moveBy(-1000, 0, screen, 1, (byte) 0);
        assertEquals("a move stops at the screen edge", 0, a.getPartitionModel().getX());
        a.resizeToFit(0, 0, -24, 0, screen, 1, (byte) 0);
        assertEquals(40, a.getPartitionModel().getWidth());
        assertEquals(0, a.getPartitionModel().getX());

        // b moves from 320 to 40, a's right edge. A second call finds no edge to snap to and
        // returns false.
        program.setSelected(b);
        assertTrue(program.snapLeft());
        assertEquals("b snaps onto a's right edge", 40, b.getPartitionModel().getX());
        assertFalse("nothing left to snap", program.snapLeft());

        // Layout 2 puts two partitions side by side, halving the inner width.
        program.setLayoutMode(2);
        // 384 / 2 = 192, so a is 192 wide and b starts at x 192 at the full height of 32, while
        // the mode reads back as 2.
        program.advanceLayout();
        assertEquals(2, program.getLayoutMode());
        assertEquals(192, a.getPartitionModel().getWidth());
        assertEquals(192, b.getPartitionModel().getX());
        assertEquals(32, b.getPartitionModel().getHeight());

        program.persistAll(db());
        // A new PartitionManager over the same program reads the stored rows: three partitions,
        // the one the program began with and then a and b, with the layout's widths and positions
        // kept.
        PartitionManager reloaded = new PartitionManager(context, program.getScreen().getProgram());
        reloaded.loadPartitions(db());
        assertEquals(3, reloaded.getPartitions().size());
        assertEquals(192, ((PartitionRenderer) reloaded.getPartitions().get(1)).getPartitionModel().getWidth());
        assertEquals(192, ((PartitionRenderer) reloaded.getPartitions().get(2)).getPartitionModel().getX());

        // The folder is created first, so the check after the delete shows that deletePartition
        // removed it, not that it never existed.
        new File(a.getPartitionDir()).mkdirs();
        program.deletePartition(a, true);
        assertEquals(2, program.getPartitions().size());
        assertFalse("the partition's folder is removed", new File(a.getPartitionDir()).exists());
        // After the reload, the two left are the program's first partition and b at index 1.
        reloaded.loadPartitions(db());
        assertEquals(2, reloaded.getPartitions().size());
        assertEquals(b.getPartitionModel().getPartitionID(),
                ((PartitionRenderer) reloaded.getPartitions().get(1)).getPartitionModel().getPartitionID());
    }
}
