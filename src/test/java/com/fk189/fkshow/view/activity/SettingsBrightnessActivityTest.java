/*
 * Drives SettingsBrightnessActivity against a seeded database with a selected display, opened as
 * from the settings menu. In manual mode a send starts SendActivity with command 21. With a timer
 * slot turned on it sends 20. After each send, the display read back from the database holds the
 * chosen mode and values. The timer slot's values come from a result fed back as if from
 * SettingsBrightnessTimerDetailActivity, carrying TimeValue in seconds and BrightnessValue.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.user.SwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsBrightnessActivityTest {

    @Test
    public void manualLevelSends21AndTimedLevelsSend20() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        SettingsBrightnessActivity activity = Robolectric.buildActivity(SettingsBrightnessActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(activity);

        ((SeekBar) activity.findViewById(R.id.brightnessSeekBar)).setProgress(9);
        // Sending both starts SendActivity and saves the display, so the saved values can be read
        // back right after.
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(21, ((Map) shadow.getNextStartedActivity().getSerializableExtra("map")).get("CommandType"));
        DisplayModel saved = SettingsTestSupport.loadSelected();
        // A manual send leaves light select mode off and stores the seek bar value as the menu
        // value.
        assertFalse(saved.getLightSelectMode());
        assertEquals(9, saved.getLightMenuValue());

        // The timer tab must show before its switch and slot row exist.
        activity.findViewById(R.id.layout_tab_timer).performClick();
        ShadowLooper.idleMainLooper();
        ((SwitchView) activity.findViewById(R.id.lightSwitch1)).setChecked(true);
        // Tapping slot 1 opens the timer detail screen.
        activity.findViewById(R.id.timerLayout1).performClick();
        Intent detail = shadow.getNextStartedActivity();
        assertEquals(SettingsBrightnessTimerDetailActivity.class.getName(), detail.getComponent().getClassName());
        Bundle chosen = new Bundle();
        // 6 × 3600 = 21600 seconds, that is 6 hours into the day, checked again after the send.
        chosen.putInt("TimeValue", 6 * 3600);
        chosen.putInt("BrightnessValue", 12);
        shadow.receiveResult(detail, Activity.RESULT_OK, new Intent().putExtras(chosen));

        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(20, ((Map) shadow.getNextStartedActivity().getSerializableExtra("map")).get("CommandType"));
        saved = SettingsTestSupport.loadSelected();
        // With a timer slot on, the send switches to timed mode and stores slot 1's flag, time and
        // brightness.
        assertTrue(saved.getLightSelectMode());
        assertTrue(saved.getLightSelect1());
        assertEquals(6 * 3600, saved.getLightTimeValue1());
        assertEquals(12, saved.getLightValue1());
    }
}
