/*
 * Tests of the start screen's launch decisions, each test being one or more fresh launches of
 * StartActivity. freshProcess clears static singletons through reflection so every test begins as
 * a new process. start() builds the activity, and next() advances the clock 3 s and reads which
 * screen it opened. Launches within a test share state only through the app's files and database:
 * the privacy flag, profession, language, phone, version.txt and fkshow.db.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.fk189.fkshow.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.util.FileUtils;
import dialog.PrivacyDialog;

/**
 * The start screen's decisions: privacy dialog until accepted, login for a Chinese user without a
 * phone, professional or simple mode, and the database upgrade after a version change.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	/**
	 * This is the per-test application Robolectric provides; every file helper below reads and
	 * writes its storage.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The app's singletons live as long as its process: each test starts as a fresh launch. */
	@Before
	public void freshProcess() throws Exception {
		// Each pair names a class and one of its static fields, which is set to null. If a field
		// is renamed, getDeclaredField throws and every test in this class fails in setup.
		for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"}, {"app.db.DatabaseManager", "helper"},
				{"app.db.DatabaseManager", "database"}, {"app.util.LocaleHelper", "instance"}}) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	private Activity start() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** The screen StartActivity opens once its 3 s have passed. */
	private String next(Activity activity) {
		// Three seconds of main-looper time run the delayed hand-off, after which the activity
		// must be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent().getClassName();
	}

	@Test
	public void privacyDialogShowsUntilAcceptedAndDeclineCloses() {
		Activity first = start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
		// The third button opens the rules screen with the rule text under "count".
		dialog.findViewById(R.id.dlg_third).performClick();
		Intent rules = shadowOf(first).getNextStartedActivity();
		assertEquals(PrivacyAndRuleActivity.class.getName(), rules.getComponent().getClassName());
		assertEquals(FileUtils.readRuleText(app), ((java.util.Map<?, ?>) rules.getSerializableExtra("map")).get("count"));

		Activity declined = start();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_negative).performClick();
		// Declining finishes the activity and leaves the stored privacy flag empty.
		assertTrue(declined.isFinishing());
		assertEquals("", FileUtils.readPrivacyFlag(app));

		Activity accepted = start();
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
		assertEquals("true", FileUtils.readPrivacyFlag(app));
		assertEquals(ProgramSimpleActivity.class.getName(), next(accepted));

		// The dialog record is reset so that a null afterwards proves the next launch showed no
		// privacy dialog.
		ShadowDialog.reset();
		Activity later = start();
		assertEquals(null, ShadowDialog.getLatestDialog());
		next(later);
	}

	@Test
	public void professionalFlagPicksMainOrSimpleScreen() {
		FileUtils.savePrivacyFlag(app, "true");
		FileUtils.saveProfession(app, true);
		assertEquals(MainActivity.class.getName(), next(start()));
		FileUtils.saveProfession(app, false);
		assertEquals(ProgramSimpleActivity.class.getName(), next(start()));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseUserWithoutPhoneMustLogIn() {
		FileUtils.savePrivacyFlag(app, "true");
		// Together with the zh-rCN qualifier, language 0 and no saved phone lead to login; saving
		// a phone leads to the simple screen instead.
		FileUtils.saveLanguage(app, 0);
		assertEquals(LoginActivity.class.getName(), next(start()));
		FileUtils.savePhone(app, "13800000000");
		assertEquals(ProgramSimpleActivity.class.getName(), next(start()));
	}

	@Test
	public void olderVersionUpgradesTheDatabaseAndFirstStartDoesNot() throws Exception {
		FileUtils.savePrivacyFlag(app, "true");
		File db = app.getDatabasePath("fkshow.db");
		// The bundled database is copied in, and card type 102 is deleted so that a re-import by
		// the upgrade can be detected.
		FileUtils.copyAssetFile(app.getAssets(), "fkshow.db", "db", db.getParent());
		removeCard(db, 102);
		// With no version.txt yet, the first start must leave the row missing and write version
		// "9.9".
		start();
		assertEquals(0, cardCount(db, 102));
		assertEquals("9.9", FileUtils.readTextFile(new File(app.getFilesDir(), "version.txt").getPath(), ""));

		// An older stored version makes the next start run the upgrade, which brings the 102 row
		// back and rewrites "9.9".
		FileUtils.writeTextFile(new File(app.getFilesDir(), "version.txt").getPath(), "9.8");
		start();
		assertEquals(1, cardCount(db, 102));
		assertEquals("9.9", FileUtils.readTextFile(new File(app.getFilesDir(), "version.txt").getPath(), ""));
	}

	private static void removeCard(File db, int cardType) {
		// Opens its own read-write connection, separate from the app's, and closes it before the
		// activity starts.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		d.execSQL("delete from CardInfo where CardType = ?", new Object[] {cardType});
		d.close();
	}

	private static int cardCount(File db, int cardType) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The card type is bound as a string argument, since rawQuery takes only string selection
		// arguments.
		android.database.Cursor c = d.rawQuery("select count(*) from CardInfo where CardType = ?", new String[] {"" + cardType});
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		d.close();
		return n;
	}
}
