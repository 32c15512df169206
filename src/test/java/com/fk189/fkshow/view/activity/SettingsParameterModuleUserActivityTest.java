/*
 * Exercises the user-module editor screen, which receives a Display in its start map, through its
 * scan-type picker, send button and save button. The scan type chosen in the picker is handed back
 * through receiveResult. Send starts a screen whose map carries command 25 and the edited display.
 * Save sets a result intent whose Display extra carries the edited display. Values are checked on
 * that returned display, in the module table, and by reopening the editor with the returned
 * display to see what it restores.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DatabaseManager;
import app.db.ModuleDao;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.ModuleModel;
import com.fk189.fkshow.view.user.SwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsParameterModuleUserActivityTest {

    @Test
    public void scanTypePickedFromTheListIsSavedWithTheUserModuleAndSentAs25() throws Exception {
        DisplayModel display = SettingsTestSupport.seedWithSelectedDisplay();
        Map<String, Object> map = new HashMap<>();
        map.put("Display", display);
        // The editor reads its display from the map extra; the cast selects the Serializable
        // overload of putExtra.
        Intent start = new Intent().putExtra("map", (Serializable) map);
        SettingsParameterModuleUserActivity activity = Robolectric.buildActivity(SettingsParameterModuleUserActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.Layout_ScanType).performClick();
        Intent pick = shadow.getNextStartedActivity();
        // The picker is built with the intent the editor started, so it sees the same extras.
        SettingsParameterScanTypeActivity picker = Robolectric.buildActivity(SettingsParameterScanTypeActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.lv_stand);
        // "1/8" of the scan-type table, value 1 (the smart-scan wizard's type id).
        list.performItemClick(null, 3, 3);
        // The item click alone sets an OK result on the picker, which is then passed back to the
        // editor.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadow.receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        ((EditText) activity.findViewById(R.id.ModuleName)).setText("Shop P10");
        activity.findViewById(R.id.Layout_SendButton).performClick();
        Map sent = (Map) shadow.getNextStartedActivity().getSerializableExtra("map");
        assertEquals(25, sent.get("CommandType"));
        // Only the low four bits hold the scan type here, so the value is masked with 0x0F.
        assertEquals(1, ((DisplayModel) sent.get("Display")).getScanTypeValue() & 0x0F);

        // Saving returns the edited display in the result intent; its ModuleID and colour type
        // locate the stored module row.
        activity.findViewById(R.id.module_user_save_text).performClick();
        DisplayModel returned = (DisplayModel) shadow.getResultIntent().getSerializableExtra("Display");
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        ModuleModel saved = new ModuleDao(manager.getDatabase()).getById(returned.getModuleID(), returned.getColorType());
        manager.release();
        assertEquals("Shop P10", saved.getModuleName());
        assertEquals(1, saved.getScanTypeValue() & 0x0F);
    }

    @Test
    public void scanTypeOneInNSplitsIntoLockPortAndShowsItsLabelWhenReopened() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("Display", SettingsTestSupport.seedWithSelectedDisplay());
        Intent start = new Intent().putExtra("map", (Serializable) map);
        SettingsParameterModuleUserActivity activity = Robolectric.buildActivity(SettingsParameterModuleUserActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.Layout_ScanType).performClick();
        Intent pick = shadow.getNextStartedActivity();
        SettingsParameterScanTypeActivity picker = Robolectric.buildActivity(SettingsParameterScanTypeActivity.class, pick).setup().get();
        // "1/20": value 20 = 0x14, low nibble to the scan type value, high nibble to the lock port.
        ((ListView) picker.findViewById(R.id.lv_stand)).performItemClick(null, 10, 10);
        shadow.receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ((EditText) activity.findViewById(R.id.ModuleName)).setText("P5 1/20");
        activity.findViewById(R.id.module_user_save_text).performClick();
        DisplayModel returned = (DisplayModel) shadow.getResultIntent().getSerializableExtra("Display");
        // The item value 0x14 is split: 0x14 & 0x0F = 4 stays in the scan type value, and the high
        // nibble 0x10 goes to the lock port.
        assertEquals(4, returned.getScanTypeValue() & 0x0F);
        assertEquals(0x10, returned.getLockPort() & 0xF0);

        // The returned display replaces the seeded one in the same start map, so the reopened
        // editor must rebuild the 1/20 label from the two split nibbles.
        map.put("Display", returned);
        SettingsParameterModuleUserActivity reopened = Robolectric.buildActivity(SettingsParameterModuleUserActivity.class,
                new Intent().putExtra("map", (Serializable) map)).setup().get();
        assertEquals("1/20", ((TextView) reopened.findViewById(R.id.ScanTypeText)).getText().toString());
    }

    @Test
    public void colourSignalOfASavedModuleIsKeptWhenItIsSavedAgain() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("Display", SettingsTestSupport.seedWithSelectedDisplay());
        SettingsParameterModuleUserActivity activity = Robolectric.buildActivity(SettingsParameterModuleUserActivity.class,
                new Intent().putExtra("map", (Serializable) map)).setup().get();
        ((SwitchView) activity.findViewById(R.id.Cb_ColorSignal)).setChecked(true);
        ((EditText) activity.findViewById(R.id.ModuleName)).setText("Colour");
        activity.findViewById(R.id.module_user_save_text).performClick();

        // The reopened editor starts from the saved display; the second save leaves the switch
        // untouched, so bit 0x4000000 must survive from the loaded value.
        map.put("Display", shadowOf(activity).getResultIntent().getSerializableExtra("Display"));
        SettingsParameterModuleUserActivity reopened = Robolectric.buildActivity(SettingsParameterModuleUserActivity.class,
                new Intent().putExtra("map", (Serializable) map)).setup().get();
        ((EditText) reopened.findViewById(R.id.ModuleName)).setText("Colour");
        reopened.findViewById(R.id.module_user_save_text).performClick();
        DisplayModel saved = (DisplayModel) shadowOf(reopened).getResultIntent().getSerializableExtra("Display");
        assertTrue((saved.getScanTypeValue() & 0x4000000L) != 0);
    }
}
