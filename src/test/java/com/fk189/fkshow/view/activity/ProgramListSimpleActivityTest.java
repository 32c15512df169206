package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ExpandableListView;

import app.display.DisplayListManager;
import app.display.ProgramManager;
import app.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The simple mode's program list: displays with their programs; a program is opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramListSimpleActivityTest {

    @Test
    public void listShowsTheDisplaysProgramsAndOpensTheOneTapped() throws Exception {
        for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"},
                {"app.db.DatabaseManager", "helper"}, {"app.db.DatabaseManager", "database"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        FileUtils.copyAssetFile(context.getAssets(), "fkshow.db", "db", context.getDatabasePath("fkshow.db").getParent());
        DisplayListManager displays = new DisplayListManager(context);
        displays.reload(false);
        displays.addDisplay("100", "Display");
        ProgramManager display = (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
        display.addProgram("200", "First");
        display.addProgram("201", "Second");

        ProgramListSimpleActivity activity = Robolectric.buildActivity(ProgramListSimpleActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(2131230857);
        for (int i = 0; i < 200 && (list.getExpandableListAdapter() == null || list.getExpandableListAdapter().getGroupCount() == 0); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int group = list.getExpandableListAdapter().getGroupCount() - 1;
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(group));

        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 1));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        assertEquals("100,201", FileUtils.readSimple(context));
        assertTrue(activity.isFinishing());
    }
}
