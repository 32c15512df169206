package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.display.DisplayListManager;
import app.display.ProgramManager;
import app.util.FileUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.albeno.SpreadsheetFragment;
import app.display.PartitionManager;
import app.display.TableItem;

import com.fk189.fkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A table partition added in the program editor opens the spreadsheet from its panel's Edit
 * button; back in the editor the partition prints the edited sheet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TablePartitionEditTest {

    private static void idle(int ms) throws InterruptedException {
        ProgramActivityTest.idle(ms);
    }

    private static void pick(int pos) throws Exception {
        ProgramActivityTest.pick(pos);
    }

    private ProgramActivity open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"},
                {"app.db.DatabaseManager", "helper"}, {"app.db.DatabaseManager", "database"}}) {
            ReflectionHelpers.setStaticField(Class.forName(f[0]), f[1], null);
        }
        FileUtils.copyAssetFile(context.getAssets(), "fkshow.db", "db", context.getDatabasePath("fkshow.db").getParent());
        DisplayListManager displays = new DisplayListManager(context);
        displays.reload(false);
        displays.addDisplay("d1", "Display");
        ProgramManager display = (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
        display.addProgram("200", "Program");
        PartitionManager program = (PartitionManager) display.getPrograms().get(0);
        Map<String, Object> map = new HashMap<>();
        map.put("Program", program.getScreen().getProgram());
        map.put("DisplayName", "Display");
        map.put("CardType", display.getDisplayConfig().getDisplayModel().getCardType());
        Intent intent = new Intent(context, ProgramActivity.class).putExtra("map", (Serializable) map);
        ProgramActivity a = Robolectric.buildActivity(ProgramActivity.class, intent).setup().get();
        idle(1000);
        return a;
    }

    @Test
    public void editOpensTheSpreadsheetOnThePartitionsSheet() throws Exception {
        ProgramActivity a = open();
        PartitionManager c = a.getProgramController();
        a.findViewById(R.id.add_effect).performClick();
        idle(100);
        pick(7);
        idle(1500);
        TableItem table = (TableItem) c.getSelected();

        a.findViewById(R.id.program_property_page_edit_button).performClick();
        SpreadsheetFragment sheet = null;
        for (int i = 0; i < 60 && sheet == null; i++) {
            idle(100);
            sheet = (SpreadsheetFragment) a.getFragmentManager().findFragmentByTag("SpreadsheetFragment");
        }
        assertNotNull(sheet);
        assertNotNull(table.getListener());
        assertEquals(table.getModel().getRowCount(), table.getListener().getRowCount());

        // select all, bold, then back to the editor, which prints the sheet into the partition
        sheet.getView().findViewById(2131231965).performClick();
        sheet.getView().findViewById(2131231244).performClick();
        assertEquals(1, table.getListener().getFontTable()
                .get(table.getListener().getFormatTable().get(table.getListener().getCell(0, 0).getFormatKey()).getFontKey()).getStyle());
        sheet.getView().findViewById(2131230773).performClick();
        idle(2000);
        assertTrue(!sheet.isAdded() || sheet.getDialog() == null || !sheet.getDialog().isShowing());
    }
}
