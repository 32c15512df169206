package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import R.SmartStepConfig;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.UISmartStepModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmartScanWizardTest {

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
        shadow.receiveResult(send, Activity.RESULT_OK, new Intent());

        // The user says which state lit the LEDs: item value 2 is data polarity 1.
        step2.findViewById(R.id.smart_polarity_layout).performClick();
        Intent selector = shadow.getNextStartedActivity();
        ItemModel lit = new ItemModel();
        lit.setName("Lit");
        lit.setValue(2);
        shadow.receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("SelectedItem", lit));

        step2.findViewById(R.id.smart_next_layout).performClick();
        Intent step3 = shadow.getNextStartedActivity();
        assertEquals(SettingsParameterSmartScanStep3Activity.class.getName(), step3.getComponent().getClassName());
        UISmartStepModel handed = (UISmartStepModel) ((Map) step3.getSerializableExtra("map")).get("SmartModel");
        assertEquals(1, handed.DataPolarity);
        assertTrue(!handed.COMStatus);
    }
}
