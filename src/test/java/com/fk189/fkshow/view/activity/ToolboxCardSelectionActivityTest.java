/*
 * Tests for the card selection toolbox. Each test enters module counts and, where needed, picks a
 * colour, then presses confirm. It builds the result activity from the started intent and inspects
 * its CardListView of CardInfoModel rows. pickColour drives the real selector activity and passes
 * its result back, so colour choice goes through the same path as a user's.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

    /**
     * Each call consumes one started intent and builds a new result activity from it, so it can be
     * called repeatedly on one selection screen.
     */
    private static ListView resultFor(ToolboxCardSelectionActivity selection, String width, String height) {
        ((EditText) selection.findViewById(R.id.width_count_input)).setText(width);
        ((EditText) selection.findViewById(R.id.height_count_input)).setText(height);
        selection.findViewById(R.id.confirm_button).performClick();
        Intent result = shadowOf(selection).getNextStartedActivity();
        assertEquals(ToolboxCardSelectionResultActivity.class.getName(), result.getComponent().getClassName());
        ToolboxCardSelectionResultActivity list = Robolectric.buildActivity(ToolboxCardSelectionResultActivity.class, result).setup().get();
        return list.findViewById(R.id.CardListView);
    }

    /** Picks the colour by its name in the colour selector, as the user does. */
    private static void pickColour(ToolboxCardSelectionActivity selection, String name) {
        selection.findViewById(R.id.item_01).performClick();
        Intent pick = shadowOf(selection).getNextStartedActivity();
        // The selector is built from the very intent the selection screen started. The item whose
        // text equals the name is clicked, which is expected to set the selector's result.
        SettingsParameterCommonSelectorActivity selector = Robolectric.buildActivity(SettingsParameterCommonSelectorActivity.class, pick).setup().get();
        ListView items = selector.findViewById(R.id.listView);
        for (int i = 0; i < items.getCount(); i++) {
            if (name.equals(items.getItemAtPosition(i)))
                items.performItemClick(null, i, i);
        }
        // The selector's result intent is handed back as the answer to the original request.
        shadowOf(selection).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
    }

    @Test
    public void pickedColourListsTheCardsThatDriveThatColour() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        ToolboxCardSelectionActivity selection = Robolectric.buildActivity(ToolboxCardSelectionActivity.class).setup().get();
        // The screen opens with "Single colour" chosen and the limit warning hidden.
        assertEquals("Single colour", ((TextView) selection.findViewById(R.id.item_01_text)).getText().toString());
        assertEquals(View.GONE, selection.findViewById(R.id.limit_warning_text).getVisibility());

        // Color 3 (red and green) drives a single-colour screen but not a full-colour one
        pickColour(selection, "Single colour");
        ListView single = resultFor(selection, "2", "2");
        boolean twoColourCard = false;
        for (int i = 0; i < single.getAdapter().getCount(); i++) {
            // At least one listed card must have colour 3 for a single-colour screen.
            twoColourCard |= ((CardInfoModel) single.getAdapter().getItem(i)).getColor() == 3;
        }
        assertTrue(twoColourCard);

        pickColour(selection, "Full colour");
        ListView full = resultFor(selection, "2", "2");
        assertTrue(full.getAdapter().getCount() > 0);
        for (int i = 0; i < full.getAdapter().getCount(); i++) {
            // For full colour, every listed card must have colour 7 and the list must not be
            // empty.
            assertEquals(7, ((CardInfoModel) full.getAdapter().getItem(i)).getColor());
        }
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
        // Width 64 × 10 mm = 0.64 m and height 32 × 10 mm = 0.32 m, so the area 0.2048 m² is shown
        // rounded to 0.2 m².
        assertEquals("0.64 m * 0.32 m = 0.2 m²", ((android.widget.TextView) sizes.findViewById(R.id.SizeUnitsView)).getText().toString());
        // The list has room for its rows, and Done fits above the screen's bottom
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View done = sizes.findViewById(R.id.ActionView);
        assertTrue(small.getHeight() > 0 && small.getChildCount() > 0 && done.getBottom() <= ((View) done.getParent()).getHeight());
        for (int i = 0; i < smallCount; i++) {
            // Every listed card must drive at least 64 × 32 = 2048 dots.
            assertTrue(((CardInfoModel) small.getAdapter().getItem(i)).getTotalDot() >= 2 * 32 * 2 * 16);
        }

        ListView large = resultFor(selection, "40", "8");
        int largeCount = large.getAdapter().getCount();
        // 40 × 8 modules need 1280 × 128 = 163840 dots, so fewer cards qualify than for the small
        // screen.
        assertTrue(largeCount < smallCount);
        for (int i = 0; i < largeCount; i++) {
            assertTrue(((CardInfoModel) large.getAdapter().getItem(i)).getTotalDot() >= 40 * 32 * 8 * 16);
        }
    }

    @Test
    public void aCountClearedBeforeTheSizeTabIsTakenFromItsSize() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        ToolboxCardSelectionActivity selection = Robolectric.buildActivity(ToolboxCardSelectionActivity.class).setup().get();
        ((EditText) selection.findViewById(R.id.width_count_input)).setText("");
        selection.findViewById(R.id.size_tab).performClick();
        selection.findViewById(R.id.confirm_button).performClick();
        Intent result = shadowOf(selection).getNextStartedActivity();
        assertEquals(32, ((java.util.Map) result.getSerializableExtra("map")).get("Width"));
    }
}
