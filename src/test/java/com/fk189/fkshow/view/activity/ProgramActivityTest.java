package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;

import app.display.PartitionRenderer;
import com.fk189.fkshow.R;
import java.lang.reflect.Field;
import java.util.List;

import app.display.DisplayListManager;
import app.display.PartitionManager;
import app.display.ProgramManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramActivityTest {
    Context context;
    ProgramManager display;
    PartitionManager program;

    @Before
    public void setUp() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        context = RuntimeEnvironment.getApplication();
        DisplayListManager displays = new DisplayListManager(context);
        displays.reload(false);
        display = (ProgramManager) displays.getDisplays().get(0);
        display.addProgram("200", "Program");
        program = (PartitionManager) display.getPrograms().get(0);
    }

    static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    ProgramActivity open() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("Program", program.getScreen().getProgram());
        map.put("DisplayName", display.getDisplayConfig().getDisplayModel().getDisplayName());
        map.put("CardType", 66);
        Intent intent = new Intent(context, ProgramActivity.class).putExtra("map", (Serializable) map);
        ProgramActivity a = Robolectric.buildActivity(ProgramActivity.class, intent).setup().get();
        idle(1000);
        return a;
    }

    /** Taps the item at pos in the newest popup window's list. */
    static void pick(int pos) throws Exception {
        Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> roots = (List<View>) f.get(WindowManagerGlobal.getInstance());
        AdapterView<?> list = firstList(roots.get(roots.size() - 1));
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
    }

    static AdapterView<?> firstList(View v) {
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> r = firstList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void addsOnePartitionOfEachType() throws Exception {
        ProgramActivity a = open();
        for (int i = 0; i < 13; i++) {
            a.findViewById(R.id.add_effect).performClick();
            idle(100);
            pick(i);
            idle(1500);
            PartitionRenderer p = a.getProgramController().getSelected();
            System.out.println("added " + i + " -> " + p.getPartitionModel().getPartitionType() + " of " + a.getProgramController().getPartitions().size());
        }
    }
}
