/*
 * Robolectric tests for the smart-scan wizard steps: the data-polarity step, the single-path
 * candidate step and the LED-grid step. Each test builds a step activity from a "map" extra that
 * carries a UISmartStepModel or a DisplayModel. It answers every command 82 send, whose
 * SmartStepConfig sits in "Param1", by calling receiveResult on the same intent, and then checks
 * what the step hands on or returns. The single-path test talks to a CardStandIn listening on a
 * local port. Because the card field keeps it, tearDown stops it even when an assertion fails.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import R.SmartStepConfig;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.ModuleModel;

import app.db.DatabaseManager;
import app.db.ModuleDao;
import com.fk189.fkshow.model.UISmartStepModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Serializable;

import standin.CardStandIn;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmartScanWizardTest {

    /**
     * Stays null in the tests that never start a card, which is why tearDown checks for null.
     */
    private CardStandIn card;

    @After
    public void tearDown() {
        if (card != null) card.stop();
    }

    @Test
    public void dataPolarityStepSendsCommand82AndHandsItsResultToTheNextStep() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        Map<String, Object> map = new HashMap<>();
        map.put("SmartModel", new UISmartStepModel());
        Intent start = new Intent().putExtra("map", (Serializable) map);
        SettingsParameterSmartScanStep2Activity step2 = Robolectric.buildActivity(SettingsParameterSmartScanStep2Activity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(step2);

        // Opening the step lights the module: cmd 82, step 0 (data polarity), option 0.
        Intent send = shadow.getNextStartedActivity();
        Map sent = (Map) send.getSerializableExtra("map");
        assertEquals(82, sent.get("CommandType"));
        SmartStepConfig config = (SmartStepConfig) sent.get("Param1");
        assertEquals(0, config.timing.delay);
        assertEquals(0, config.timing.period);
        // Answering the send with RESULT_OK lets the step go on and accept input.
        shadow.receiveResult(send, Activity.RESULT_OK, new Intent());

        // The user says which state lit the LEDs: item value 2 is data polarity 1.
        step2.findViewById(R.id.smart_polarity_layout).performClick();
        Intent selector = shadow.getNextStartedActivity();
        ItemModel lit = new ItemModel();
        lit.setName("Lit");
        lit.setValue(2);
        // The selector returns its choice as an ItemModel under "SelectedItem".
        shadow.receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("SelectedItem", lit));

        step2.findViewById(R.id.smart_next_layout).performClick();
        Intent step3 = shadow.getNextStartedActivity();
        // Next must open step 3 and hand over the updated model under "SmartModel".
        assertEquals(SettingsParameterSmartScanStep3Activity.class.getName(), step3.getComponent().getClassName());
        UISmartStepModel handed = (UISmartStepModel) ((Map) step3.getSerializableExtra("map")).get("SmartModel");
        assertEquals(1, handed.DataPolarity);
        // The model handed on carries COMStatus false.
        assertTrue(!handed.COMStatus);
    }

    @Test
    public void aFailedSendLeavesTheDataPolarityStepUsable() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        Map<String, Object> map = new HashMap<>();
        map.put("SmartModel", new UISmartStepModel());
        SettingsParameterSmartScanStep2Activity step2 = Robolectric.buildActivity(SettingsParameterSmartScanStep2Activity.class,
                new Intent().putExtra("map", (Serializable) map)).setup().get();
        ShadowActivity shadow = shadowOf(step2);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        step2.findViewById(R.id.smart_polarity_layout).performClick();
        Intent selector = shadow.getNextStartedActivity();
        assertTrue(selector != null);
        assertEquals(SettingsParameterCommonSelectorActivity.class.getName(), selector.getComponent().getClassName());
    }

    @Test
    public void singlePathSendsTheChosenScanTypeCandidatesAndSavesOneAsAUserModule() throws Exception {
        DisplayModel display = SettingsTestSupport.seedWithSelectedDisplay();
        card = new CardStandIn(display.getCardType());
        card.start(0);
        display.setWiFiSelectMode(true);
        display.setWiFiFixedCardIP("127.0.0.1");
        display.setWiFiFixedPort(card.getPort());
        Map<String, Object> map = new HashMap<>();
        map.put("DisplayModel", display);
        Intent start = new Intent().putExtra("map", (Serializable) map);
        SettingsParameterSmartScanSingleStep1Activity single =
                Robolectric.buildActivity(SettingsParameterSmartScanSingleStep1Activity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(single);

        // The scan-type selector answers with value 2, named "1/4 scan".
        single.findViewById(R.id.scanTypeLayout).performClick();
        Intent selector = shadow.getNextStartedActivity();
        ItemModel quarter = new ItemModel();
        quarter.setName("1/4 scan");
        quarter.setValue(2);
        shadow.receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("SelectedItem", quarter));

        single.findViewById(R.id.footerRightLayout).performClick();
        // Idling commits the fragment transaction that adds the candidate list tagged
        // "SmartScanFragment".
        ShadowLooper.idleMainLooper();
        android.app.Fragment candidates = single.getFragmentManager().findFragmentByTag("SmartScanFragment");
        ListView list = candidates.getView().findViewById(R.id.ssi_item_list);
        assertTrue(list.getAdapter().getCount() > 1);
        // Known modules of other scan types may come first; the built candidates are all 1/4 scan.
        int quarterScan = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            app.display.LabelInfo candidate = (app.display.LabelInfo) list.getAdapter().getItem(i);
            // getSplitField0 of a candidate's key is compared with 2, the chosen scan type. More
            // than one match shows that several 1/4-scan candidates were built.
            if (app.display.BitFields.getSplitField0(candidate.key) == 2) quarterScan++;
        }
        assertTrue(quarterScan > 1);

        // The full scan steps through the candidates; paused, it stays on the one shown; going on, it steps again.
        shadowOf((ConnectivityManager) single.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        candidates.getView().findViewById(R.id.ssi_scan_button).performClick();
        Dialog scan = ShadowDialog.getLatestDialog();
        TextView shown = scan.findViewById(R.id.dlg_title);
        // The first dlg_mode press pauses the scan. The 4.5 s wait lets any step already under way
        // land before the title is recorded, and the title must then hold for a further 4 s.
        scan.findViewById(R.id.dlg_mode).performClick();
        for (int i = 0; i < 45; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        String held = shown.getText().toString();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(held, shown.getText().toString());
        scan.findViewById(R.id.dlg_mode).performClick();
        // After the second press the loop stops as soon as the title changes, giving up after 20
        // s.
        for (int i = 0; i < 200 && held.equals(shown.getText().toString()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(!held.equals(shown.getText().toString()));
        scan.findViewById(R.id.dlg_stop).performClick();
        ShadowLooper.idleMainLooper();
        // Stopping and then clicking position 0 makes the first candidate the current one for
        // "Single".
        list.performItemClick(null, 0, 0);

        // "Single" sends the current candidate's display parameters (25) to the card.
        candidates.getView().findViewById(R.id.ssi_start_button).performClick();
        // The send has not reached the card when performClick returns, so the test polls for up to
        // 10 s until the card has received command 25.
        for (int i = 0; i < 100 && card.received(25) == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(card.received(25) != null);

        // This button opens the name dialog tagged "dialog"; idling commits it so that its view
        // exists.
        candidates.getView().findViewById(R.id.wsg_right_3_layout).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Fragment add = candidates.getFragmentManager().findFragmentByTag("dialog");
        ((EditText) add.getView().findViewById(R.id.dlg_input)).setText("Door");
        add.getView().findViewById(R.id.dlg_positive).performClick();

        // Saving finishes the activity with RESULT_OK and returns the module under "ModuleModel".
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ModuleModel module = (ModuleModel) shadow.getResultIntent().getSerializableExtra("ModuleModel");
        // The saved row is read back through the shared DatabaseManager, which is initialised for
        // the read and released right after it.
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        ModuleModel saved = new ModuleDao(manager.getDatabase()).getById(module.getModuleID(), module.getColorType());
        manager.release();
        // The stored name is the typed "Door" with a prefix character, and its scan type field is
        // still 2.
        assertEquals("\u25B3Door", saved.getModuleName());
        assertEquals(2, app.display.BitFields.getSplitField0(saved.getScanTypeValue()));
    }

    /** A tap on cell (row, col) of the LED grid; cells are 70 px with 1 px gaps at scale 1. */
    private static void tapCell(View table, int row, int col) {
        // Aims at the centre of the cell: row 1, column 1 gives x = y = 71 + 35 = 106.
        float x = col * 71 + 35, y = row * 71 + 35;
        long now = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper by 400 ms runs anything the tap posts on a delay before the
        // next tap arrives.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    @Test
    public void ledGridStepSendsEachPickAndEndsWithTheFinishedModel() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        UISmartStepModel model = new UISmartStepModel();
        // These sizes give a 2 × 2 grid, and all four of its cells are tapped below.
        model.ModuleWidth = 2;
        model.ControlRow = 2;
        model.BreakRow = 2;
        model.SelectBreakRow = 2;
        Map<String, Object> map = new HashMap<>();
        map.put("SmartModel", model);
        SettingsParameterSmartScanStep7Activity step7 = Robolectric.buildActivity(SettingsParameterSmartScanStep7Activity.class,
                new Intent().putExtra("map", (Serializable) map)).setup().get();
        ShadowActivity shadow = shadowOf(step7);
        // The send made when the step opens is answered first, so the grid accepts taps.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent());

        View table = step7.findViewById(R.id.smartTable);
        int[][] cells = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
        for (int i = 0; i < cells.length; i++) {
            tapCell(table, cells[i][0], cells[i][1]);
            Intent send = shadow.getNextStartedActivity();
            Map sent = (Map) send.getSerializableExtra("map");
            assertEquals(82, sent.get("CommandType"));
            SmartStepConfig config = (SmartStepConfig) sent.get("Param1");
            // Each pick sends command 82 with delay 5 and a period that counts the picks from 1,
            // so the fourth tap carries 4.
            assertEquals(5, config.timing.delay);
            assertEquals(i + 1, config.timing.period);
            shadow.receiveResult(send, Activity.RESULT_OK, new Intent());
        }

        // After the last pick, the test waits up to 5 s for a dialog that has a positive button.
        for (int i = 0; i < 50 && (ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive) == null); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        // Confirming returns returnType 3 and a model holding one cell for each of the four picks.
        assertEquals(3, shadow.getResultIntent().getIntExtra("returnType", 0));
        UISmartStepModel done = (UISmartStepModel) shadow.getResultIntent().getSerializableExtra("SmartModel");
        assertEquals(4, done.CellArrayList.size());
    }
}
