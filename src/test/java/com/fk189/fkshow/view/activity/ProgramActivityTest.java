/*
 * Exercises the program editor end to end under Robolectric with native graphics. setUp copies the
 * bundled fkshow.db, adds a display and one selected program, and points that display's Wi-Fi
 * settings at a CardStandIn on a local port; each test then opens ProgramActivity on that program.
 * Helpers act as a user would: add picks a partition type from the add menu, choose taps a row and
 * then an item in the newest popup, type fills a field, and shown finds a view in the visible
 * panel. Editing, frame drawing and sending partly run off the main thread, so helpers alternate
 * idling the main looper with real sleeps and poll in bounded loops. Results are read from
 * partition models, from files under each partition's directory, and from the program the card
 * received.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;

import android.widget.CheckBox;
import android.widget.EditText;

import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.display.AnimationPartition;
import com.fk189.fkshow.view.user.ImagePicker.ImageGridActivity;
import app.display.ClockFaceView;
import app.display.CoolPartitionView;
import app.display.CountPartition;
import app.display.DatePartition;
import app.display.HumidityTextItem;
import app.display.NongliPartitionView;
import app.display.PartitionRenderer;
import app.display.SubtitleElement;
import app.display.TableItem;
import app.display.TablePartition;
import app.display.TemperatureText;
import app.display.TextDrawable;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import app.display.DisplayListManager;
import app.util.FileUtils;
import app.util.GifDecoder;
import app.LauncherSurface;
import app.display.PartitionManager;
import app.display.ProgramManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.CardStandIn;
import standin.FileServer;
import app.util.LocaleHelper;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramActivityTest {
    /**
     * Application context; its cache dir also holds the pictures and GIFs the tests write.
     */
    Context context;
    /**
     * Display added in setUp; tests read its DisplayModel, and may change the card type before
     * open reads it.
     */
    ProgramManager display;
    /**
     * Program added in setUp; open passes its model to ProgramActivity in the map extra.
     */
    PartitionManager program;

    /**
     * Card the display is pointed at; card.program() returns what it has received, and it is empty
     * until an upload arrives.
     */
    CardStandIn card;

    @Before
    public void setUp() throws Exception {
        // Card type 66 matches the type set on the display model below. start(0) is paired with
        // getPort(), so the port is read back rather than fixed.
        card = new CardStandIn(66);
        card.start(0);
        context = RuntimeEnvironment.getApplication();
        // Drops the cached database helper and connection, so this test opens the freshly copied
        // fkshow.db and not one left by an earlier test.
        for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"},
                {"app.db.DatabaseManager", "helper"}, {"app.db.DatabaseManager", "database"}}) {
            ReflectionHelpers.setStaticField(Class.forName(f[0]), f[1], null);
        }
        // The bundled database must be in place before DisplayListManager or any DAO opens it.
        FileUtils.copyAssetFile(context.getAssets(), "fkshow.db", "db", context.getDatabasePath("fkshow.db").getParent());
        // A display and program made as the displays tab makes them; the display is the card
        // stand-in at a fixed address, and the program is picked (DisplayFragment's click).
        DisplayListManager displays = new DisplayListManager(context);
        displays.reload(false);
        displays.addDisplay("d1", "Shop front");
        // addDisplay appends, so the new display is the last one in the list.
        display = (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
        DisplayModel model = display.getDisplayConfig().getDisplayModel();
        model.setCardType(66);
        model.setWiFiSelectMode(true);
        // Fixed-IP mode with the loopback address and the card's port sends this display's uploads
        // to the local card.
        model.setWiFiFixedCardIP("127.0.0.1");
        model.setWiFiFixedPort(card.getPort());
        model.setColorType((byte) 4);
        display.addProgram("200", "Program");
        program = (PartitionManager) display.getPrograms().get(0);
        // Marks the program as selected, as a click in the displays tab would.
        program.getScreen().getProgram().setSelected(true);
        DatabaseManager db = DatabaseManager.getInstance();
        db.init(context);
        // The model changes are only in memory up to here; DisplayDao and updateInDatabase store
        // the display and program, so screens that reload from the database see them.
        new DisplayDao(db.getDatabase()).update(model);
        program.getScreen().updateInDatabase(db.getDatabase());
        db.release();
    }

    @After
    public void tearDown() {
        // Stops the card after each test so its port and thread do not outlive the test.
        card.stop();
    }

    /**
     * Runs ms / 50 rounds of main-looper idle followed by a 50 ms sleep; for example idle(300)
     * makes 6 rounds, and anything below 50 makes none.
     */
    static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Builds the map extra ProgramActivity reads (Program, DisplayName, CardType). CardType is
     * read from the display at call time, so a test can change it just before opening.
     */
    ProgramActivity open() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("Program", program.getScreen().getProgram());
        map.put("DisplayName", display.getDisplayConfig().getDisplayModel().getDisplayName());
        map.put("CardType", display.getDisplayConfig().getDisplayModel().getCardType());
        Intent intent = new Intent(context, ProgramActivity.class).putExtra("map", (Serializable) map);
        ProgramActivity a = Robolectric.buildActivity(ProgramActivity.class, intent).setup().get();
        // A first second of idling lets the activity load the program before the panel check
        // below.
        idle(1000);
        // on a busy machine the program's panel may come later
        for (int i = 0; i < 100 && a.findViewById(R.id.program_property_freq_edit) == null; i++) idle(100);
        return a;
    }

    /** Taps the item at pos in the newest popup window's list. */
    static void pick(int pos) throws Exception {
        // Popup windows are added to the window manager as roots of their own, not under the
        // activity's views, so the newest popup is the last entry in WindowManagerGlobal's private
        // mViews list.
        Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> roots = (List<View>) f.get(WindowManagerGlobal.getInstance());
        // If the popup holds no AdapterView, firstList returns null and the click below throws.
        AdapterView<?> list = firstList(roots.get(roots.size() - 1));
        // getChildAt counts only rows that are laid out, so pos must be a row that is on screen.
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
    }

    /**
     * Depth-first search in child order; returns v itself when it is an AdapterView, otherwise the
     * first one found below it, or null.
     */
    static AdapterView<?> firstList(View v) {
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> r = firstList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static void type(ProgramActivity a, int id, String text) throws InterruptedException {
        ((EditText) a.findViewById(id)).setText(text);
        // 300 ms lets the field's text watchers and any posted model update run before the test
        // reads the model.
        idle(300);
    }

    /** Taps the row, then the popup item at pos. */
    static void choose(ProgramActivity a, int row, int pos) throws Exception {
        // 100 ms for the popup to show before it is looked up, then 300 ms after the pick for the
        // value to reach the model.
        a.findViewById(row).performClick();
        idle(100);
        pick(pos);
        idle(300);
    }

    /**
     * Adds a partition of each type through the add menu; each panel's main setting, set through
     * its views, lands in that partition's model.
     */
    @Test
    public void eachPanelSetsItsPartition() throws Exception {
        ProgramActivity a = open();
        PartitionManager c = a.getProgramController();
        // The program panel's frequency field writes straight into the program model.
        type(a, R.id.program_property_freq_edit, "7");
        assertEquals(7, c.getScreen().getProgram().getPlayFreq());
        // Types 1 to 13 follow the add menu's order. Each added partition becomes the selected
        // one, so after type t the program holds its own partition plus t others.
        for (int t = 1; t <= 13; t++) {
            PartitionRenderer p = add(a, t);
            assertEquals(t, p.getPartitionModel().getPartitionType());
            assertEquals(t + 1, c.getPartitions().size());
            switch (t) {
                case 1:
                    type(a, R.id.etContent, "Sale today");
                    assertEquals("Sale today", ((SubtitleElement) p).getSubtitle().getText());
                    // The effects part (BaseEffectFragment): in-effect and speed.
                    choose(a, R.id.layout_in_effect, 6);
                    choose(a, R.id.layout_in_speed, 4);
                    // Effect item 6 is stored as index 6, but speed item 4 is stored as value 5,
                    // one above its position.
                    assertEquals(6, ((SubtitleElement) p).getSubtitle().getInEffectsIndex());
                    assertEquals(5, ((SubtitleElement) p).getSubtitle().getInSpeedValue());
                    // The common part of every panel: size and place.
                    ((EditText) shown(a, R.id.width_edit)).setText("20");
                    ((EditText) shown(a, R.id.x_edit)).setText("3");
                    // Both fields are set before a single wait; width 20 and x 3 must then be in
                    // the partition model.
                    idle(300);
                    assertEquals(20, p.getPartitionModel().getWidth());
                    assertEquals(3, p.getPartitionModel().getX());
                    break;
                case 2:
                    type(a, R.id.edit_weather_content, "Open 9-5");
                    assertEquals("Open 9-5", ((TextDrawable) p).getTextModel().getText());
                    break;
                case 5:
                    type(a, R.id.et_text_input, "Cool");
                    assertEquals("Cool", ((CoolPartitionView) p).getCoolModel().getText());
                    break;
                // For the clock, date, lunar, temperature, humidity and counter rows, the stored
                // value equals the picked position; the table's orientation (case 8) is the
                // exception.
                case 6:
                    choose(a, R.id.integral_point_size_row, 2);
                    assertEquals(2, ((ClockFaceView) p).getClockModel().getIntegralPointSize());
                    break;
                case 7:
                    choose(a, R.id.program_property_date_date_format_layout, 1);
                    assertEquals(1, ((DatePartition) p).getDateModel().getDateFormatIndex());
                    break;
                case 8:
                    choose(a, R.id.program_property_page_orientation_row, 1);
                    // Orientation item 1 is stored as 2, so this value is not the menu position.
                    assertEquals(2, ((TableItem) p).getModel().getPageOrientation());
                    break;
                case 9:
                    choose(a, R.id.layout_line_space, 2);
                    assertEquals(2, ((NongliPartitionView) p).getNongliModel().getLineSpace());
                    break;
                case 10:
                    type(a, R.id.program_property_text_value, "to go");
                    assertEquals("to go", ((TablePartition) p).getTimeModel().getTextValue());
                    break;
                case 11:
                    choose(a, R.id.program_property_temperature_sensor_type_row, 1);
                    assertEquals(1, ((TemperatureText) p).getModel().getTemperatureType());
                    break;
                case 12:
                    choose(a, R.id.ll_humidity_type, 1);
                    assertEquals(1, ((HumidityTextItem) p).getModel().getHumidityType());
                    break;
                case 13:
                    choose(a, R.id.decimal_length_layout, 1);
                    assertEquals(1, ((CountPartition) p).getCountModel().getDecimalLength());
                    break;
            }
        }
    }

    /** The program panel (type 0): play time and a border on the screen are kept with the program. */
    @Test
    public void programPanelKeepsPlayTimeAndBorder() throws Exception {
        ProgramActivity a = open();
        // Item 0 of the partition popup selects the program's own partition (type 0), whose panel
        // holds play time and border.
        a.findViewById(R.id.partition_panel).performClick();
        idle(100);
        pick(0);
        idle(300);
        // Ticking the time check and typing 60 gives a fixed play time of 60, and getPlayMode must
        // then be false.
        a.findViewById(R.id.program_property_time_check).performClick();
        type(a, R.id.program_property_time_edit, "60");
        a.findViewById(R.id.border_switch).performClick();
        // The long wait lets the edits be written to the database before it is read back.
        idle(3000);
        // A new DisplayListManager reloads from the database, so these assertions see only what
        // was stored, not the live objects.
        DisplayListManager displays = new DisplayListManager(context);
        displays.reload(false);
        ProgramManager kept = (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
        PartitionManager screen = (PartitionManager) kept.getPrograms().get(0);
        assertEquals(60, screen.getScreen().getProgram().getPlayTime());
        assertFalse(screen.getScreen().getProgram().getPlayMode());
        assertTrue(screen.getScreen().getPartitionModel().getBorderFlag());
    }

    /**
     * The Text panel's border rows and the Picture panel's background rows show with their switch;
     * a row holds its value text.
     */
    @Test
    public void textAndPicturePanelRowsSitInTheirPanel() throws Exception {
        ProgramActivity a = open();
        // Each case lists the partition type, the row that must appear, its switch, and the text
        // view that must be a direct child of that row.
        int[][] cases = {{2, R.id.effects_relative, R.id.border_switch, R.id.effects_text},
                {3, R.id.background_effect_relative, R.id.background_switch, R.id.background_effect_text}};
        for (int[] c : cases) {
            add(a, c[0]);
            View row = shown(a, c[1]);
            // The row is hidden while its switch is off; one tap must show it, laid out with a
            // height above zero.
            assertFalse(row.isShown());
            shown(a, c[2]).performClick();
            idle(300);
            assertTrue(row.isShown() && row.getHeight() > 0);
            assertEquals(row, shown(a, c[3]).getParent());
        }
    }

    /**
     * The countdown panel's date and time make the target (yyyyMMddHHmmss) and its format pick
     * is stored; the temperature panel's error-value row opens the unit picker and its content
     * font size lands in the sensor model.
     */
    @Test
    public void countdownTargetAndSensorUnitAndFont() throws Exception {
        ProgramActivity a = open();
        TablePartition time = (TablePartition) add(a, 10);
        ((com.fk189.fkshow.view.user.DatePicker) shown(a, R.id.program_property_date)).setDate(2026, 11, 31);
        ((com.fk189.fkshow.view.user.TimePickerWithSecond) shown(a, R.id.program_property_time)).setTime(8, 0, 0);
        // The target reads yyyyMMddHHmmss; setDate takes a zero-based month, so month argument 11
        // appears as 12 in the string.
        assertEquals("20261231080000", time.getTimeModel().getTargetDate());
        choose(a, R.id.program_property_format_layout, 1);
        // Format item 1 is stored as format index 1.
        assertEquals(1, time.getTimeModel().getFormatIndex());

        TemperatureText temperature = (TemperatureText) add(a, 11);
        shown(a, R.id.editProgramErrorValueRow).performClick();
        idle(100);
        // The error-value row opens the unit picker; item 1 is stored as unit type 1.
        pick(1);
        idle(300);
        assertEquals(1, temperature.getModel().getUnitType());
        shown(a, R.id.editProgramContentFontSizeRow).performClick();
        idle(100);
        // Font-size item 15 is stored as size 20, so this list does not start at zero.
        pick(15);
        idle(300);
        assertEquals(20, temperature.getModel().getContentFontSize());
    }

    /** With the temperature panel's error value cleared, a unit pick keeps the stored value. */
    @Test
    public void sensorUnitPickWithEmptyErrorValue() throws Exception {
        ProgramActivity a = open();
        TemperatureText temperature = (TemperatureText) add(a, 11);
        // Read before the field is cleared; an empty input must not overwrite it when the unit
        // changes.
        int stored = temperature.getModel().getErrorValue();
        ((EditText) shown(a, R.id.editProgramErrorValueInput)).setText("");
        shown(a, R.id.editProgramErrorValueRow).performClick();
        idle(100);
        pick(1);
        idle(300);
        assertEquals(1, temperature.getModel().getUnitType());
        assertEquals(stored, temperature.getModel().getErrorValue());
    }

    /**
     * The counter panel's range lands in the partition; its min and max pictures come back from
     * PictureUploadActivity as Org/3.png and Org/4.png; an empty step stops the upload with a
     * message until it is filled in again.
     */
    @Test
    public void counterRangePicturesAndFormCheck() throws Exception {
        ProgramActivity a = open();
        CountPartition count = (CountPartition) add(a, 13);
        type(a, R.id.max_value_edit, "500");
        type(a, R.id.min_value_edit, "10");
        type(a, R.id.step_value_edit, "5");
        type(a, R.id.init_value_edit, "120");
        // The counter hands back these values as strings; the step is read back as typed.
        assertEquals("500", count.getFormattedMaxValue());
        assertEquals("10", count.getFormattedMinValue());
        assertEquals("5", count.getStepValue());
        assertEquals("120", count.getFormattedInitValue());

        // A 20×10 PNG in the cache dir is the file picked for both limit pictures.
        File png = new File(context.getCacheDir(), "limit.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Value type item 3 is the picture type that the two picture rows below rely on.
        choose(a, R.id.min_value_type_layout, 3);
        // Each picture row with the request code it must start PictureUploadActivity with: 13 for
        // the min, 14 for the max.
        int[][] rows = {{R.id.min_value_picture_layout, 13}, {R.id.max_value_picture_layout, 14}};
        for (int[] row : rows) {
            a.findViewById(row[0]).performClick();
            ShadowActivity.IntentForResult upload = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(row[1], upload.requestCode);
            PictureUploadActivity picker = Robolectric.buildActivity(PictureUploadActivity.class, upload.intent).setup().get();
            // PictureUploadActivity starts its own chooser; answering it with the PNG makes the
            // activity finish with that Uri, which is then passed back to ProgramActivity under
            // the row's request.
            shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            shadowOf(a).receiveResult(upload.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            idle(300);
        }
        // The returned pictures are copied into Org as 3.png for the min and 4.png for the max.
        assertTrue(new File(count.getPartitionDir(), "Org/3.png").length() > 0);
        assertTrue(new File(count.getPartitionDir(), "Org/4.png").length() > 0);
        // the min picture (value type 3) is fitted into the partition's frames
        File fitted = new File(count.getPartitionDir(), "Bitmap/3.png");
        // Fitting into frames happens later, so this polls up to 100 rounds of idle(50).
        for (int i = 0; i < 100 && !fitted.isFile(); i++) {
            idle(50);
        }
        assertTrue(fitted.isFile());

        // Drains every start recorded so far, so the null check below sees only what the upload
        // click starts.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
        // With the step empty, upload must start nothing and show a dialog; after it is dismissed
        // and the step is filled again, upload goes on to SendActivity.
        type(a, R.id.step_value_edit, "");
        a.findViewById(R.id.upload_layout).performClick();
        idle(300);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        type(a, R.id.step_value_edit, "5");
        a.findViewById(R.id.upload_layout).performClick();
        follow(a, SendActivity.class);
    }

    /** A counter min typed with a trailing dot up to the max is taken back; the stored min stays. */
    @Test
    public void counterMinUpToTheMaxIsTakenBack() throws Exception {
        ProgramActivity a = open();
        CountPartition count = (CountPartition) add(a, 13);
        type(a, R.id.max_value_edit, "500");
        type(a, R.id.min_value_edit, "10");
        // A min of "500." reaches the max of 500, so it is taken back and the model keeps 10.
        type(a, R.id.min_value_edit, "500.");
        assertEquals("10", count.getFormattedMinValue());
    }

    /**
     * The add menu follows the card: a card without counters offers no counter; on a card with
     * counters but no temperature/humidity the item after Time makes the counter, and only one.
     */
    @Test
    public void addMenuFollowsTheCard() throws Exception {
        // open reads CardType from this in-memory model, so the add menu changes without touching
        // the database.
        display.getDisplayConfig().getDisplayModel().setCardType(20);
        ProgramActivity a = open();
        a.findViewById(R.id.add_effect).performClick();
        idle(100);
        // Card 20 offers 12 partition types.
        assertEquals(12, menuSize());
        a.finish();

        DatabaseManager db = DatabaseManager.getInstance();
        db.init(context);
        // Clearing TempHumidity for card 66 in CardInfo leaves 11 menu items, and item 10, the one
        // after Time, makes the counter.
        db.getDatabase().execSQL("update CardInfo set TempHumidity = ? where CardType = ?", new Object[] {0, 66});
        db.release();
        display.getDisplayConfig().getDisplayModel().setCardType(66);
        a = open();
        // The counter is picked twice, yet only one may be added.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.add_effect).performClick();
            idle(100);
            assertEquals(11, menuSize());
            pick(10);
            idle(500);
        }
        // Counts type-13 partitions; with the program's own partition the total must be 2.
        int counters = 0;
        for (PartitionRenderer p : (List<PartitionRenderer>) a.getProgramController().getPartitions()) {
            counters += p.getPartitionModel().getPartitionType() == 13 ? 1 : 0;
        }
        assertEquals(1, counters);
        assertEquals(2, a.getProgramController().getPartitions().size());
    }

    /** The number of items in the newest popup window's list. */
    static int menuSize() throws Exception {
        // Same newest-popup lookup as pick, returning the list adapter's item count.
        Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> roots = (List<View>) f.get(WindowManagerGlobal.getInstance());
        return firstList(roots.get(roots.size() - 1)).getAdapter().getCount();
    }

    /** Starts the activity the screen started last, as the app does. */
    static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
        // Polls up to 100 rounds of idle(100), because some starts come only after background
        // work. If nothing starts, next stays null and the lines below fail.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(100);
            next = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The preview plays the edited program; the upload sends it to the card (command 27). */
    @Test
    public void previewPlaysAndUploadReachesTheCard() throws Exception {
        ProgramActivity a = open();
        add(a, 2);
        type(a, R.id.edit_weather_content, "Open 9-5");

        a.findViewById(R.id.preview).performClick();
        ProgramPreviewActivity preview = follow(a, ProgramPreviewActivity.class);
        idle(1000);
        // programCtrl is a private field of the preview; it must hold the program partition and
        // the text, with the typed text.
        PartitionManager played = ReflectionHelpers.getField(preview, "programCtrl");
        assertEquals(2, played.getPartitions().size());
        assertEquals("Open 9-5", ((TextDrawable) played.getPartitions().get(1)).getTextModel().getText());

        // The upload is started from a newly opened editor.
        a = open();
        a.findViewById(R.id.upload_layout).performClick();
        SendActivity send = follow(a, SendActivity.class);
        // The send reaches the card over the network, so this polls up to 300 rounds of idle(50)
        // for card.program() to be non-empty.
        for (int i = 0; i < 300 && card.program().length == 0; i++) {
            idle(50);
        }
        assertTrue(card.program().length > 0);
    }

    /** Adds a partition of the type through the add menu. */
    static PartitionRenderer add(ProgramActivity a, int type) throws Exception {
        // Menu items are in type order, so type t is item t - 1. Waits up to 40 rounds of idle(50)
        // for the new partition to be selected, then 300 ms more for its panel to show.
        a.findViewById(R.id.add_effect).performClick();
        idle(100);
        pick(type - 1);
        for (int i = 0; i < 40 && a.getProgramController().getSelected().getPartitionModel().getPartitionType() != type; i++) {
            idle(50);
        }
        idle(300);
        return a.getProgramController().getSelected();
    }

    /** Waits for the partition's Bitmap folder to hold the frames, and returns the first. */
    static Bitmap frames(PartitionRenderer p, int count) throws Exception {
        // Frames are files named by index in Bitmap; this waits up to 200 rounds for index count -
        // 1 to exist and then decodes 0.png. If the wait times out, opening 0.png may throw.
        File dir = new File(p.getPartitionDir(), "Bitmap");
        for (int i = 0; i < 200 && !new File(dir, (count - 1) + ".png").isFile(); i++) {
            idle(50);
        }
        try (FileInputStream in = new FileInputStream(new File(dir, "0.png"))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Waits for the partition's first frame to be red at x, and returns it. */
    static Bitmap redAt(PartitionRenderer p, int x) throws Exception {
        Bitmap frame = frames(p, 1);
        // Frames are redrawn after edits, so frame 0 is reloaded up to 100 times until the pixel
        // at x on the middle row is pure red; the last frame read is returned even if it never is.
        for (int i = 0; i < 100 && (frame == null || frame.getPixel(x, frame.getHeight() / 2) != Color.RED); i++) {
            idle(50);
            frame = frames(p, 1);
        }
        return frame;
    }

    /**
     * Fill paint in pure red, for drawing the red third of the test picture.
     */
    static Paint red() {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        return paint;
    }

    /**
     * Written to a .gif file for the animation partition, where it must yield two frames, and cut
     * short by one byte in the decoding test.
     */
    static final byte[] TWO_FRAME_GIF = {71, 73, 70, 56, 57, 97, 4, 0, 4, 0, -127, 0, 0, -1, 0, 0, 0, 0, -1, 0, -1, 0, 0, 0, 0, 33, -1, 11, 78, 69, 84, 83, 67, 65, 80, 69, 50, 46, 48, 3, 1, 0, 0, 0, 33, -7, 4, 0, 10, 0, 0, 0, 44, 0, 0, 0, 0, 4, 0, 4, 0, 0, 2, 10, 4, 8, 16, 32, 64, -128, 0, 1, 2, 5, 0, 33, -7, 4, 0, 10, 0, 0, 0, 44, 0, 0, 0, 0, 4, 0, 4, 0, 0, 2, 10, 76, -104, 48, 97, -62, -124, 9, 19, 38, 5, 0, 59};

    /**
     * A picked picture comes back from PictureUploadActivity and is fitted into the picture
     * partition; a GIF picked for the animation partition becomes its frames.
     */
    @Test
    @Config(shadows = LauncherSurface.class)
    public void pictureIsFittedAndGifBecomesFrames() throws Exception {
        ProgramActivity a = open();
        PartitionRenderer picture = add(a, 3);
        // a new picture partition starts from the default picture (drawable orgpic), drawn into its frame
        assertTrue(new File(picture.getPartitionDir(), "Org/org.png").length() > 0);
        assertTrue(frames(picture, 1) != null);
        File png = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 300×40 picture, black with its left 100 pixels red, so the fitted frame is red at
            // its left edge and, after a 180-degree turn, at its right edge.
            Bitmap picked = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
            picked.eraseColor(Color.BLACK);
            new Canvas(picked).drawRect(0, 0, 100, 40, red());
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(R.id.program_property_image_picture_button).performClick();
        ShadowActivity.IntentForResult upload = shadowOf(a).getNextStartedActivityForResult();
        // The picture button starts PictureUploadActivity for a result with request code 5, and
        // that activity in turn asks for content with ACTION_GET_CONTENT.
        assertEquals(5, upload.requestCode);
        PictureUploadActivity picker = Robolectric.buildActivity(PictureUploadActivity.class, upload.intent).setup().get();
        Intent getContent = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // Answering the chooser with the file Uri must make the picker finish; its result is then
        // passed to ProgramActivity under the original request.
        shadowOf(picker).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(picker.isFinishing());
        shadowOf(a).receiveResult(upload.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Bitmap fitted = redAt(picture, 0);
        // The fitted frame matches the inner width and height the partition reports.
        assertEquals(picture.getInnerWidthUnits((byte) 0, 1), fitted.getWidth());
        assertEquals(picture.getInnerHeightUnits((byte) 0, 1), fitted.getHeight());
        assertEquals(Color.RED, fitted.getPixel(0, 10));
        // the panel's rotate menu, 180 degrees: the red third goes to the right
        choose(a, R.id.program_property_image_rotate_row, 2);
        // redAt waits until the redraw has moved the red to the last column.
        Bitmap turned = redAt(picture, fitted.getWidth() - 1);
        assertEquals(Color.RED, turned.getPixel(fitted.getWidth() - 1, 10));
        assertEquals(Color.BLACK, turned.getPixel(0, 10));

        // A new animation partition also starts from the default picture in Org/org.png.
        PartitionRenderer animation = add(a, 4);
        assertTrue(new File(animation.getPartitionDir(), "Org/org.png").length() > 0);
        File gif = new File(context.getCacheDir(), "picked.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(TWO_FRAME_GIF);
        }
        a.findViewById(R.id.text_animation).performClick();
        // The animation button starts AnimationUploadActivity for a result. Its answer, the GIF's
        // Uri, is given to ProgramActivity directly, without running that activity.
        ShadowActivity.IntentForResult media = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AnimationUploadActivity.class.getName(), media.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(media.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        // The GIF must become frames 0.png and 1.png and an image count of 2.
        assertTrue(frames(animation, 2) != null);
        assertEquals(2, ((AnimationPartition) animation).getModel().getImageNum());

        // the preview plays it: at the program's left edge its frame moves on as the view draws
        ((EditText) shown(a, R.id.x_edit)).setText("0");
        // Gives the x edit time to reach the model before the preview copies the program.
        idle(300);
        a.findViewById(R.id.preview).performClick();
        ProgramPreviewActivity preview = follow(a, ProgramPreviewActivity.class);
        View canvas = preview.findViewById(R.id.programView_programPreview);
        // The preview canvas is laid out wider than it is high.
        assertTrue(canvas.getLayoutParams().height < canvas.getLayoutParams().width);
        PartitionManager played = ReflectionHelpers.getField(preview, "programCtrl");
        PartitionRenderer frames = (PartitionRenderer) played.getPartitions().get(played.getPartitions().size() - 1);
        java.util.Set<Integer> shownFrames = new java.util.HashSet<>();
        // Reads getEndRow while the preview runs, up to 40 rounds of idle(50); two distinct values
        // show the frame moves on.
        for (int i = 0; i < 40 && shownFrames.size() < 2; i++) {
            idle(50);
            shownFrames.add(frames.getEndRow());
        }
        assertEquals(2, shownFrames.size());
        // drawn across its whole width (zoom 3), not cut off at its height
        Bitmap screen = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(screen));
        // At zoom 3 the partition's right end lies at width × 3 on screen; a pixel 6 columns
        // inside it on row 30 must be painted, not black.
        assertTrue(screen.getPixel(frames.getPartitionModel().getWidth() * 3 - 6, 30) != Color.BLACK);
    }

    /** A picked GIF whose file ends before its trailer byte still ends its decoding. */
    @Test
    public void gifCutBeforeItsTrailerEndsDecoding() throws Exception {
        GifDecoder decoder = new GifDecoder();
        // The decoder takes its path through its public field before decoding.
        decoder.path = new File(context.getCacheDir(), "cut").getPath();
        // Drops only the array's last byte.
        byte[] cut = java.util.Arrays.copyOf(TWO_FRAME_GIF, TWO_FRAME_GIF.length - 1);
        // Decoding runs on a daemon thread so that a decoder stuck on the cut input cannot hold
        // the JVM open; join waits at most 10 s, and the thread must have ended by then.
        Thread decoding = new Thread(() -> decoder.decode(new java.io.ByteArrayInputStream(cut)));
        decoding.setDaemon(true);
        decoding.start();
        decoding.join(10000);
        assertFalse(decoding.isAlive());
    }

    /** The view of that id in the panel on show. */
    static View shown(ProgramActivity a, int id) {
        // Panels are children of right_layout, searched from the last child back. Panels of other
        // partitions may hold the same id, so only visible panels count, and the later one wins.
        ViewGroup panels = a.findViewById(R.id.right_layout);
        for (int i = panels.getChildCount() - 1; i >= 0; i--) {
            View panel = panels.getChildAt(i);
            if (panel.getVisibility() == View.VISIBLE && panel.findViewById(id) != null) {
                return panel.findViewById(id);
            }
        }
        // No visible panel holds the id; the test fails with the id number.
        throw new AssertionError("no view " + id);
    }

    /** Runs the picker the panel started: checks grid item pos, confirms, returns the result. */
    static void pickInGrid(ProgramActivity a, Class<? extends Activity> type, int grid, int pos, int confirm) throws Exception {
        // The picker may start only after posted work, so this polls up to 100 rounds of idle(50).
        // The picker is then built from that exact intent so its result can be routed back.
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 100 && request == null; i++) {
            idle(50);
            request = shadowOf(a).getNextStartedActivityForResult();
        }
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(type, request.intent).setup().get();
        idle(300);
        ((ViewGroup) picker.findViewById(grid)).getChildAt(pos).findViewById(R.id.checkbox).performClick();
        // Ticking the checkbox in grid child pos and confirming sets the picker's result, which is
        // then passed to ProgramActivity.
        picker.findViewById(confirm).performClick();
        shadowOf(a).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(500);
    }

    /** With the cool text centred, which has no auto interval, the interval picked is stored. */
    @Test
    public void coolTextIntervalPickedIsStored() throws Exception {
        ProgramActivity a = open();
        CoolPartitionView cool = (CoolPartitionView) add(a, 5);
        // The align button is tapped before the interval row is opened.
        shown(a, R.id.iv_text_align).performClick();
        idle(300);
        shown(a, R.id.ll_interval).performClick();
        idle(100);
        // Interval item 5 is stored as interval 5.
        pick(5);
        idle(300);
        assertEquals(5, cool.getCoolModel().getFontInterval());
    }

    /**
     * The pickers hand their choice back to the panel: a colour effect, a cool-text style, a cool
     * background from the gallery and an uploaded background picture.
     */
    @Test
    public void pickersReturnTheirChoice() throws Exception {
        ProgramActivity a = open();
        TextDrawable text = (TextDrawable) add(a, 2);
        shown(a, R.id.layout_dynamic_background).performClick();
        // Grid swatch 1 is stored as colour-effect content "203".
        pickInGrid(a, ImageGridActivity.class, R.id.gridview, 1, R.id.btn_ok);
        assertEquals("203", text.getTextModel().getColorEffectContent());

        CoolPartitionView cool = (CoolPartitionView) add(a, 5);
        shown(a, R.id.layout_in_effect).performClick();
        pickInGrid(a, CoolTextGridActivity.class, R.id.grid_view, 1, R.id.btn_confirm);
        // The style picked at grid position 1 must show up in the cool content string.
        assertTrue(cool.getCoolModel().getCoolContent().contains("2"));

        shown(a, R.id.cool_pick_relative).performClick();
        pickInGrid(a, CoolBackgroundImageGridActivity.class, R.id.grid_view, 0, R.id.btn_confirm);
        assertTrue(cool.getPartitionModel().getCoolBackgroundFlag());
        // Kept so the user upload below can be shown to add to the gallery content: the content
        // string must grow.
        String gallery = cool.getPartitionModel().getCoolBackgroundContent();

        File png = new File(context.getCacheDir(), "background.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shown(a, R.id.cool_add_text).performClick();
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 100 && request == null; i++) {
            idle(50);
            request = shadowOf(a).getNextStartedActivityForResult();
        }
        // UserUploadActivity starts its own chooser; answering it with the PNG returns the Uri,
        // which ProgramActivity stores under UserBackground.
        UserUploadActivity upload = Robolectric.buildActivity(UserUploadActivity.class, request.intent).setup().get();
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(a).receiveResult(request.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        idle(500);
        assertTrue(new File(cool.getPartitionDir(), "UserBackground").list().length > 0);
        assertTrue(cool.getPartitionModel().getCoolBackgroundContent().length() > gallery.length());
    }

    /** The colour-effect and cool background pickers left with the back key change nothing. */
    @Test
    public void pickersLeftWithBackChangeNothing() throws Exception {
        ProgramActivity a = open();
        TextDrawable text = (TextDrawable) add(a, 2);
        for (int row : new int[] {R.id.layout_dynamic_background, R.id.cool_pick_relative}) {
            shown(a, row).performClick();
            ShadowActivity.IntentForResult request = null;
            for (int i = 0; i < 100 && request == null; i++) {
                idle(50);
                request = shadowOf(a).getNextStartedActivityForResult();
            }
            // RESULT_CANCELED with no data is what leaving with the back key returns; both
            // contents must stay empty strings.
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        }
        assertEquals("", text.getTextModel().getColorEffectContent());
        assertEquals("", text.getPartitionModel().getCoolBackgroundContent());
    }

    /**
     * A colour effect picked for a subtitle and for a text partition (two swatches) keeps their
     * text drawn, now in the effect's colours: the red font alone has no green.
     */
    @Test
    public void colourEffectsKeepTheTextDrawn() throws Exception {
        ProgramActivity a = open();
        for (int type = 1; type <= 2; type++) {
            PartitionRenderer p = add(a, type);
            shown(a, R.id.layout_dynamic_background).performClick();
            // type × 4 - 4 picks swatch 0 for the subtitle (type 1) and swatch 4 for the text
            // (type 2).
            pickInGrid(a, ImageGridActivity.class, R.id.gridview, type * 4 - 4, R.id.btn_ok);
            int green = 0;
            // Scans every pixel of frame 0 for the largest green component and reloads the frame
            // until it reaches 0x80 or 100 tries pass.
            for (int i = 0; i < 100 && green < 0x80; i++) {
                idle(50);
                Bitmap frame = frames(p, 1);
                for (int x = 0; x < frame.getWidth(); x++)
                    for (int y = 0; y < frame.getHeight(); y++)
                        green = Math.max(green, Color.green(frame.getPixel(x, y)));
            }
            assertTrue("frame " + type + " drawn in the effect's colours", green >= 0x80);
        }
    }

    /**
     * The weather search fills the text and subtitle partitions from the weather service (its
     * stand-in on weather.example, which the test's hosts file points at 127.0.0.1).
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void weatherSearchFillsTheTextPartition() throws Exception {
        FileServer server = new FileServer(context.getCacheDir().toPath());
        File trust = new File(context.getCacheDir(), "weather-trust.p12");
        // FileServer answers weather queries on port 18935 for the given host name and writes the
        // trust store for its certificate to this path.
        server.startWeather(18935, "weather.example", trust.toPath());
        // The default HTTPS socket factory is process-wide, so it is saved here and put back in
        // finally.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(trust)) {
                store.load(in, "changeit".toCharArray());
            }
            // Builds a TLS context that trusts the PKCS12 store written by FileServer, so
            // HttpsURLConnection accepts its certificate.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            // Locale index 0 is set under the zh-rCN qualifier, and set again in finally.
            LocaleHelper.getInstance().updateLocale(context, 0);

            ProgramActivity a = open();
            TextDrawable text = (TextDrawable) add(a, 2);
            type(a, R.id.edit_weather_city_name, "北京");
            shown(a, R.id.btn_edit_refresh).performClick();
            // The query runs over the network; polls up to 100 rounds of idle(100) until the text
            // starts with the city.
            for (int i = 0; i < 100 && !text.getTextModel().getText().startsWith("北京"); i++) {
                idle(100);
            }
            // The filled text starts with the city and the date label and holds the temperature
            // label; on failure the message shows the text.
            assertTrue(text.getTextModel().getText(), text.getTextModel().getText().startsWith("北京:日期:"));
            assertTrue(text.getTextModel().getText().contains("气温:"));

            SubtitleElement subtitle = (SubtitleElement) add(a, 1);
            type(a, R.id.etCity, "上海");
            // The subtitle panel has its own city field and search button, and the result must
            // start with that city and the date label.
            shown(a, R.id.llSearch).performClick();
            for (int i = 0; i < 100 && !subtitle.getSubtitle().getText().startsWith("上海"); i++) {
                idle(100);
            }
            assertTrue(subtitle.getSubtitle().getText(), subtitle.getSubtitle().getText().startsWith("上海:日期:"));
        } finally {
            LocaleHelper.getInstance().updateLocale(context, 0);
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            server.stop();
        }
    }

    /** The lunar panel's holiday list comes back from HolidayActivity into the partition. */
    @Test
    public void holidaysComeBackToTheLunarPanel() throws Exception {
        ProgramActivity a = open();
        NongliPartitionView lunar = (NongliPartitionView) add(a, 9);
        shown(a, R.id.txt_holiday_setting).performClick();
        // The holiday row starts HolidayActivity for a result, and the activity is built from that
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        HolidayActivity holidays = Robolectric.buildActivity(HolidayActivity.class, request.intent).setup().get();
        idle(300);
        ViewGroup list = holidays.findViewById(R.id.listHoliday);
        // the Spring Festival (type 1) falls on a lunar date
        assertEquals(context.getString(R.string.nongli) + "1" + context.getString(R.string.month) + "1" + context.getString(R.string.day),
                ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.txtDate)).getText().toString());
        // Ticks the first two rows and unticks the third, whatever their starting state, so the
        // saved choice is known.
        for (int i = 0; i < 2; i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.cboSelect);
            if (!box.isChecked()) {
                box.performClick();
            }
        }
        CheckBox third = list.getChildAt(2).findViewById(R.id.cboSelect);
        if (third.isChecked()) {
            third.performClick();
        }
        // a holiday added with its date typed as month-day keeps that month and day
        holidays.findViewById(R.id.buttonAddHoliday).performClick();
        android.app.Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.he_name_edittext)).setText("Test day");
        ((EditText) edit.findViewById(R.id.he_date_picker)).setText("12-24");
        // The date is typed as month-day text; the added holiday must keep month 12 and day 24.
        edit.findViewById(R.id.dialog_ok).performClick();
        // The added holiday is the last entry in the adapter's list.
        List<?> all = ((ui.adapter.HolidayListAdapter) ((android.widget.ListView) list).getAdapter()).getHolidays();
        com.fk189.fkshow.model.HolidayModel added = (com.fk189.fkshow.model.HolidayModel) all.get(all.size() - 1);
        assertEquals("Test day 12-24", added.getName() + " " + added.getMonth() + "-" + added.getDay());
        holidays.findViewById(R.id.buttonDone).performClick();
        // Done sets HolidayActivity's result; passing it back gives the lunar partition its
        // holiday content.
        shadowOf(a).receiveResult(request.intent, shadowOf(holidays).getResultCode(), shadowOf(holidays).getResultIntent());
        idle(300);
        String chosen = lunar.getNongliModel().getHolidaysContent();
        // Only ticked rows are saved: the first two names appear and the third's does not.
        assertTrue(chosen, chosen.contains("春节") && chosen.contains("元宵节") && !chosen.contains("端午节"));
    }

    /** Rotating turns the program and its partitions; delete takes the selected partition out; back closes. */
    @Test
    public void rotateDeleteAndBack() throws Exception {
        ProgramActivity a = open();
        PartitionManager c = a.getProgramController();
        PartitionRenderer text = add(a, 2);
        // One tap sets orientation 1 on the program and on each partition.
        a.findViewById(R.id.orientation).performClick();
        idle(500);
        assertEquals(1, c.getScreen().getProgram().getOrientationT());
        assertEquals(1, text.getPartitionModel().getOrientationT());

        // cancel removes the selected partition after confirmation; the program's own partition
        // (type 0) remains and becomes selected.
        a.findViewById(R.id.cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        idle(1500);
        assertEquals(1, c.getPartitions().size());
        assertEquals(0, c.getSelected().getPartitionModel().getPartitionType());

        // left_icon acts as back; after 1.5 s the activity must be finishing.
        a.findViewById(R.id.left_icon).performClick();
        idle(1500);
        assertTrue(a.isFinishing());
    }

    /** The clock's dial is drawn in the middle of a partition wider than high. */
    @Test
    public void clockDialIsCentredInAWidePartition() throws Exception {
        ProgramActivity a = open();
        ClockFaceView clock = (ClockFaceView) add(a, 6);
        clock.getPartitionModel().setWidth(64);
        clock.getPartitionModel().setHeight(32);
        clock.getPartitionModel().setX(0);
        Bitmap b = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        Rect r = new Rect(0, 0, 64, 32);
        // Draws the decorations straight into a 64×32 bitmap, with the same rect for both rect
        // arguments.
        clock.drawDecorations(new Canvas(b), new Paint(), r, r, 1f, false, true);
        // left starts past the last column and right before the first, so if no pixel matches,
        // right stays -1 and the check fails.
        int left = 64, right = -1;
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 64; x++)
                if ((b.getPixel(x, y) & 0xFFFFFF) == (clock.getClockModel().getPoint369RGB() & 0xFFFFFF)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
        // Pixels in getPoint369RGB's colour, ignoring alpha, must exist and sit around the middle:
        // a dial centred in 64 columns gives left + right near 62 (for example 16 and 46), and the
        // check allows 4 either way.
        assertTrue(left + ".." + right, right > 0 && Math.abs(left + right - 62) <= 4);
    }
}
