package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.db.DatabaseManager;
import app.db.DisplayDao;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.UICardSetModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToolboxSearchBindActivityTest {

    @Test
    public void boundCardMovesToTheChosenDisplay() throws Exception {
        DisplayModel first = SettingsTestSupport.seedWithSelectedDisplay();
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // One DAO serves both writes; the manager is released before the activity starts and is
        // initialised again for the final read.
        DisplayDao dao = new DisplayDao(manager.getDatabase());
        first.setWiFiCardMac("A0B1C2D3E4F5");
        dao.update(first);
        DisplayModel second = new DisplayModel();
        // Only company ID, display ID and name are set; every other field keeps its DisplayModel
        // default.
        second.setCompanyID("0");
        second.setDisplayID("d2");
        second.setDisplayName("Back door");
        dao.insert(second);
        manager.release();

        UICardSetModel card = new UICardSetModel();
        card.setWiFiCardMac("A0B1C2D3E4F5");
        card.setWiFiSetCardIP("127.0.0.1");
        card.setWiFiSetPort(5858);
        Map<String, Object> map = new HashMap<>();
        map.put("UICardSet", card);
        Intent start = new Intent().putExtra("map", (Serializable) map);
        ToolboxSearchBindActivity activity = Robolectric.buildActivity(ToolboxSearchBindActivity.class, start).setup().get();

        ListView list = activity.findViewById(R.id.search_bind_list);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // List items are compared with the display name string. position stays -1 if Back door
            // is not listed.
            if ("Back door".equals(list.getAdapter().getItem(i))) position = i;
        }
        // performItemClick with a null view and the position as id runs the list's item click
        // listener directly.
        list.performItemClick(null, position, position);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        manager.init(RuntimeEnvironment.getApplication());
        List all = new DisplayDao(manager.getDatabase()).loadAll();
        manager.release();
        for (Object o : all) {
            DisplayModel d = (DisplayModel) o;
            if (d.getDisplayID().equals("d2")) {
                assertEquals("A0B1C2D3E4F5", d.getWiFiCardMac());
                assertEquals("127.0.0.1", d.getWiFiFixedCardIP());
                // Binding also switches the chosen display to the fixed-IP WiFi mode, not just
                // copying the MAC.
                assertTrue(d.getWiFiSelectMode());
            } else {
                // The first display must lose the MAC it held; the empty-string expectation means
                // a null MAC here fails too.
                assertEquals("", d.getWiFiCardMac());
            }
        }
    }
}
