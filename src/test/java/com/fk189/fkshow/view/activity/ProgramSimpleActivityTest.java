/*
 * Drives ProgramSimpleActivity under Robolectric with native graphics, starting from the fkshow.db
 * asset copied into the app's database directory. setUp resets static database fields, starts the
 * activity and polls until its load task has finished. tearDown destroys the activity and waits
 * until no other thread is running code in "app." classes. Tests reach private fields such as
 * currentProgram, currentDisplay and the popup listeners by reflection, and act through clicks,
 * listener calls or activity results. They pump the main looper and poll with waitFor for
 * background work before asserting on partitions, saved files or started intents.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.app.Dialog;
import android.widget.ListView;

import app.display.PartitionManager;
import app.display.PartitionRenderer;
import app.picker.ListItem;
import app.picker.MenuPopup;

import com.fk189.fkshow.R;

import R.DeviceState;
import R.Packet;
import R.SaveData;
import app.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The simple editor, the screen the app opens on: it creates the first display and program, and
 * edits, lays out and sends it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramSimpleActivityTest {

    private Context context;
    /**
     * Kept so tearDown and the lifecycle tests can drive the same activity through pause, stop,
     * restart and destroy.
     */
    private org.robolectric.android.controller.ActivityController<ProgramSimpleActivity> controller;
    /**
     * Reassigned in the language test, because there the controller's activity is read again after
     * the screen is recreated.
     */
    private ProgramSimpleActivity activity;

    @Before
    public void setUp() throws Exception {
        // The three static fields are nulled before the copy and the start, so each test opens the
        // freshly copied database rather than a handle cached by an earlier test's application.
        for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"},
                {"app.db.DatabaseManager", "helper"}, {"app.db.DatabaseManager", "database"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // Copies the asset from the "db" asset folder into the parent directory of the path
        // Android gives for fkshow.db, so the activity finds a seeded database on its first start.
        FileUtils.copyAssetFile(context.getAssets(), "fkshow.db", "db", context.getDatabasePath("fkshow.db").getParent());
        controller = Robolectric.buildActivity(ProgramSimpleActivity.class).setup();
        activity = controller.get();
        // The program can be set before the load task ends, so the wait also requires the task to
        // be FINISHED; otherwise its later work could change the partitions under a test.
        waitFor(() -> program() != null && program().getPartitions().size() >= 2
                && ((android.os.AsyncTask) field("loadTask")).getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /** The editor's timer and render workers run on their own threads: they end before the next test. */
    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // Polls up to 200 times at 25 ms, about 5 s. Any thread other than the test thread with a
        // stack frame in a class whose name starts with "app." counts as a worker still running.
        waitFor(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement f : t.getValue())
                    if (t.getKey() != Thread.currentThread() && f.getClassName().startsWith("app.")) return false;
            return true;
        });
    }

    /**
     * Read on every call, so after a program switch or a recreation it returns whatever the
     * activity holds now, not a value cached by the test.
     */
    private PartitionManager program() throws Exception {
        Field field = ProgramSimpleActivity.class.getDeclaredField("currentProgram");
        field.setAccessible(true);
        return (PartitionManager) field.get(activity);
    }

    private void idle() {
        // Runs only tasks already queued on the main looper; it does not wait for background
        // threads, which is what waitFor is for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is checked before any sleep, so a condition that is already true returns
        // at once. Each retry sleeps 25 ms and then idles the main looper, so results that worker
        // threads post back are delivered.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After about 5 s with the condition still false, this assertion fails the test instead of
        // letting it go on with stale state.
        assertTrue(done.call());
    }

    private Object field(String name) throws Exception {
        Field field = ProgramSimpleActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /** A view of the panel now shown. */
    private android.view.View panel(int id) {
        // Hidden fragments are skipped, so a view id that exists in several panels resolves to the
        // panel on screen. Null means no visible panel has the id, which callers use as a wait
        // condition.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (!f.isHidden() && f.getView() != null && f.getView().findViewById(id) != null)
                return f.getView().findViewById(id);
        }
        return null;
    }

    private java.util.List<Integer> types() throws Exception {
        java.util.List<Integer> types = new java.util.ArrayList<>();
        // Collects every partition's type and sorts the list, so a comparison such as [0, 1, 5, 6]
        // does not depend on list order.
        for (Object p : program().getPartitions())
            types.add((int) ((PartitionRenderer) p).getPartitionModel().getPartitionType());
        java.util.Collections.sort(types);
        return types;
    }

    private int type(int index) throws Exception {
        return ((PartitionRenderer) program().getPartitions().get(index)).getPartitionModel().getPartitionType();
    }

    @Test
    public void firstStartCreatesAProgramWithASubtitleAndRemembersIt() throws Exception {
        // On first start the program holds two partitions, and the one at index 1 has type 1.
        assertEquals(2, program().getPartitions().size());
        assertEquals(1, type(1));
        String saved = FileUtils.readSimple(context);
        // The remembered selection saved by FileUtils ends with a comma and the current program's
        // ID.
        assertTrue(saved, saved.endsWith("," + program().getScreen().getProgram().getProgramID()));
    }

    @Test
    public void subtitlePanelTextGoesIntoThePartition() throws Exception {
        // Opens the text panel for the partition at index 1; idle lets the fragment show before
        // the input is looked up.
        activity.findViewById(R.id.partition1_layout_text).performClick();
        idle();
        android.widget.EditText input = activity.findViewById(R.id.text_edit_input);
        input.setText("Hello");
        idle();
        // The partition at index 1 is read back as a SubtitleElement to check that the typed text
        // reached its model.
        app.display.SubtitleElement subtitle = (app.display.SubtitleElement) program().getPartitions().get(1);
        assertEquals("Hello", subtitle.getSubtitle().getText());
    }

    @Test
    public void eachPanelsMainSettingLandsInItsPartition() throws Exception {
        // the program's own panel: the play count
        activity.findViewById(R.id.partition0_layout).performClick();
        // Lets the program panel show so that panel() can find the play count field.
        idle();
        ((android.widget.EditText) panel(R.id.play_freq_edit)).setText("7");
        idle();
        // The typed "7" arrives as the number 7 in the program's play count.
        assertEquals(7, program().getScreen().getProgram().getPlayFreq());

        // As the removal test shows, menu position 4 adds a type 6 partition, read here as a
        // ClockFaceView; position 3 below adds type 7, a DatePartition.
        add(4);
        waitFor(() -> panel(R.id.integralSizeRow) != null);
        panel(R.id.integralSizeRow).performClick();
        idle();
        // The value handed to the picker helper is the value then asserted in the clock model.
        ProgramActivityTest.pick(2);
        idle();
        assertEquals(2, ((app.display.ClockFaceView) program().getSelected()).getClockModel().getIntegralPointSize());

        add(3);
        waitFor(() -> panel(R.id.date_format_row) != null);
        panel(R.id.date_format_row).performClick();
        idle();
        ProgramActivityTest.pick(1);
        idle();
        assertEquals(1, ((app.display.DatePartition) program().getSelected()).getDateModel().getDateFormatIndex());
    }

    /** A finger on a clock or date row's value text opens the row's picker. */
    @Test
    public void aTapOnAClockOrDateRowsValueOpensItsPicker() throws Exception {
        // The touch path through the panel's ScrollView is used instead of performClick, so the
        // row's touch handling is what opens the picker.
        add(4);
        waitFor(() -> panel(R.id.hourSizeText) != null);
        tapOn(panel(R.id.hourSizeText));
        ProgramActivityTest.pick(5);
        idle();
        assertEquals(5, ((app.display.ClockFaceView) program().getSelected()).getClockModel().getHourPointSize());

        add(3);
        waitFor(() -> panel(R.id.hour_text) != null);
        tapOn(panel(R.id.hour_text));
        ProgramActivityTest.pick(3);
        idle();
        assertEquals(3, ((app.display.DatePartition) program().getSelected()).getDateModel().getEquationHour());
    }

    /** A down and up at the middle of the view, given to the panel that scrolls it. */
    private void tapOn(android.view.View v) {
        // Walks up the parents to the first ScrollView, so the view must sit inside one.
        android.view.View root = v;
        while (!(root instanceof android.widget.ScrollView)) root = (android.view.View) root.getParent();
        int[] at = new int[2], rootAt = new int[2];
        v.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        // The tap point is the view's centre relative to the ScrollView. For example, a 200×60
        // view at window (100, 400) inside a root at (0, 300) gives x = 100 − 0 + 100 = 200 and y
        // = 400 − 300 + 30 = 130.
        float x = at[0] - rootAt[0] + v.getWidth() / 2f, y = at[1] - rootAt[1] + v.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up go to the same point, 50 ms apart, so the gesture is a tap and not a drag.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void addedTextPartitionTakesTheChosenLayout() throws Exception {
        // The add button shows the partition menu. The test then calls the menu's listener
        // directly with the item and position, instead of clicking inside the popup.
        activity.findViewById(R.id.add_partition_button).performClick();
        ListItem textItem = new ListItem(activity, "");
        textItem.highlighted = true;
        ((MenuPopup.OnMenuItemClickListener) field("partitionPopupListener")).onMenuItemClick(textItem, 1);
        idle();
        // with one partition there already, the layout is asked for
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Takes the first row of the layout chooser dialog.
        ListView choices = chooser.findViewById(R.id.dlg_list);
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        // the add's save selects the new partition after it joins the list
        waitFor(() -> program().getPartitions().size() == 3 && program().getSelected().getPartitionModel().getPartitionType() == 2);
        // two partitions split the area: side by side (2) or stacked (3)
        assertTrue(program().getLayoutMode() == 2 || program().getLayoutMode() == 3);
        // a press on their shared border, far from its start, takes both partitions
        com.fk189.fkshow.view.user.ProgramView.ProgramSimpleView view =
                (com.fk189.fkshow.view.user.ProgramView.ProgramSimpleView) field("programView");
        // Index 2 is the partition the add just created.
        com.fk189.fkshow.model.PartitionModel second = ((PartitionRenderer) program().getPartitions().get(2)).getPartitionModel();
        // In layout 3 (stacked) the point lies on the new partition's top edge, 3/4 of the way
        // across. In layout 2 (side by side) it lies on its left edge, 3/4 of the way down. For
        // example, x=64, y=0, 64×32 in mode 2 gives (64, 24).
        int x = second.getX() + (program().getLayoutMode() == 3 ? second.getWidth() * 3 / 4 : 0);
        int y = second.getY() + (program().getLayoutMode() == 2 ? second.getHeight() * 3 / 4 : 0);
        int scale = (Integer) viewField(view, "scale");
        // Turns model coordinates into view pixels: add the view's offset, then multiply by its
        // scale. With offsetX 2 and scale 3, x = 64 gives (64 + 2) × 3 = 198.
        view.onPressAt((x + (Integer) viewField(view, "offsetX")) * scale, (y + (Integer) viewField(view, "offsetY")) * scale);
        // Touch type 1 is the result expected for a press that takes both partitions.
        assertEquals(1, view.getTouchType());
    }

    private static Object viewField(Object view, String name) throws Exception {
        // getDeclaredField only finds fields declared on the runtime class itself, not inherited
        // ones, so the named fields must belong to the view's own class.
        Field field = view.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    private void add(int position) throws Exception {
        // Count taken before the add, so the wait below detects exactly one new partition.
        final int before = program().getPartitions().size();
        ListItem item = new ListItem(activity, "");
        item.highlighted = true;
        ((MenuPopup.OnMenuItemClickListener) field("partitionPopupListener")).onMenuItemClick(item, position);
        idle();
        // The latest dialog may be one left from an earlier step. The isShowing and list checks
        // only act on a chooser that is open now, which appears when partitions already exist.
        Dialog chooser = ShadowDialog.getLatestDialog();
        if (chooser != null && chooser.isShowing()) {
            ListView choices = chooser.findViewById(R.id.dlg_list);
            if (choices != null)
                choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        }
        // Returns only after the partition has joined the list, because the add completes off the
        // main thread.
        waitFor(() -> program().getPartitions().size() == before + 1);
        idle();
    }

    @Test
    public void coolTextClockAndDatePartitionsOpenTheirPanelsAndRemoveWorks() throws Exception {
        add(2);
        // Menu position 2 yields a type 5 partition, and the new partition becomes the selected
        // one.
        assertEquals(5, program().getSelected().getPartitionModel().getPartitionType());
        add(4);
        assertEquals(6, program().getSelected().getPartitionModel().getPartitionType());
        // Sorted types after two adds: the starting 0 and 1, plus 5 and 6.
        assertEquals(java.util.Arrays.asList(0, 1, 5, 6), types());
        // removing the first partition makes room for a date partition
        activity.findViewById(R.id.partition1_icon).performClick();
        // Confirms the removal in the dialog opened by the icon click.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        // Four partitions become three once the removal completes.
        waitFor(() -> program().getPartitions().size() == 3);
        add(3);
        assertEquals(7, program().getSelected().getPartitionModel().getPartitionType());
        assertEquals(4, program().getPartitions().size());
        assertTrue(types().contains(7));
    }

    /** Turned text has no auto interval row, so the row picked is the interval stored. */
    @Test
    public void coolTextIntervalOfTurnedTextIsTheRowPicked() throws Exception {
        // Position 2 adds the cool text partition whose panel has the font type picker.
        add(2);
        waitFor(() -> panel(R.id.text_edit_font_type_picker) != null);
        panel(R.id.text_edit_font_type_picker).performClick();
        panel(R.id.text_edit_char_interval_wrapper).performClick();
        idle();
        ProgramActivityTest.pick(5);
        idle();
        assertEquals(5, ((app.display.CoolPartitionView) program().getSelected()).getCoolModel().getFontInterval());
    }

    @Test
    public void coolBackgroundPickedOnItsScreenIsKeptOnReturn() throws Exception {
        // Turns the cool background on, then opens its picker screen for a result.
        panel(R.id.program_cool_background_switch).performClick();
        panel(R.id.program_cool_background_layout1).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The editor is paused and stopped, as it would be when another screen covers it.
        controller.pause().stop();
        // The picker is built from the same intent the editor started.
        CoolBackgroundImageGridActivity picker = Robolectric.buildActivity(CoolBackgroundImageGridActivity.class, intent).setup().get();
        ((android.widget.GridView) picker.findViewById(R.id.grid_view)).getChildAt(1).findViewById(R.id.checkbox).performClick();
        // Confirming sets the picker's result code and intent, which are handed back below.
        picker.findViewById(R.id.btn_confirm).performClick();
        // as Android returns: onRestart and onStart, the result, then onResume
        controller.restart();
        shadowOf(activity).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.resume();
        idle();
        assertTrue(program().getScreen().getPartitionModel().getCoolBackgroundFlag());
        // The stored content begins with the asserted file name for the entry at grid position 1.
        assertTrue(program().getScreen().getPartitionModel().getCoolBackgroundContent().startsWith("00000002.gif;"));
    }

    @Test
    public void nextAndPreviousProgramSwitchTheEditedProgram() throws Exception {
        // The current display is used to add a second program, ID "9001", with one partition of
        // type 1.
        app.display.ProgramManager display = (app.display.ProgramManager) field("currentDisplay");
        PartitionManager first = program();
        PartitionManager second = display.addProgram("9001", "Second");
        second.createPartition((byte) 1);
        activity.findViewById(R.id.next_program_button).performClick();
        // Compared by identity: the edited program must be that exact object.
        waitFor(() -> program() == second);
        // The switch is remembered: the saved selection now ends with the new program's ID.
        assertTrue(FileUtils.readSimple(context).endsWith(",9001"));
        activity.findViewById(R.id.prev_program_button).performClick();
        waitFor(() -> program() == first);
    }

    @Test
    public void displayReadBackIsImportedAsANewDisplay() throws Exception {
        // the card's program file, as the send job writes it from this display
        app.display.ProgramManager display = (app.display.ProgramManager) field("currentDisplay");
        activity.findViewById(R.id.partition1_layout_text).performClick();
        idle();
        ((android.widget.EditText) activity.findViewById(R.id.text_edit_input)).setText("Sale");
        PartitionRenderer subtitle = (PartitionRenderer) program().getPartitions().get(1);
        // Waits until the subtitle's first bitmap file exists and the partition reports
        // needsRedraw, before the program file is written from it.
        waitFor(() -> new java.io.File(subtitle.getPartitionDir(), "Bitmap/0.png").isFile() && subtitle.needsRedraw());
        java.io.File file = new java.io.File(context.getFilesDir(), "read.fkp");
        java.io.RandomAccessFile out = new java.io.RandomAccessFile(file, "rw");
        // Writes the display's program data into the file with a 2 MiB limit; the returned length
        // must be positive for the import to have something to read.
        int length = new animation.cache.ProgramSender(display, context).writeAll(out, 2 * 1024 * 1024, 1);
        out.close();
        assertTrue("file " + length, length > 0);
        // Builds the result the read-back screen would return: the file's path plus a device
        // packet sized to the current display's width and height.
        SaveData data = new SaveData();
        data.path = file.getPath();
        data.device = new DeviceState();
        data.device.packet = new Packet();
        data.device.packet.width = display.getDisplayConfig().getDisplayModel().getWidth();
        data.device.packet.height = display.getDisplayConfig().getDisplayModel().getHeight();
        app.display.DisplayListManager displays = (app.display.DisplayListManager) field("displayList");
        // Count taken before the import, so the wait can see exactly one new display.
        int before = displays.getDisplays().size();

        // Delivered as request code 12 with the ReadDisplayResult extra, just as the activity
        // would receive it.
        activity.onActivityResult(12, android.app.Activity.RESULT_OK, new Intent().putExtra("ReadDisplayResult", data));
        idle();
        // stored as a new display, which the editor then shows
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        // The import must both add a display and switch currentDisplay away from the old one.
        waitFor(() -> displays.getDisplays().size() == before + 1 && field("currentDisplay") != display);
        assertEquals(2, program().getPartitions().size());
        // The imported program keeps the typed subtitle text.
        assertEquals("Sale", ((app.display.SubtitleElement) program().getPartitions().get(1)).getSubtitle().getText());
    }

    @Test
    public void sendUploadsTheProgramToTheCard() throws Exception {
        // A CardStandIn for card type 66; getPort gives the port the display is pointed at.
        standin.CardStandIn card = new standin.CardStandIn(66);
        card.start(0);
        try {
            // the display reaches the card stand-in through its fixed-address setting
            app.display.ProgramManager display = (app.display.ProgramManager) field("currentDisplay");
            com.fk189.fkshow.model.DisplayModel model = display.getDisplayConfig().getDisplayModel();
            model.setCardType(66);
            model.setWiFiSelectMode(true);
            model.setWiFiFixedCardIP("127.0.0.1");
            model.setWiFiFixedPort(card.getPort());
            // The changed settings are written through DisplayDao, so code that loads the display
            // from the database sees the fixed address and port.
            app.db.DatabaseManager db = app.db.DatabaseManager.getInstance();
            db.init(context);
            new app.db.DisplayDao(db.getDatabase()).update(model);
            db.release();
            activity.findViewById(R.id.partition1_layout_text).performClick();
            idle();
            ((android.widget.EditText) activity.findViewById(R.id.text_edit_input)).setText("Sale");
            PartitionRenderer subtitle = (PartitionRenderer) program().getPartitions().get(1);
            // Sending waits until the subtitle's bitmap is written, so the upload includes the
            // rendered text.
            waitFor(() -> new java.io.File(subtitle.getPartitionDir(), "Bitmap/0.png").isFile() && subtitle.needsRedraw());

            // The send button starts SendActivity with command type 27 in its "map" extra.
            activity.findViewById(R.id.send_layout_2).performClick();
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(SendActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(27, ((Map) intent.getSerializableExtra("map")).get("CommandType"));
            // SendActivity is built from that intent so the job actually runs against the card.
            Robolectric.buildActivity(SendActivity.class, intent).setup();
            // The card has received a non-empty program.
            waitFor(() -> card.program().length > 0);
        } finally {
            // Stopped in finally, so the card is released even when an assertion fails.
            card.stop();
        }
    }

    @Test
    public void languageChoiceIsSavedAndTheRecreatedScreenShowsItsPanels() throws Exception {
        ((MenuPopup.OnMenuItemClickListener) field("toolbarPopupListener")).onMenuItemClick(new ListItem(activity, ""), 8);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ToolboxLanguageActivity language = Robolectric.buildActivity(ToolboxLanguageActivity.class, intent).setup().get();
        language.findViewById(R.id.EnglishText).performClick();
        shadowOf(activity).receiveResult(intent, shadowOf(language).getResultCode(), shadowOf(language).getResultIntent());
        idle();
        activity = controller.get();
        waitFor(() -> program() != null && ((android.os.AsyncTask) field("loadTask")).getStatus() == android.os.AsyncTask.Status.FINISHED);
        // English is saved as language 1.
        assertEquals(1, FileUtils.readLanguage(context));
        // After recreation the visible panel again has its text input.
        assertNotNull(panel(R.id.text_edit_input));
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        // the entries behind the password (0, 4, 10) are left to the password dialog
        Object[][] entries = {{1, SettingsBrightnessActivity.class}, {2, SettingsPowerActivity.class},
                {3, SettingsTimerActivity.class}, {5, MoreWifiPasswordActivity.class}, {6, ToolboxFontActivity.class},
                {7, SettingsFirmwareActivity.class}, {8, ToolboxLanguageActivity.class}, {9, MoreAboutActivity.class},
                {11, MoreExitLoginActivity.class}, {12, MoreExitActivity.class}};
        // One listener serves every entry. getNextStartedActivity consumes each intent, so every
        // loop pass sees only the intent its own entry started.
        MenuPopup.OnMenuItemClickListener menu = (MenuPopup.OnMenuItemClickListener) field("toolbarPopupListener");
        for (Object[] entry : entries) {
            menu.onMenuItemClick(new ListItem(activity, ""), (Integer) entry[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals("entry " + entry[0], ((Class) entry[1]).getName(), intent.getComponent().getClassName());
        }
    }
}
