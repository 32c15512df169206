/*
 * Starts the language screen with a serialized map extra that holds the current language (English)
 * and a back title. It checks that only the current language's row carries a right-hand drawable.
 * It then taps German and expects RESULT_OK with language index 6 in the result intent.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fk189.fkshow.R;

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
public class ToolboxLanguageActivityTest {

    @Test
    public void currentLanguageIsCheckedAndTheChosenOneReturnsItsIndex() {
        Map<String, Object> map = new HashMap<>();
        map.put("Language", "English");
        map.put("BackTitle", "Toolbox");
        Intent start = new Intent().putExtra("map", (Serializable) map);
        ToolboxLanguageActivity activity = Robolectric.buildActivity(ToolboxLanguageActivity.class, start).setup().get();

        // getCompoundDrawables()[2] is a TextView's right-hand drawable: English must have one and
        // German none.
        assertNotNull(((TextView) activity.findViewById(R.id.EnglishText)).getCompoundDrawables()[2]);
        assertNull(((TextView) activity.findViewById(R.id.GermanText)).getCompoundDrawables()[2]);

        activity.findViewById(R.id.GermanText).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default of -1 makes a missing extra fail distinctly from a wrong index.
        assertEquals(6, shadow.getResultIntent().getIntExtra("Language", -1));
    }
}
