/*
 * Robolectric tests for ProgramListSimpleActivity, each run against a fresh database holding a
 * display "100" with programs "200" and "201". Every test first calls start(), which resets static
 * database fields, seeds the data, builds the activity and waits until the list adapter has
 * groups. Each test then works on the last group's child rows: tapping one, checking and sending
 * one, or long-pressing and confirming a delete, once with background tasks left to run and once
 * with them stubbed out.
 */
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
import com.fk189.fkshow.R;

/**
 * The simple mode's program list: displays with their programs; a program is opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramListSimpleActivityTest {

    private ProgramListSimpleActivity activity;
    private ExpandableListView list;
    private Context context;

    private void start() throws Exception {
        // Nulls these static fields by reflection so database state left by an earlier test is not
        // reused against the newly copied file.
        for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"},
                {"app.db.DatabaseManager", "helper"}, {"app.db.DatabaseManager", "database"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // The bundled fkshow.db is copied into the app's database directory before any manager
        // below opens it.
        FileUtils.copyAssetFile(context.getAssets(), "fkshow.db", "db", context.getDatabasePath("fkshow.db").getParent());
        DisplayListManager displays = new DisplayListManager(context);
        displays.reload(false);
        displays.addDisplay("100", "Display");
        // The display just added is taken as the last one in the list.
        ProgramManager display = (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
        display.addProgram("200", "First");
        display.addProgram("201", "Second");

        activity = Robolectric.buildActivity(ProgramListSimpleActivity.class).setup().get();
        list = activity.findViewById(R.id.program_list);
        // Gives up after 200 rounds of 25 ms, about 5 seconds, idling the main looper each round
        // so posted work can fill the adapter; if it stays empty, the test's own assertions fail.
        for (int i = 0; i < 200 && (list.getExpandableListAdapter() == null || list.getExpandableListAdapter().getGroupCount() == 0); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listShowsTheDisplaysProgramsAndOpensTheOneTapped() throws Exception {
        start();
        // The added display is expected as the last group, since it was appended last in start().
        int group = list.getExpandableListAdapter().getGroupCount() - 1;
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(group));

        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is "Second" (ID 201); its flat position only exists once the group is expanded
        // and the looper has run.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 1));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // The stored selection joins display ID and program ID, here "100" and "201", with a
        // comma.
        assertEquals("100,201", FileUtils.readSimple(context));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkedProgramIsSentWithCommand27() throws Exception {
        start();
        int group = list.getExpandableListAdapter().getGroupCount() - 1;
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        // the row's check box marks the program for sending
        android.view.View row = list.getExpandableListAdapter().getChildView(group, 0, false, null, list);
        row.findViewById(com.fk189.fkshow.R.id.cbChecked).performClick();
        activity.findViewById(R.id.send_layout).performClick();
        android.content.Intent intent = null;
        // Polls in the same 200 × 25 ms pattern until the send button has started an activity.
        for (int i = 0; i < 200 && intent == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SendActivity.class.getName(), intent.getComponent().getClassName());
        // The map extra sent to SendActivity must carry CommandType 27.
        assertEquals(27, ((java.util.Map) intent.getSerializableExtra("map")).get("CommandType"));
    }

    /** A long press on a program row asks, then deletes that program (the row's position tags). */
    @Test
    public void longPressedProgramIsDeletedAfterConfirming() throws Exception {
        start();
        int group = list.getExpandableListAdapter().getGroupCount() - 1;
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View row = list.getExpandableListAdapter().getChildView(group, 1, false, null, list);
        // The listener gets position 0 but the view of child 1, so deleting "201" shows the view
        // itself decides which program goes.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.fk189.fkshow.R.id.dlg_positive).performClick();
        // Waits until the deletion has left a single child in the group.
        for (int i = 0; i < 200 && list.getExpandableListAdapter().getChildrenCount(group) != 1; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(group));
        // The survivor is "200", read through the child's PartitionManager screen and program
        // model.
        assertEquals("200", ((app.display.PartitionManager) list.getExpandableListAdapter().getChild(group, 0))
                .getScreen().getProgramModel().getProgramID());
    }

    /** The confirmed program leaves the list that the screen reads before its save runs. */
    @Test
    public void confirmedProgramLeavesTheListBeforeItsSaveRuns() throws Exception {
        start();
        int group = list.getExpandableListAdapter().getGroupCount() - 1;
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        // A no-op executor keeps every AsyncTask from running, so nothing queued in the background
        // completes.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> { });
        android.view.View row = list.getExpandableListAdapter().getChildView(group, 1, false, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.fk189.fkshow.R.id.dlg_positive).performClick();
        // With no looper idling and no tasks run, the count of 1 shows the row was removed
        // synchronously on confirmation.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(group));
    }
}
