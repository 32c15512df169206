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

import android.widget.EditText;

import app.display.ClockFaceView;
import app.display.CoolPartitionView;
import app.display.CountPartition;
import app.display.DatePartition;
import app.display.HumidityTextItem;
import app.display.NongliPartitionView;
import app.display.PartitionRenderer;
import app.display.SubtitleElement;
import app.display.TableItem;
import app.display.TablePartition;
import app.display.TemperatureText;
import app.display.TextDrawable;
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

    static void type(ProgramActivity a, int id, String text) throws InterruptedException {
        ((EditText) a.findViewById(id)).setText(text);
        idle(300);
    }

    /** Taps the row, then the popup item at pos. */
    static void choose(ProgramActivity a, int row, int pos) throws Exception {
        a.findViewById(row).performClick();
        idle(100);
        pick(pos);
        idle(300);
    }

    /**
     * Adds a partition of each type through the add menu; each panel's main setting, set through
     * its views, lands in that partition's model.
     */
    @Test
    public void eachPanelSetsItsPartition() throws Exception {
        ProgramActivity a = open();
        PartitionManager c = a.getProgramController();
        type(a, R.id.program_property_freq_edit, "7");
        assertEquals(7, c.getScreen().getProgram().getPlayFreq());
        for (int t = 1; t <= 13; t++) {
            a.findViewById(R.id.add_effect).performClick();
            idle(100);
            pick(t - 1);
            idle(1500);
            assertEquals(t, c.getSelected().getPartitionModel().getPartitionType());
            assertEquals(t + 1, c.getPartitions().size());
            PartitionRenderer p = c.getSelected();
            switch (t) {
                case 1:
                    type(a, R.id.etContent, "Sale today");
                    assertEquals("Sale today", ((SubtitleElement) p).getSubtitle().getText());
                    break;
                case 2:
                    type(a, R.id.edit_weather_content, "Open 9-5");
                    assertEquals("Open 9-5", ((TextDrawable) p).getTextModel().getText());
                    break;
                case 5:
                    type(a, R.id.et_text_input, "Cool");
                    assertEquals("Cool", ((CoolPartitionView) p).getCoolModel().getText());
                    break;
                case 6:
                    choose(a, R.id.integral_point_size_row, 2);
                    assertEquals(2, ((ClockFaceView) p).getClockModel().getIntegralPointSize());
                    break;
                case 7:
                    choose(a, R.id.program_property_date_date_format_layout, 1);
                    assertEquals(1, ((DatePartition) p).getDateModel().getDateFormatIndex());
                    break;
                case 8:
                    choose(a, R.id.program_property_page_orientation_row, 1);
                    assertEquals(2, ((TableItem) p).getModel().getPageOrientation());
                    break;
                case 9:
                    choose(a, R.id.layout_line_space, 2);
                    assertEquals(2, ((NongliPartitionView) p).getNongliModel().getLineSpace());
                    break;
                case 10:
                    type(a, R.id.program_property_text_value, "to go");
                    assertEquals("to go", ((TablePartition) p).getTimeModel().getTextValue());
                    break;
                case 11:
                    choose(a, R.id.program_property_temperature_sensor_type_row, 1);
                    assertEquals(1, ((TemperatureText) p).getModel().getTemperatureType());
                    break;
                case 12:
                    choose(a, R.id.ll_humidity_type, 1);
                    assertEquals(1, ((HumidityTextItem) p).getModel().getHumidityType());
                    break;
                case 13:
                    choose(a, 2131231159, 1);
                    assertEquals(1, ((CountPartition) p).getCountModel().getDecimalLength());
                    break;
            }
        }
    }
}
