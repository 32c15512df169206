package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToolboxCardSelectionActivityTest {

    private static ListView resultFor(ToolboxCardSelectionActivity selection, String width, String height) {
        ((EditText) selection.findViewById(R.id.width_count_input)).setText(width);
        ((EditText) selection.findViewById(R.id.height_count_input)).setText(height);
        selection.findViewById(R.id.confirm_button).performClick();
        Intent result = shadowOf(selection).getNextStartedActivity();
        assertEquals(ToolboxCardSelectionResultActivity.class.getName(), result.getComponent().getClassName());
        ToolboxCardSelectionResultActivity list = Robolectric.buildActivity(ToolboxCardSelectionResultActivity.class, result).setup().get();
        return list.findViewById(R.id.CardListView);
    }

    @Test
    public void onlyCardsThatDriveTheScreenAreListed() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        ToolboxCardSelectionActivity selection = Robolectric.buildActivity(ToolboxCardSelectionActivity.class).setup().get();

        ListView small = resultFor(selection, "2", "2");
        int smallCount = small.getAdapter().getCount();
        assertTrue(smallCount > 0);
        // 2 × 2 modules of 32×16 dots at a 10 mm pitch
        android.view.View sizes = small.getRootView();
        assertEquals("2 modules * 2 modules = 4 modules", ((android.widget.TextView) sizes.findViewById(R.id.SizePixelsView)).getText().toString());
        assertEquals("64 pixels * 32 pixels = 2048 pixels", ((android.widget.TextView) sizes.findViewById(R.id.SizeModulesView)).getText().toString());
        assertEquals("0.64 m * 0.32 m = 0.2 m²", ((android.widget.TextView) sizes.findViewById(R.id.SizeUnitsView)).getText().toString());
        for (int i = 0; i < smallCount; i++) {
            assertTrue(((CardInfoModel) small.getAdapter().getItem(i)).getTotalDot() >= 2 * 32 * 2 * 16);
        }

        ListView large = resultFor(selection, "40", "8");
        int largeCount = large.getAdapter().getCount();
        assertTrue(largeCount < smallCount);
        for (int i = 0; i < largeCount; i++) {
            assertTrue(((CardInfoModel) large.getAdapter().getItem(i)).getTotalDot() >= 40 * 32 * 8 * 16);
        }
    }
}
