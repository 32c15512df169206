/*
 * Presses the first remote-control key on the remote screen for the seeded display and checks that
 * it starts a send carrying command 80 and the key's code 0x03 in Param1.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.fk189.fkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsRemoteActivityTest {

    @Test
    public void aKeySendsCommand80WithItsCode() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        SettingsRemoteActivity activity = Robolectric.buildActivity(SettingsRemoteActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();

        // A key press starts the send screen with no save step, so the next started intent is
        // checked directly.
        activity.findViewById(R.id.ll_rc_option1).performClick();

        Map sent = (Map) shadowOf(activity).getNextStartedActivity().getSerializableExtra("map");
        assertEquals(80, sent.get("CommandType"));
        assertEquals(0x03, sent.get("Param1"));
    }
}
