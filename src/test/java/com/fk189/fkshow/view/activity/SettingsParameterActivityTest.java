/*
 * Drives the display-parameter settings screen under Robolectric against a freshly seeded
 * database. It clicks the screen's views as a user would and checks both what the screen launches
 * and what it writes back. Each test seeds one selected display through SettingsTestSupport and
 * opens the screen with the settings-menu start intent. Results from the pickers, command screens
 * and wizards it launches are fed back with receiveResult, so the screen's own result handling
 * runs. Most saves are checked twice: by the CommandType in the map extra of the next started
 * intent, and by reloading the selected display from the database.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import R.DeviceState;
import R.Packet;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.UISmartListModel;
import com.fk189.fkshow.model.UISmartStepModel;
import com.fk189.fkshow.view.user.NumberPicker.NumberPicker;

import app.display.SmartManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.FileServer;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsParameterActivityTest {

    /**
     * Local file server used only by the HTTPS pack test; it stays null in every other test, which
     * is why tearDown checks it before stopping it.
     */
    private FileServer web;

    @After
    public void tearDown() {
        // Removes the trust store properties that the pack test sets, so later tests in the same
        // JVM do not inherit them; clearing is harmless when they were never set.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        if (web != null) web.stop();
    }

    /**
     * Seeds a fresh database with one selected display, then builds the screen; setup() takes it
     * through create, start and resume so its views are filled from that display.
     */
    private SettingsParameterActivity open() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        return Robolectric.buildActivity(SettingsParameterActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
    }

    @Test
    public void valuePickedShowsThePickersLabelAndKeepsItWhenTheScreenReopens() throws Exception {
        SettingsParameterActivity activity = open();
        // Each row pairs the clickable layout that opens a picker with the text view that shows
        // the chosen label.
        int[][] rows = {{R.id.settings_parameter_lattice_layout, R.id.settings_parameter_lattice_text},
                {R.id.settings_parameter_line_on_time_layout, R.id.settings_parameter_line_on_time_text},
                {R.id.settings_parameter_row_sequence_layout, R.id.settings_parameter_row_sequence_text}};
        String[] picked = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i][0]).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivity();
            // The picker class is read from the started intent and built with that same intent, so
            // it gets exactly the extras the screen sent.
            android.app.Activity picker = Robolectric.buildActivity((Class<? extends android.app.Activity>) Class.forName(pick.getComponent().getClassName()), pick).setup().get();
            android.widget.TextView option;
            if (i == 0) {
                // The first picker is a list: a fresh row view for position 4 supplies the
                // expected label, and the item click selects that same position.
                android.widget.ListView list = picker.findViewById(R.id.listView);
                option = (android.widget.TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.scl_label_textview);
                list.performItemClick(null, 4, 4);
            } else {
                // The other two pickers expose a fixed option view that is clicked directly.
                option = picker.findViewById(i == 1 ? R.id.option2_TextView : R.id.tv_odd_even);
                option.performClick();
            }
            picked[i] = option.getText().toString();
            // Hands the picker's result intent back as if the picker had finished, so the screen's
            // result handling updates the label.
            shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            assertEquals(picked[i], ((android.widget.TextView) activity.findViewById(rows[i][1])).getText().toString());
        }
        activity.findViewById(R.id.common_save_layout).performClick();

        // A new instance reads the display back from the database, so matching labels prove the
        // choices were stored and not only shown.
        SettingsParameterActivity reopened = Robolectric.buildActivity(SettingsParameterActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
        for (int i = 0; i < rows.length; i++) {
            assertEquals(picked[i], ((android.widget.TextView) reopened.findViewById(rows[i][1])).getText().toString());
        }
    }

    @Test
    public void sizePastTheCardCapacityIsRefused() throws Exception {
        // The size edits take counts that saving multiplies by 32 and 16, as the next test shows,
        // so 900 by 90 asks for 28800 by 1440.
        SettingsParameterActivity activity = open();
        ((EditText) activity.findViewById(R.id.settings_parameter_area_width_edit)).setText("900");
        ((EditText) activity.findViewById(R.id.settings_parameter_area_height_edit)).setText("90");

        activity.findViewById(R.id.common_save_layout).performClick();

        // A refused save starts no activity, so no command is sent, and a toast gives the reason
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The screen is too large"));
    }

    @Test
    public void parametersAreSavedAndSentAsCommand15() throws Exception {
        SettingsParameterActivity activity = open();
        ((EditText) activity.findViewById(R.id.settings_parameter_name_edit)).setText("Hall");
        ((EditText) activity.findViewById(R.id.settings_parameter_area_width_edit)).setText("4");
        ((EditText) activity.findViewById(R.id.settings_parameter_area_height_edit)).setText("2");
        // gamma one step up with its +, red correction typed and taken with Done
        NumberPicker gamma = activity.findViewById(R.id.settings_parameter_gamma_picker);
        // Read before the click so the check does not depend on the seeded gamma value.
        int gammaBefore = gamma.getValue();
        gamma.getChildAt(3).performClick();
        EditText red = (EditText) ((NumberPicker) activity.findViewById(R.id.settings_parameter_red_picker)).getChildAt(1);
        red.setText("80");
        // The Done action is what commits the typed 80 to the red picker's value before saving.
        red.onEditorAction(EditorInfo.IME_ACTION_DONE);

        activity.findViewById(R.id.common_save_layout).performClick();

        // A valid save starts the send screen with a map whose CommandType 15 carries the
        // parameters.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(15, ((Map) send.getSerializableExtra("map")).get("CommandType"));
        DisplayModel saved = SettingsTestSupport.loadSelected();
        assertEquals("Hall", saved.getDisplayName());
        // Typed counts are scaled on save: 4 becomes 4 × 32 = 128 wide and 2 becomes 2 × 16 = 32
        // high.
        assertEquals(4 * 32, saved.getWidth());
        assertEquals(2 * 16, saved.getHeight());
        assertEquals(gammaBefore + 1, saved.getGammaCorrection());
        assertEquals(80, saved.getRedCorrection());
    }

    @Test
    public void backingOutAfterASizeChangeSavesAndClosesOnceThePartitionsAreRedrawn() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        app.db.DatabaseManager db = app.db.DatabaseManager.getInstance();
        db.init(org.robolectric.RuntimeEnvironment.getApplication());
        // Company 1, as on the displays and programs the app adds.
        db.getDatabase().execSQL("update Display set CompanyID = '1'");
        // The manager is released before ProgramManager loads the display.
        db.release();
        app.display.ProgramManager display = new app.display.ProgramManager(org.robolectric.RuntimeEnvironment.getApplication());
        display.loadDisplay();
        // One program with a partition gives the screen existing partitions to redraw when the
        // size changes.
        display.addProgram("p1", "Program").createPartition((byte) 2);
        ActivityController<SettingsParameterActivity> controller =
                Robolectric.buildActivity(SettingsParameterActivity.class, SettingsTestSupport.fromSettingsMenu()).setup();
        SettingsParameterActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.settings_parameter_area_width_edit)).setText("3");

        // Back after a size edit saves instead of closing at once; the screen finishes only after
        // the partitions are redrawn.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // Polls for at most 300 × 100 ms = 30 s, idling the main looper each round so posted
        // callbacks run, and stops early once the activity is finishing.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }

        assertTrue(activity.isFinishing());
        // The width typed as 3 must be stored as 3 × 32 = 96.
        controller.pause().stop().destroy();
        assertEquals(3 * 32, SettingsTestSupport.loadSelected().getWidth());
    }

    @Test
    public void layoutReadFromTheCardIsAppliedAfterConfirming() throws Exception {
        SettingsParameterActivity activity = open();
        // Reading from the card starts the send screen with command 1001.
        activity.findViewById(R.id.settings_parameter_send_layout).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(1001, ((Map) read.getSerializableExtra("map")).get("CommandType"));

        // A fake card reply whose card type matches the saved display, with a packet giving a 64
        // by 32 layout and colour type 1.
        DeviceState card = new DeviceState();
        card.cardInfo.cardType = SettingsTestSupport.loadSelected().getCardType();
        card.packet = new Packet();
        card.packet.width = 64;
        card.packet.height = 32;
        card.packet.colorType = 1;
        shadowOf(activity).receiveResult(read, android.app.Activity.RESULT_OK, new Intent().putExtra("CardSetting", card));
        // The reply is applied only after the confirmation dialog's positive button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();

        activity.findViewById(R.id.common_save_layout).performClick();
        assertEquals(15, ((Map) shadowOf(activity).getNextStartedActivity().getSerializableExtra("map")).get("CommandType"));
        DisplayModel saved = SettingsTestSupport.loadSelected();
        // Packet sizes are stored as given, without the 32 and 16 scaling of typed counts, and
        // packet colour type 1 is saved as 2.
        assertEquals(64, saved.getWidth());
        assertEquals(32, saved.getHeight());
        assertEquals(2, saved.getColorType());
    }

    @Test
    public void wizardResultIsKeptAsAProfileAndAppliedToTheDisplay() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        ActivityController<SettingsParameterActivity> controller =
                Robolectric.buildActivity(SettingsParameterActivity.class, SettingsTestSupport.fromSettingsMenu()).setup();
        SettingsParameterActivity activity = controller.get();

        // The smart test first probes the card with command 1003; a result with Support true makes
        // the screen start the first wizard step.
        activity.findViewById(R.id.settings_parameter_smart_test_textview).performClick();
        Intent probe = shadowOf(activity).getNextStartedActivity();
        assertEquals(1003, ((Map) probe.getSerializableExtra("map")).get("CommandType"));
        shadowOf(activity).receiveResult(probe, android.app.Activity.RESULT_OK, new Intent().putExtra("Support", true));
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsParameterSmartScanStep1Activity.class.getName(), wizard.getComponent().getClassName());

        // A wizard result with 4 control rows and 32 cells written as "column,row" over 4 columns
        // and 8 rows; for example, dot 13 gives "1,3".
        UISmartStepModel step = new UISmartStepModel();
        step.ControlRow = 4;
        step.BreakRow = 4;
        step.SelectBreakRow = 4;
        step.CellArrayList = new ArrayList();
        for (int dot = 0; dot < 32; dot++) {
            step.CellArrayList.add(dot % 4 + "," + dot / 4);
        }
        shadowOf(activity).receiveResult(wizard, android.app.Activity.RESULT_OK,
                new Intent().putExtra("returnType", 3).putExtra("SmartModel", step));
        // Cycles pause and resume before the naming dialog fragment is looked up by its tag.
        controller.pause().resume();

        android.app.Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.dlg_input)).setText("Hall module");
        ((EditText) dialog.getView().findViewById(R.id.dlg_input2)).setText("outdoor");
        // Confirming names the profile from the first input and stores the second input in its
        // Phone field, then saves and sends command 15.
        dialog.getView().findViewById(R.id.dlg_positive).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(15, ((Map) send.getSerializableExtra("map")).get("CommandType"));
        DisplayModel saved = SettingsTestSupport.loadSelected();
        SmartManager profiles = new SmartManager(activity);
        profiles.setMode(saved.getColorType());
        // The first user profile of a single/double colour display.
        assertEquals(20000, saved.getSmartSelectedIndex());
        UISmartListModel profile = profiles.findByIndex(20000);
        // The stored name gets a U+25B3 triangle prefix in front of the typed name.
        assertEquals("\u25B3Hall module", profile.Name);
        assertEquals(32, profiles.loadDetail(profile.Index).Width);
        assertEquals("outdoor", profiles.loadDetail(profile.Index).Phone);
    }

    @Test
    public void smartProfilePickedIsSentWithTheSmartScanType() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        // Loads the bundled profiles so the picker has an item to return.
        new SmartManager(org.robolectric.RuntimeEnvironment.getApplication()).initFromAssets();
        SettingsParameterActivity activity = Robolectric.buildActivity(SettingsParameterActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
        ((com.fk189.fkshow.view.user.SwitchView) activity.findViewById(R.id.settings_parameter_smart_switch)).setChecked(true);
        activity.findViewById(R.id.settings_parameter_smart_name_textview).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The picker's items arrive as a map inside the map extra; the entry under key 0 is sent
        // back as the selected item.
        Object profile = ((Map) ((Map) pick.getSerializableExtra("map")).get("ItemsStrList")).get(0);
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("SelectedItem", (java.io.Serializable) profile));

        activity.findViewById(R.id.common_save_layout).performClick();
        assertEquals(15, ((Map) shadowOf(activity).getNextStartedActivity().getSerializableExtra("map")).get("CommandType"));
        // The saved scan type value must carry the smart flag that Packet.BitFlags tests for.
        assertTrue(Packet.BitFlags.isSmart(SettingsTestSupport.loadSelected().getScanTypeValue()));
    }

    @Test
    public void checkFetchesTheSystemPackOverHttpsAndOffersItsProfiles() throws Exception {
        Path www = Files.createTempDirectory("www");
        Path pack = Files.createDirectories(www.resolve("uploads/SmartScan")).resolve("sysD.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack.toFile()))) {
            zip.putNextEntry(new ZipEntry("sysD.json"));
            zip.write("{\"count\":\"1\",\"smarts\":[{\"index\":\"0\",\"name\":\"P10 outdoor\"}]}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("0.json"));
            zip.write(("{\"phone\":\"\",\"name\":\"P10 outdoor\",\"width\":\"32\",\"height\":\"4\",\"UiHeight\":\"16\","
                    + "\"scannum\":\"4\",\"param1\":\"1\",\"dummy1\":\"0\",\"dummy2\":\"0\",\"dummy3\":\"0\",\"ScanData\":\"0,0\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        web = new FileServer(www);
        // Serves the directory on port 443, using trust.p12 in the same directory.
        web.startWeChat(443, www.resolve("trust.p12"));
        // Points the default JSSE trust store at that file, with its password, so HTTPS
        // connections opened afterwards in this JVM can validate the local server.
        System.setProperty("javax.net.ssl.trustStore", www.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        SettingsParameterActivity activity = open();
        // The check runs in the background, so the loop below waits for the downloaded profile.
        activity.findViewById(R.id.settings_parameter_smart_check_textview).performClick();
        SmartManager profiles = new SmartManager(activity);
        profiles.setMode(SettingsTestSupport.loadSelected().getColorType());
        // Polls for at most 100 × 100 ms = 10 s, idling the main looper each round, until the
        // manager lists any profile.
        for (int i = 0; i < 100 && profiles.listAll().isEmpty(); i++) {
            Thread.sleep(100);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }

        // Exactly the one profile from the index must be listed, with the width taken from its
        // detail file.
        assertEquals(1, profiles.listAll().size());
        assertEquals("P10 outdoor", ((UISmartListModel) profiles.listAll().get(0)).Name);
        assertEquals(32, profiles.loadDetail(0).Width);
    }

    @Test
    public void cardChosenInTheCardTypePickerIsSavedOnTheDisplay() throws Exception {
        SettingsParameterActivity activity = open();
        int before = SettingsTestSupport.loadSelected().getCardType();
        activity.findViewById(R.id.settings_parameter_card_layout).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The card-type picker is built with the screen's own start intent, so its result can be
        // handed back unchanged.
        SettingsParameterCardTypeActivity picker = Robolectric.buildActivity(SettingsParameterCardTypeActivity.class, pick).setup().get();

        picker.findViewById(R.id.cardTypeLayout).performClick();
        // The popup is the newest window.
        java.lang.reflect.Field views = android.view.WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        java.util.List<android.view.View> windows = (java.util.List<android.view.View>) views.get(android.view.WindowManagerGlobal.getInstance());
        android.widget.ListView cards = windows.get(windows.size() - 1).findViewById(R.id.listView);
        int other = -1;
        // Picks the first item whose text differs from the shown card name, so the save has a
        // different card to store.
        for (int i = 0; i < cards.getAdapter().getCount() && other < 0; i++) {
            if (!String.valueOf(((app.picker.ListItem) cards.getAdapter().getItem(i)).text).equals(((android.widget.TextView) picker.findViewById(R.id.cardNameView)).getText().toString())) {
                other = i;
            }
        }
        cards.performItemClick(null, other, other);
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        activity.findViewById(R.id.common_save_layout).performClick();
        assertEquals(15, ((Map) shadowOf(activity).getNextStartedActivity().getSerializableExtra("map")).get("CommandType"));
        int after = SettingsTestSupport.loadSelected().getCardType();
        assertTrue(after != before);
        // The screen's card label must equal the card name in the CardInfo extra of the picker's
        // result.
        assertEquals(((android.widget.TextView) activity.findViewById(R.id.settings_parameter_card_text)).getText().toString(),
                ((com.fk189.fkshow.model.CardInfoModel) shadowOf(picker).getResultIntent().getSerializableExtra("CardInfo")).getCardName());
    }
}
