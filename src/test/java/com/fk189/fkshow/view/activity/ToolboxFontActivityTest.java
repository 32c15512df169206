/*
 * Drives the fonts screen end to end under Robolectric. A zip holding zhongsong.ttf is placed
 * under a temporary web root and served by FileServer on port 443, and the JVM trust store is
 * pointed at that root's trust.p12. The test then clicks download on font 200010 and confirms the
 * dialog. It waits until the unpacked file appears in the app's files directory, then checks
 * through FontDao that the font's row is marked as downloaded.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import app.db.DatabaseManager;
import app.db.FontDao;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.FontModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.FileServer;

/**
 * The fonts screen downloads a font from the web host the code names; the host is the file
 * stand-in over HTTPS, named in the test's hosts file.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolboxFontActivityTest {

    private FileServer server;

    @After
    public void tearDown() {
        // System properties are JVM-wide, so without clearing them, later tests in the same run
        // would still use this trust store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        if (server != null) server.stop();
    }

    @Test
    public void fontIsDownloadedUnpackedAndMarkedInTheDatabase() throws Exception {
        Path www = Files.createTempDirectory("www");
        // The folder path under the web root has to match the path the app requests for font
        // 200010. The unpacked file is expected under the same j folder inside the files
        // directory.
        File zip = www.resolve("uploads/wf/fonts/j/zhongsong.zip").toFile();
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("zhongsong.ttf"));
            // The entry holds only six bytes. The test checks only that the file exists, not that
            // it is a usable font.
            out.write(new byte[] {0, 1, 0, 0, 0, 4});
            out.closeEntry();
        }
        server = new FileServer(www);
        // The same trust.p12 path goes to the server and, below, to the JVM trust store, so the
        // app's HTTPS client accepts the server's certificate.
        server.startWeChat(443, www.resolve("trust.p12"));
        System.setProperty("javax.net.ssl.trustStore", www.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        SettingsTestSupport.seedWithSelectedDisplay();
        ToolboxFontActivity activity = Robolectric.buildActivity(ToolboxFontActivity.class, SettingsTestSupport.fromSettingsMenu()).setup().get();
        ListView fonts = activity.findViewById(R.id.FontListView);
        // row ends as the last match, or stays -1 if font 200010 is not in the list.
        int row = -1;
        for (int i = 0; i < fonts.getAdapter().getCount(); i++) {
            if ("200010".equals(((FontModel) fonts.getAdapter().getItem(i)).getFontID())) row = i;
        }
        fonts.getAdapter().getView(row, null, fonts).findViewById(R.id.imgDownload).performClick();
        // The download starts only after the confirm dialog's positive button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();

        File ttf = new File(activity.getFilesDir(), "fonts/j/zhongsong.ttf");
        // The file appears asynchronously. Each pass sleeps 100 ms and drains the main looper, so
        // the wait is bounded at about 10 s (100 × 100 ms).
        for (int wait = 0; wait < 100 && !ttf.exists(); wait++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs any main-thread work posted after the file appeared, before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertTrue(ttf.exists());
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        boolean marked = false;
        for (Object o : new FontDao(manager.getDatabase()).getNonSystem()) {
            FontModel f = (FontModel) o;
            // Only the row with ID 200010 sets marked. If getNonSystem does not return that row,
            // marked stays false and the test fails.
            if (f.getFontID().equals("200010")) marked = f.getDownLoad();
        }
        manager.release();
        assertTrue(marked);
    }
}
