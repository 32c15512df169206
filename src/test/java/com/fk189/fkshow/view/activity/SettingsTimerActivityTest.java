/*
 * Checks clock sync on the timer screen. With a positive offset enabled, a typed offset above 300
 * seconds is limited to 300. Starting sync sends command 10 with a timestamp, the sign and the
 * offset, and also saves the offset on the display.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.fk189.fkshow.R;
import com.fk189.fkshow.view.user.SwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsTimerActivityTest {

    @Test
    public void clockSyncSavesTheOffsetAndSendsCommand10() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        Intent start = SettingsTestSupport.fromSettingsMenu();
        SettingsTimerActivity activity = Robolectric.buildActivity(SettingsTimerActivity.class, start).setup().get();

        ((SwitchView) activity.findViewById(R.id.swOffset)).setChecked(true);
        // The positive check box makes the sign sent as Param3 true.
        activity.findViewById(R.id.chkPositive).performClick();
        EditText offset = activity.findViewById(R.id.edtTimeOffset);
        offset.setText("450");
        // The field keeps at most 300 seconds.
        assertEquals("300", offset.getText().toString());

        activity.findViewById(R.id.layStartTimer).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        Map sent = (Map) send.getSerializableExtra("map");
        assertEquals(10, sent.get("CommandType"));
        assertEquals(true, sent.get("Param3"));
        assertEquals(300, sent.get("Param4"));
        // Param2 is a timestamp formatted as year-month-day hours:minutes:seconds.
        assertTrue(((String) sent.get("Param2")).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // The limited offset of 300 is also saved on the selected display.
        assertEquals(300, SettingsTestSupport.loadSelected().getTimeOffset());
    }
}
