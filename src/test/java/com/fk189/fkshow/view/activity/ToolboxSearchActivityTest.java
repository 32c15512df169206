package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import app.db.DatabaseManager;
import app.db.DisplayDao;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.UICardSetModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.CardStandIn;

/**
 * The search goes to the display's fixed card IP (127.0.0.1) on the HF-A11 port 48899, lists the
 * card stand-in read over TCP, and the bind stores the card (its MAC and address) on the display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToolboxSearchActivityTest {

    private CardStandIn card;

    @After
    public void tearDown() {
        if (card != null) card.stop();
    }

    @Test
    public void searchListsTheCardAndBindStoresItOnTheDisplay() throws Exception {
        DisplayModel display = SettingsTestSupport.seedWithSelectedDisplay();
        display.setWiFiSelectMode(true);
        display.setWiFiFixedCardIP("127.0.0.1");
        display.setWiFiFixedPort(5858);
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // The setters only change this in-memory model; the update writes them to the database the
        // activities read.
        new DisplayDao(manager.getDatabase()).update(display);
        manager.release();
        card = new CardStandIn(66);
        card.start(5858);
        // Both listeners start before the activity is built, so the search that runs when the
        // screen opens can reach them.
        card.startDiscovery(48899);

        ToolboxSearchActivity search = Robolectric.buildActivity(ToolboxSearchActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
        ListView cards = search.findViewById(R.id.search_card_list);
        // Polls at most 200 times at 100 ms, about 20 s, idling the main looper each pass so the
        // list update posted by the search can land.
        for (int i = 0; i < 200 && cards.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, cards.getAdapter().getCount());
        UICardSetModel found = (UICardSetModel) cards.getAdapter().getItem(0);
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.tcm_bind_state_layout).performClick();

        // Robolectric records started activities without launching them, so the bind intent is
        // replayed into a new controller.
        Intent bind = shadowOf(search).getNextStartedActivity();
        ToolboxSearchBindActivity binder = Robolectric.buildActivity(ToolboxSearchBindActivity.class, bind).setup().get();
        ListView displays = binder.findViewById(R.id.search_bind_list);
        // Position 0 binds the card to the first listed display; the check below reads the
        // selected display, so the two must be the same.
        displays.performItemClick(null, 0, 0);

        DisplayModel bound = SettingsTestSupport.loadSelected();
        assertEquals("02464B000001", bound.getWiFiCardMac());
        // The IP is compared with the listed row rather than a literal, so the test holds for
        // whatever address the card reports.
        assertEquals(found.getWiFiSetCardIP(), bound.getWiFiFixedCardIP());
    }
}
