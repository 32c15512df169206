package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import R.DeviceState;
import R.Packet;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsParameterActivityTest {

    private SettingsParameterActivity open() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        return Robolectric.buildActivity(SettingsParameterActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
    }

    @Test
    public void sizePastTheCardCapacityIsRefused() throws Exception {
        SettingsParameterActivity activity = open();
        ((EditText) activity.findViewById(R.id.settings_parameter_area_width_edit)).setText("900");
        ((EditText) activity.findViewById(R.id.settings_parameter_area_height_edit)).setText("90");

        activity.findViewById(R.id.common_save_layout).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The screen is too large"));
    }

    @Test
    public void parametersAreSavedAndSentAsCommand15() throws Exception {
        SettingsParameterActivity activity = open();
        ((EditText) activity.findViewById(R.id.settings_parameter_name_edit)).setText("Hall");
        ((EditText) activity.findViewById(R.id.settings_parameter_area_width_edit)).setText("4");
        ((EditText) activity.findViewById(R.id.settings_parameter_area_height_edit)).setText("2");

        activity.findViewById(R.id.common_save_layout).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(15, ((Map) send.getSerializableExtra("map")).get("CommandType"));
        DisplayModel saved = SettingsTestSupport.loadSelected();
        assertEquals("Hall", saved.getDisplayName());
        assertEquals(4 * 32, saved.getWidth());
        assertEquals(2 * 16, saved.getHeight());
    }

    @Test
    public void layoutReadFromTheCardIsAppliedAfterConfirming() throws Exception {
        SettingsParameterActivity activity = open();
        activity.findViewById(R.id.settings_parameter_send_layout).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(1001, ((Map) read.getSerializableExtra("map")).get("CommandType"));

        DeviceState card = new DeviceState();
        card.cardInfo.cardType = SettingsTestSupport.loadSelected().getCardType();
        card.packet = new Packet();
        card.packet.width = 64;
        card.packet.height = 32;
        card.packet.colorType = 1;
        shadowOf(activity).receiveResult(read, android.app.Activity.RESULT_OK, new Intent().putExtra("CardSetting", card));
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();

        activity.findViewById(R.id.common_save_layout).performClick();
        assertEquals(15, ((Map) shadowOf(activity).getNextStartedActivity().getSerializableExtra("map")).get("CommandType"));
        DisplayModel saved = SettingsTestSupport.loadSelected();
        assertEquals(64, saved.getWidth());
        assertEquals(32, saved.getHeight());
        assertEquals(2, saved.getColorType());
    }
}
