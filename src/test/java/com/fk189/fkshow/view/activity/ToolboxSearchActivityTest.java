package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.UICardSetModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.CardStandIn;

/**
 * The search finds the card stand-in by the HF-A11 broadcast (port 48899) and reads it over TCP on
 * the card's port (5858), the ports the code names.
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
    public void cardOnTheNetworkIsListedWithItsAddress() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        card = new CardStandIn(66);
        card.start(5858);
        card.startDiscovery(48899);

        ToolboxSearchActivity activity = Robolectric.buildActivity(ToolboxSearchActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
        ListView cards = activity.findViewById(R.id.search_card_list);
        for (int i = 0; i < 200 && cards.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(1, cards.getAdapter().getCount());
        UICardSetModel found = (UICardSetModel) cards.getAdapter().getItem(0);
        assertEquals("02464B000001", found.getWiFiCardMac());
    }
}
