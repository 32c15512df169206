/*
 * Robolectric tests for the WiFi and network settings screen, each run against a database seeded
 * with a selected display. Every test opens a fresh activity, clicks tabs and types into fields by
 * id, and then checks one of two things: the map handed to the next started activity, which
 * carries "CommandType" and "Display", or the values saved back on the selected display. The
 * commands checked are 28 for a network apply, 77 for turning the card WiFi off and 1000 for
 * reading the card.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import R.DeviceState;
import R.IpUtil;
import app.codec.ByteUtil;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.user.SwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsWifiActivityTest {

    /**
     * The database is seeded before the build so the activity finds a selected display when it is
     * created. setup() runs create, start and resume, so the views are laid out and their
     * listeners are attached before the test touches them.
     */
    private SettingsWifiActivity open() throws Exception {
        SettingsTestSupport.seedWithSelectedDisplay();
        Intent start = SettingsTestSupport.fromSettingsMenu();
        return Robolectric.buildActivity(SettingsWifiActivity.class, start).setup().get();
    }

    /**
     * setText fires the field's text watchers, so any clamping or filtering runs just as it would
     * when the user types.
     */
    private static void type(SettingsWifiActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * isShown is true only when the view and all of its ancestors are visible, so a row hidden
     * through its container counts as hidden.
     */
    private static boolean shown(SettingsWifiActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void eachTabShowsOnlyItsOwnRows() throws Exception {
        SettingsWifiActivity activity = open();
        ((SwitchView) activity.findViewById(R.id.wifi_set_view_switch)).setChecked(true);
        // With the first tab's switch on, only its own rows may show; rows of the network and
        // card-WiFi tabs must stay hidden.
        assertTrue(shown(activity, R.id.card_wifi_name_edit));
        assertFalse(shown(activity, R.id.wifi_set_ip1));
        assertFalse(shown(activity, R.id.net_card_ip1));
        assertFalse(shown(activity, R.id.wifi_set_view_switch2));

        // Switching to the network tab has to hide the first tab's rows even though its switch is
        // still on.
        activity.findViewById(R.id.net_tab).performClick();
        ((SwitchView) activity.findViewById(R.id.card_wifi_switch)).setChecked(true);
        assertTrue(shown(activity, R.id.net_card_ip1));
        assertFalse(shown(activity, R.id.card_wifi_name_edit));
        assertFalse(shown(activity, R.id.wifi_set_view_switch2));

        // The card-WiFi tab shows its own switch and hides the other tabs' switch and address
        // rows.
        activity.findViewById(R.id.card_wifi_tab).performClick();
        assertTrue(shown(activity, R.id.wifi_set_view_switch2));
        assertFalse(shown(activity, R.id.net_card_ip1));
        assertFalse(shown(activity, R.id.wifi_set_view_switch));
    }

    @Test
    public void networkTabRefusesABadAddressAndSendsCommand28() throws Exception {
        SettingsWifiActivity activity = open();
        activity.findViewById(R.id.net_tab).performClick();

        // An address segment above 255 is expected to be clamped to 255 as it is typed: "300"
        // becomes "255".
        type(activity, R.id.net_card_ip1, "300");
        assertEquals("255", ((EditText) activity.findViewById(R.id.net_card_ip1)).getText().toString());
        type(activity, R.id.net_card_ip4, "");
        // With the fourth segment empty, apply must start no activity and show only the
        // incomplete-address toast.
        activity.findViewById(R.id.apply_btn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.ip_address_not_complete), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.net_card_ip1, "192");
        type(activity, R.id.net_card_ip2, "168");
        type(activity, R.id.net_card_ip3, "1");
        type(activity, R.id.net_card_ip4, "77");
        type(activity, R.id.net_port_edit, "6000");
        activity.findViewById(R.id.apply_btn).performClick();
        // The command travels as a Serializable map under "map". getNextStartedActivity consumes
        // the intent, so each call returns the next one.
        Map sent = (Map) shadowOf(activity).getNextStartedActivity().getSerializableExtra("map");
        assertEquals(28, sent.get("CommandType"));
        assertEquals("192.168.1.77", ((DisplayModel) sent.get("Display")).getNetSetCardIP());
        // the network port has its own field, apart from the WiFi port
        assertEquals(6000, ((DisplayModel) sent.get("Display")).getNetSetPort());
        // The WiFi port field must still show the stored display's WiFi port, proving the network
        // port edit did not overwrite it.
        assertEquals("" + SettingsTestSupport.loadSelected().getWiFiSetPort(), ((EditText) activity.findViewById(R.id.wifi_set_port_edit)).getText().toString());
    }

    @Test
    public void aDotTypedInTheLastAddressSegmentIsDropped() throws Exception {
        SettingsWifiActivity activity = open();
        activity.findViewById(R.id.net_tab).performClick();
        type(activity, R.id.net_card_ip1, "192");
        type(activity, R.id.net_card_ip2, "168");
        type(activity, R.id.net_card_ip3, "1");
        type(activity, R.id.net_card_ip4, "77.");
        activity.findViewById(R.id.apply_btn).performClick();
        Map sent = (Map) shadowOf(activity).getNextStartedActivity().getSerializableExtra("map");
        assertEquals("192.168.1.77", ((DisplayModel) sent.get("Display")).getNetSetCardIP());
    }

    @Test
    public void fixedAddressIsSavedOnTheDisplay() throws Exception {
        SettingsWifiActivity activity = open();
        // Choosing the custom mode is what is later saved as WiFiSelectMode true.
        activity.findViewById(R.id.custom_mode_text).performClick();
        type(activity, R.id.net_fixed_ip1, "127");
        type(activity, R.id.net_fixed_ip2, "0");
        type(activity, R.id.net_fixed_ip3, "0");
        type(activity, R.id.net_fixed_ip4, "1");
        type(activity, R.id.wifi_fixed_port_edit, "5858");

        // Back is sent through onKeyDown, which shows a save dialog; its positive button must save
        // the fixed address and port and then finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.dlg_positive).performClick();

        assertTrue(activity.isFinishing());
        DisplayModel saved = SettingsTestSupport.loadSelected();
        assertTrue(saved.getWiFiSelectMode());
        assertEquals("127.0.0.1", saved.getWiFiFixedCardIP());
        assertEquals(5858, saved.getWiFiFixedPort());
    }

    @Test
    public void readCardFillsTheDisplayFromTheCardSetting() throws Exception {
        SettingsWifiActivity activity = open();
        // Reading the card starts a command 1000 request; the reply comes back as a DeviceState
        // under "CardSetting".
        activity.findViewById(R.id.send_wifi_settings).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(1000, ((Map) read.getSerializableExtra("map")).get("CommandType"));

        DeviceState card = new DeviceState();
        card.cardInfo.cardType = SettingsTestSupport.loadSelected().getCardType();
        // The card fields hold each parsed address with its bytes swapped, and the activity is
        // expected to turn them back into the dotted strings checked below.
        card.network.cardIp = ByteUtil.swapInt(IpUtil.parseAddress("192.168.1.50"));
        card.network.subnet = ByteUtil.swapInt(IpUtil.parseAddress("255.255.255.0"));
        card.network.gateway = ByteUtil.swapInt(IpUtil.parseAddress("192.168.1.1"));
        card.network.port = 5858;
        // receiveResult reuses the request intent, so onActivityResult sees the request code the
        // activity used.
        shadowOf(activity).receiveResult(read, android.app.Activity.RESULT_OK, new Intent().putExtra("CardSetting", card));

        DisplayModel saved = SettingsTestSupport.loadSelected();
        assertEquals("192.168.1.50", saved.getWiFiSetCardIP());
        assertEquals("192.168.1.1", saved.getWiFiSetGatewayIP());
        assertEquals(5858, saved.getWiFiSetPort());
    }

    @Test
    public void turningTheCardWifiOffAsksFirstThenSendsCommand77() throws Exception {
        SettingsWifiActivity activity = open();
        activity.findViewById(R.id.card_wifi_tab).performClick();
        ((SwitchView) activity.findViewById(R.id.wifi_set_view_switch2)).setChecked(false);

        // Declined by its button, then by back: nothing is sent, and the next apply asks again.
        for (int declined = 0; declined < 2; declined++) {
            activity.findViewById(R.id.apply_btn).performClick();
            Dialog ask = ShadowDialog.getLatestDialog();
            if (declined == 0) ask.findViewById(R.id.dlg_negative).performClick(); else ask.onBackPressed();
            // Idling the main looper lets the dismissal run before isShowing is checked.
            ShadowLooper.idleMainLooper();
            assertFalse(ask.isShowing());
        }
        activity.findViewById(R.id.apply_btn).performClick();
        // A third apply still sends nothing; it only brings up a fresh prompt.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();

        // Only after the positive button does command 77 go out, carrying the display with card
        // WiFi disabled.
        Map sent = (Map) shadowOf(activity).getNextStartedActivity().getSerializableExtra("map");
        assertEquals(77, sent.get("CommandType"));
        assertEquals(false, ((DisplayModel) sent.get("Display")).getCardWiFiEnable());
    }
}
