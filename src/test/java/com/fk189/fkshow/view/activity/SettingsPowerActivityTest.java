/*
 * Checks the power screen's two send paths against the seeded display. Switching power off sends
 * command 18; the hardware tab's timed power sends 19, with timer times saved as seconds since
 * midnight. A second test stores timer values first. It then confirms that visiting the hardware
 * tab and going back leaves those values, and the disabled timed-power flag, unchanged in the
 * database.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.db.DatabaseManager;
import app.db.DisplayDao;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.user.SwitchView;
import com.fk189.fkshow.view.user.TimePickerWithSecond;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsPowerActivityTest {

    @Test
    public void powerOffSends18AndTimedPowerSends19WithTheSavedTimers() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        SettingsPowerActivity activity = Robolectric.buildActivity(SettingsPowerActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
        // Runs work that the screen posted to the main looper during setup before its views are
        // used.
        ShadowLooper.idleMainLooper();

        SwitchView power = activity.findViewById(R.id.powerSwitch);
        power.setChecked(false);
        activity.findViewById(R.id.ll_send).performClick();
        Map sent = (Map) shadowOf(activity).getNextStartedActivity().getSerializableExtra("map");
        assertEquals(18, sent.get("CommandType"));
        // Sending also saves the power status on the selected display.
        assertFalse(SettingsTestSupport.loadSelected().getPowerStatus());

        activity.findViewById(R.id.ll_tab_hardware).performClick();
        // Idles again after the tab switch so the tab's views are in place before they are looked
        // up.
        ShadowLooper.idleMainLooper();
        ((SwitchView) activity.findViewById(R.id.sv_power_open)).setChecked(true);
        ((SwitchView) activity.findViewById(R.id.sv_timer_open1)).setChecked(true);
        // 07:30:00 is stored as 7 × 3600 + 30 × 60 = 27000 seconds.
        TimePickerWithSecond on = activity.findViewById(R.id.tp_on_time1);
        on.setHour(7);
        on.setMinute(30);
        on.setSecond(0);
        // A typed part that cannot be read keeps the value shown before (0 minutes).
        ((TimePickerWithSecond) activity.findViewById(R.id.tp_off_time1)).setText("22:xx:00");
        activity.findViewById(R.id.ll_send).performClick();

        sent = (Map) shadowOf(activity).getNextStartedActivity().getSerializableExtra("map");
        assertEquals(19, sent.get("CommandType"));
        DisplayModel saved = SettingsTestSupport.loadSelected();
        assertTrue(saved.getPowerSelectMode());
        assertTrue(saved.getPowerTimeSelect1());
        assertEquals(7 * 3600 + 30 * 60, saved.getPowerTimeOn1());
        // "22:xx:00" keeps 0 minutes, giving 22 × 3600 = 79200 seconds.
        assertEquals(22 * 3600, saved.getPowerTimeOff1());
    }

    @Test
    public void hardwareTabKeepsTheStoredTimesWhileTimedPowerIsOff() throws Exception {
        DisplayModel display = SettingsTestSupport.seedWithSelectedDisplay();
        display.setPowerTimeSelect(false);
        display.setPowerTimeOn1(7 * 3600 + 30 * 60);
        display.setPowerTimeOff1(22 * 3600);
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // The timer values are written to the database before the screen opens, so the screen
        // loads them from there.
        new DisplayDao(manager.getDatabase()).update(display);
        manager.release();
        SettingsPowerActivity activity = Robolectric.buildActivity(SettingsPowerActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.ll_tab_hardware).performClick();
        ShadowLooper.idleMainLooper();
        // Going back from the hardware tab must not overwrite the stored times or turn timed power
        // on.
        activity.findViewById(R.id.iv_back_icon).performClick();

        DisplayModel saved = SettingsTestSupport.loadSelected();
        assertFalse(saved.getPowerTimeSelect());
        assertEquals(7 * 3600 + 30 * 60, saved.getPowerTimeOn1());
        assertEquals(22 * 3600, saved.getPowerTimeOff1());
    }
}
