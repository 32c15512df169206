/*
 * Points the selected display at a CardStandIn through fixed Wi-Fi settings written with
 * DisplayDao, and serves firmware files from a temporary directory with FileServer. The JVM trust
 * store properties name the file passed to the server, and tearDown clears them along with
 * stopping both servers. The test serves a lower software version first and expects the refusal
 * toast. It then rewrites the version text to a higher one and expects the send button to start
 * SendActivity with a CardInfo. Polling helpers pump the main looper while background checks and
 * downloads finish.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import R.CardInfo;

import app.db.DatabaseManager;
import app.db.DisplayDao;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import standin.CardStandIn;
import standin.FileServer;

/**
 * Firmware update: the card's versions are read from the card stand-in (1000), the version text
 * and firmware file come over HTTPS from the file stand-in (its host named in the test's hosts
 * file), and the file is handed to SendActivity (64).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsFirmwareActivityTest {

    private CardStandIn card;
    private FileServer web;

    @After
    public void tearDown() {
        // Cleared so later tests in the same JVM do not use this test's trust store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        // Null checks cover a test that fails before starting either server.
        if (card != null) card.stop();
        if (web != null) web.stop();
    }

    /**
     * Waits up to 150 × 100 ms, about 15 s, for the view to become enabled. It does not assert, so
     * callers check isEnabled afterwards.
     */
    private static void waitFor(View view) throws InterruptedException {
        for (int i = 0; i < 150 && !view.isEnabled(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void newerFirmwareIsFetchedAndSentAsCommand64() throws Exception {
        DisplayModel display = SettingsTestSupport.seedWithSelectedDisplay();
        // The card reports the same card type as the seeded display.
        card = new CardStandIn(display.getCardType());
        card.start(0);
        display.setWiFiSelectMode(true);
        display.setWiFiFixedCardIP("127.0.0.1");
        display.setWiFiFixedPort(card.getPort());
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // Saved so the activity, which reads the display from the database, uses the fixed address
        // and port.
        new DisplayDao(manager.getDatabase()).update(display);
        manager.release();

        // The card reports hardware 1.0 and software 2.5; the web offers 1.99, then 2.6, for that
        // hardware.
        Path www = Files.createTempDirectory("www");
        // Files are served from uploads/wf/fw under the temporary root.
        Path fw = Files.createDirectories(www.resolve("uploads/wf/fw"));
        // File base name is the card type and hardware version, for example "66_1.0" for card type
        // 66.
        String name = display.getCardType() + "_1.0";
        Files.write(fw.resolve(name + ".txt"), "1.0;1.99;20261220".getBytes(StandardCharsets.US_ASCII));
        // Eight bytes, the length checked after the download.
        Files.write(fw.resolve(name + ".bin"), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        web = new FileServer(www);
        web.startWeChat(443, www.resolve("trust.p12"));
        // The trust store is the same file the server was started with, so HTTPS to it is
        // accepted.
        System.setProperty("javax.net.ssl.trustStore", www.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        SettingsFirmwareActivity activity = Robolectric.buildActivity(SettingsFirmwareActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
        // After the check, the fetch row turns enabled once the card's versions have been read.
        activity.findViewById(R.id.checkButton).performClick();
        View fetch = activity.findViewById(R.id.localFwItem);
        waitFor(fetch);
        assertTrue(fetch.isEnabled());

        fetch.performClick();
        // Robolectric's network is mobile data: the download is confirmed first.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        // 1.99 is below 2.5, though its digits run together (199) are more than 25.
        String refused = activity.getString(R.string.tip7);
        // Polls up to 150 × 100 ms for the refusal toast.
        for (int i = 0; i < 150 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        // The same server now offers 2.6, above the card's 2.5, so the next fetch is accepted.
        Files.write(fw.resolve(name + ".txt"), "1.0;2.6;20261220".getBytes(StandardCharsets.US_ASCII));
        fetch.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        View send = activity.findViewById(R.id.sendButton);
        // The send button turns enabled once the download completes.
        waitFor(send);
        assertTrue(send.isEnabled());

        send.performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        Map map = (Map) sent.getSerializableExtra("map");
        assertEquals(64, map.get("CommandType"));
        assertTrue(map.get("FirmwareInfo") instanceof CardInfo);
        // The download is stored as fw/<name>.bin under the app's files directory, with all 8
        // bytes.
        assertEquals(8, new File(activity.getFilesDir(), "fw/" + name + ".bin").length());
    }
}
