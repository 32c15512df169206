package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.db.DataLayerTest;
import app.util.FileUtils;
import com.fk189.fkshow.model.DisplayModel;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import standin.CardStandIn;

/** SendActivity runs a job against the card stand-in, reached through the display's fixed IP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SendActivityTest {
    CardStandIn card;
    Context context;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the freshly seeded database context that DataLayerTest provides.
        context = DataLayerTest.freshSeed();
        card = new CardStandIn(66);
        card.start(0);
    }

    @After
    public void tearDown() {
        card.stop();
    }

    DisplayModel model() {
        DisplayModel model = new DisplayModel();
        model.setCardType(66);
        model.setWiFiSelectMode(true);
        model.setWiFiFixedCardIP("127.0.0.1");
        model.setWiFiFixedPort(card.getPort());
        // The brightness menu value that command 21 sends.
        model.setLightMenuValue((byte) 4);
        return model;
    }

    ActivityController<SendActivity> start(int command, boolean returnData, Object... extra) {
        Map<String, Object> map = new HashMap<>();
        map.put("CommandType", command);
        map.put("Display", model());
        map.put("ReturnData", returnData);
        // Extras come in key, value pairs, so an odd count throws. They are put after the
        // defaults, so a "Display" pair replaces model().
        for (int i = 0; i < extra.length; i += 2) map.put((String) extra[i], extra[i + 1]);
        Intent intent = new Intent(context, SendActivity.class).putExtra("map", (Serializable) map);
        return Robolectric.buildActivity(SendActivity.class, intent).setup();
    }

    /** Runs the main looper until the status shows text, or 15 s pass. */
    static String await(Activity a, String text) throws InterruptedException {
        // Up to 300 passes of 50 ms, about 15 s.
        TextView status = a.findViewById(com.fk189.fkshow.R.id.send_status);
        for (int i = 0; i < 300 && !status.getText().toString().equals(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Returns the last text, not a boolean, so a failed assertEquals shows the status that was
        // actually reached.
        return status.getText().toString();
    }

    @Test
    public void brightnessValueReachesTheCardAndCancelCloses() throws Exception {
        SendActivity a = start(21, false).get();
        assertEquals("Brightness set", await(a, "Brightness set"));
        // Compares the exact bytes the card recorded for command 21.
        assertArrayEquals(new byte[] {0, 0, 5, 0, 0, 0}, card.received(21));
        a.findViewById(com.fk189.fkshow.R.id.send_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel finishes the activity once the job is done.
        assertTrue(a.isFinishing());
    }

    @Test
    public void readCardReturnsItsSettings() throws Exception {
        // Command 1000 with ReturnData true puts the card's settings into the result intent.
        SendActivity a = start(1000, true).get();
        assertEquals("Card read", await(a, "Card read"));
        Intent result = shadowOf(a).getResultIntent();
        // The result carries a DeviceState under "CardSetting", whose cardInfo gives the MAC and
        // card type checked below.
        R.DeviceState state = (R.DeviceState) result.getSerializableExtra("CardSetting");
        assertEquals("02464B000001", state.cardInfo.getMac());
        assertEquals(66, state.cardInfo.cardType);
    }

    /** The card's access point, asked for in the dialog, keeps the typed password as the card's. */
    @Test
    public void askedAccessPointPasswordIsKept() throws Exception {
        // Command 1004 asks for the access point in a dialog, so the test first waits up to 100 ×
        // 50 ms for a dialog to appear.
        SendActivity a = start(1004, false).get();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.fk189.fkshow.R.id.dlg_input)).setText("FK-Card");
        ((EditText) dialog.findViewById(com.fk189.fkshow.R.id.dlg_input2)).setText("secret1");
        dialog.findViewById(com.fk189.fkshow.R.id.dlg_positive).performClick();
        assertEquals(a.getString(com.fk189.fkshow.R.string.send_wifi_done), await(a, a.getString(com.fk189.fkshow.R.string.send_wifi_done)));
        // After the job, the password typed in the dialog is the one FileUtils stored.
        assertEquals("secret1", FileUtils.readPassword(a));
    }

    @Test
    public void displayParametersWithoutACardAddressShowTheFailure() throws Exception {
        DisplayModel model = model();
        // With an empty set-card IP, the parameters job (15) reports failure.
        model.setWiFiSetCardIP("");
        SendActivity a = start(15, false, "Display", model).get();
        assertEquals("Sending the parameters failed", await(a, "Sending the parameters failed"));
    }

    @Test
    public void firmwareWithoutItsFileShowsTheFailure() throws Exception {
        R.CardInfo fw = new R.CardInfo();
        // Points at a firmware file that the test never creates.
        fw.path = new java.io.File(context.getFilesDir(), "fw/none.bin").getPath();
        SendActivity a = start(64, true, "FirmwareInfo", fw).get();
        assertEquals("Updating the firmware failed", await(a, "Updating the firmware failed"));
        // The failed update also sets the result's FirmwareUpdateStatus to FALSE.
        assertEquals(Boolean.FALSE, shadowOf(a).getResultIntent().getSerializableExtra("FirmwareUpdateStatus"));
    }
}
