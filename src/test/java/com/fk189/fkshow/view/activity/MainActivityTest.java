/*
 * Runs MainActivity the way StartActivity opens it once the privacy flag is accepted and
 * professional mode is on, then taps each tab and its entries. Before each test, reflection resets
 * static singletons for the database helper, the database manager and the locale helper, so no
 * state carries over from earlier tests. The opens helper clicks a tab and then an entry, and
 * reports what was started: a class name, an action, or null when the entry shows a dialog
 * instead. Restart checks build a fresh MainActivity, or rerun the whole setup, to show that a
 * change was stored and not only shown.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ProgramModel;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.util.FileUtils;
import app.util.LocaleHelper;
import dialog.ConfirmDialog;
import dialog.InputConfirmDialog;

/**
 * The main screen as StartActivity opens it in professional mode: each tab's entries open their
 * screens or dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Application whose preferences and files FileUtils reads and writes for these screens.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Screen under test; some tests replace it with a new instance to see what survives a restart.
	 */
	private Activity main;

	@Before
	public void startInProfessionalMode() throws Exception {
		// Each pair names a class and a private static field. Setting the field to null makes the
		// next use build it again for this test's application.
		for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"}, {"app.db.DatabaseManager", "helper"},
				{"app.db.DatabaseManager", "database"}, {"app.util.LocaleHelper", "instance"}}) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Both flags are stored before StartActivity runs, because the test needs it to go on to
		// MainActivity in professional mode.
		FileUtils.savePrivacyFlag(app, "true");
		FileUtils.saveProfession(app, true);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Moves the main looper's clock 3 s ahead so that delayed work StartActivity posted has
		// run before its started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		settle();
	}

	/**
	 * Sleeps 20 ms and then idles the main looper, 20 times over (about 400 ms), so background
	 * work and what it posts back to the main thread can finish.
	 */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Returns the started intent's class name, or its action when the intent has no component (the
	 * Wi-Fi settings entry), or null when nothing was started.
	 */
	private String opens(int tab, int entry) {
		main.findViewById(tab).performClick();
		main.findViewById(entry).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
	}

	@Test
	public void homeTabListsTheDefaultProgramAndOpensSendAndEdit() throws Exception {
		ExpandableListView list = main.findViewById(R.id.channels_list);
		// A fresh database lists one group holding one child, the default program.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		// Position 1 is the program row under group 0; a click opens ProgramActivity with a
		// ProgramModel under "Program" in the map extra.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent program = shadowOf(main).getNextStartedActivity();
		assertEquals(ProgramActivity.class.getName(), program.getComponent().getClassName());
		assertTrue(((Map<?, ?>) program.getSerializableExtra("map")).get("Program") instanceof ProgramModel);

		// A long click on the same row must show a ConfirmDialog rather than act at once.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing());

		assertEquals(Settings.ACTION_WIFI_SETTINGS, opens(R.id.linearTabHome, R.id.channels_wifi_button));
		assertEquals(SendActivity.class.getName(), opens(R.id.linearTabHome, R.id.channels_send_button));
		// settle gives the click's posted work time to run before the started intent is read; its
		// map must carry CommandType 27.
		main.findViewById(R.id.channels_send_layout).performClick();
		settle();
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(27, ((Map<?, ?>) send.getSerializableExtra("map")).get("CommandType"));
	}

	private CheckBox programBox() {
		// Child 1 of the list is the program row; its checkbox shows the stored selection.
		return ((ExpandableListView) main.findViewById(R.id.channels_list)).getChildAt(1).findViewById(R.id.cbChecked);
	}

	@Test
	public void programBoxShowsItsStoredSelectionAndOneTapFlipsIt() throws Exception {
		// The program starts ticked. Each round taps once (expecting false, then true), then
		// builds a new MainActivity that must show the same state, which proves the flip was
		// stored.
		assertTrue(programBox().isChecked());
		for (boolean ticked : new boolean[] {false, true}) {
			programBox().performClick();
			settle();
			assertEquals(ticked, programBox().isChecked());
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			settle();
			assertEquals(ticked, programBox().isChecked());
		}
	}

	@Test
	public void settingsTabEntriesOpenTheirScreensAndAskPasswords() {
		assertEquals(SettingsBrightnessActivity.class.getName(), opens(R.id.linearTabSecond, R.id.brightnessLayout));
		assertEquals(SettingsPowerActivity.class.getName(), opens(R.id.linearTabSecond, R.id.powerLayout));
		assertEquals(SettingsTimerActivity.class.getName(), opens(R.id.linearTabSecond, R.id.timerLayout));
		assertEquals(SettingsRemoteActivity.class.getName(), opens(R.id.linearTabSecond, R.id.remoteLayout));
		assertEquals(SettingsFirmwareActivity.class.getName(), opens(R.id.linearTabSecond, R.id.firmwareLayout));
		assertEquals(SettingsExtendInterfaceActivity.class.getName(), opens(R.id.linearTabSecond, R.id.setLayout));
		// Volume asks for a password in an InputConfirmDialog, so it starts no screen.
		assertEquals(null, opens(R.id.linearTabSecond, R.id.volumeLayout));
		Dialog password = ShadowDialog.getLatestDialog();
		assertTrue(password instanceof InputConfirmDialog && password.isShowing());
	}

	@Test
	public void toolboxTabEntriesOpenTheirScreensAndClearAsks() {
		assertEquals(ToolboxSearchActivity.class.getName(), opens(R.id.linearTabThird, R.id.layout_btn_search));
		assertEquals(ToolboxFontActivity.class.getName(), opens(R.id.linearTabThird, R.id.layout_btn_custom));
		assertEquals(ToolboxCardSelectionActivity.class.getName(), opens(R.id.linearTabThird, R.id.layout_btn_screen));
		assertEquals(ToolboxLanguageActivity.class.getName(), opens(R.id.linearTabThird, R.id.layout_btn_language));
		// opens consumed the plain started intent, but the language screen was started for a
		// result and must use request code 1.
		assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
		// Clear starts nothing; it asks through a ConfirmDialog.
		assertEquals(null, opens(R.id.linearTabThird, R.id.layout_btn_clear));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
	}

	@Test
	public void germanPickedInTheToolboxIsAppliedSavedAndShownAfterARestart() throws Exception {
		opens(R.id.linearTabThird, R.id.layout_btn_language);
		Intent toLanguage = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity language = Robolectric.buildActivity(ToolboxLanguageActivity.class, toLanguage).setup().get();
		language.findViewById(R.id.GermanText).performClick();
		// Passes the language screen's result code and intent back to MainActivity, as the system
		// would on return.
		shadowOf(main).receiveResult(toLanguage, shadowOf(language).getResultCode(), shadowOf(language).getResultIntent());
		settle();
		assertEquals(Locale.GERMANY, LocaleHelper.getInstance().getLocale());
		// German is stored as language index 6.
		assertEquals(6, FileUtils.readLanguage(app));
		// A new MainActivity must show German labels, so the choice is read from storage and not
		// only kept in memory.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.linearTabThird).performClick();
		assertEquals("Deutsch", ((TextView) main.findViewById(R.id.tv_label_version)).getText().toString());
		assertEquals("Einstellungen", ((TextView) main.findViewById(R.id.textViewTabSecond)).getText().toString());
		// Resetting every singleton and starting again through StartActivity shows the language
		// outlives a full restart.
		startInProfessionalMode();
		assertEquals("Einstellungen", ((TextView) main.findViewById(R.id.textViewTabSecond)).getText().toString());
	}

	@Test
	public void moreTabEntriesOpenTheirScreensAndSimpleModeSwitches() {
		assertEquals(MoreAboutActivity.class.getName(), opens(R.id.linearTabMore, R.id.more_about));
		assertEquals(MoreFeedbackActivity.class.getName(), opens(R.id.linearTabMore, R.id.more_feedback));
		assertEquals(MoreWifiPasswordActivity.class.getName(), opens(R.id.linearTabMore, R.id.more_wifi_password));
		assertEquals(MoreExitActivity.class.getName(), opens(R.id.linearTabMore, R.id.more_exit));
		// This entry starts nothing and shows a dialog; confirming it with dlg_positive clears the
		// profession flag and opens ProgramSimpleActivity.
		assertEquals(null, opens(R.id.linearTabMore, R.id.more_logout));
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
		assertFalse(FileUtils.checkProfession(app));
		assertEquals(ProgramSimpleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
