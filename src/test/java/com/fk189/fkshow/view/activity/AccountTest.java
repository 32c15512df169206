/*
 * Drives the sign-in screens under Robolectric and checks what each one stores and starts. Four
 * flows are covered: a phone verification code read back from the app's "data" preferences, a
 * WeChat sign-in answered by a local FileServer over TLS, signing out, and the common selector
 * returning a tapped row. Each test builds its activity, clicks views by id, and reads outcomes
 * from FileUtils' stored phone, from a shadow's next started intent, or from the activity result.
 * The WeChat test changes JVM-wide trust-store properties and always clears them in finally, so
 * later tests in the same process keep the default TLS trust.
 */
package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.SelectorItemModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.FileUtils;
import com.fk189.fkshow.wxapi.WXEntryActivity;
import standin.FileServer;

/**
 * Signing in with a phone code or WeChat, signing out, and the common selector's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Application shared by every test; the screens under test write their preferences and files
	 * through it, and FileUtils reads them back from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void phoneCodeSignsInOnlyWithTheCodeSent() throws Exception {
		Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.phoneInput_register)).setText("13800000000");
		register.findViewById(R.id.sendCode_register).performClick();
		String code = null;
		// The code is produced away from the click, so this polls up to 100 times at 20 ms (about
		// 2 s) for TempVerificationCode to appear in the "data" preferences; code stays null if it
		// never does.
		for (int i = 0; i < 100 && code == null; i++) {
			Thread.sleep(20);
			code = app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("TempVerificationCode", null);
		}

		((EditText) register.findViewById(R.id.codeInput_register)).setText(code + "1");
		// Confirming with the sent code plus a trailing "1" must be refused with invalid_code, and
		// no phone may be stored.
		register.findViewById(R.id.confirm_register).performClick();
		assertEquals(app.getString(R.string.invalid_code), ((TextView) register.findViewById(R.id.message_register)).getText().toString());
		assertEquals("", FileUtils.readPhone(app));

		((EditText) register.findViewById(R.id.codeInput_register)).setText(code);
		// The exact code is accepted: the phone is stored and ProgramSimpleActivity is the next
		// screen started.
		register.findViewById(R.id.confirm_register).performClick();
		assertEquals("13800000000", FileUtils.readPhone(app));
		assertEquals(ProgramSimpleActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

		// the code signs in once: a new page refuses it
		Activity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) again.findViewById(R.id.codeInput_register)).setText(code);
		again.findViewById(R.id.confirm_register).performClick();
		assertEquals(app.getString(R.string.invalid_code), ((TextView) again.findViewById(R.id.message_register)).getText().toString());
	}

	/**
	 * The WeChat button goes through the SDK stand-in to WXEntryActivity, whose code is exchanged
	 * at api.weixin.qq.com (the file stand-in on loopback) for a token and then the user.
	 */
	@Test
	public void weChatSignsInAndOpensTheNextScreen() throws Exception {
		// startWeChat is given this path for its trust store, and the two properties below point
		// the JVM's default trust at it, so the sign-in's HTTPS calls accept the local server on
		// port 443.
		File trust = new File(app.getCacheDir(), "wechat-trust.p12");
		FileServer server = new FileServer(app.getCacheDir().toPath());
		server.startWeChat(443, trust.toPath());
		System.setProperty("javax.net.ssl.trustStore", trust.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		try {
			Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			login.findViewById(R.id.buttonWechatLogin).performClick();
			// The started intent carries the "code" extra that is checked below, and it is passed
			// unchanged to WXEntryActivity, which performs the exchange.
			Intent answer = shadowOf(login).getNextStartedActivity();
			Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
			// Waits up to 200 × 20 ms (about 4 s) and stops early once WXEntryActivity is
			// finishing.
			for (int i = 0; i < 200 && !entry.isFinishing(); i++) {
				Thread.sleep(20);
			}
			// After this sign-in the stored "phone" holds the user as JSON rather than a number;
			// openid must be "o-" followed by the code from the login intent.
			JSONObject user = new JSONObject(FileUtils.readPhone(app));
			assertEquals("o-" + answer.getStringExtra("code"), user.getString("openid"));
			assertEquals(ProgramSimpleActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
			// The login screen must also be finishing, not only the entry screen.
			assertTrue(login.isFinishing());
		} finally {
			// The properties are process-wide, so they are cleared even when an assertion fails;
			// otherwise later TLS connections would use this trust store.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			server.stop();
		}
	}

	@Test
	public void signingOutForgetsThePhoneAndOpensLogin() {
		// Stores a phone first so that signing out has something to remove; phone.txt under the
		// files dir must be gone afterwards.
		FileUtils.savePhone(app, "13800000000");
		Activity exit = Robolectric.buildActivity(MoreExitLoginActivity.class).setup().get();
		exit.findViewById(R.id.textViewExitLogin).performClick();
		assertFalse(new File(app.getFilesDir(), "phone.txt").exists());
		// The login screen is started through the application context, so its intent is read from
		// the application's shadow rather than the activity's.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void selectorReturnsTheTappedItem() {
		ArrayList<SelectorItemModel> items = new ArrayList<>();
		for (String name : new String[] {"A", "B"}) {
			SelectorItemModel item = new SelectorItemModel();
			item.setName(name);
			items.add(item);
		}
		// The selector reads a Serializable map from the "map" extra, with a Title, a BackTitle
		// and a Data list of SelectorItemModel.
		Map<String, Object> map = new HashMap<>();
		map.put("Title", "Pick");
		map.put("BackTitle", "Back");
		map.put("Data", items);
		Activity selector = Robolectric.buildActivity(CommonSelectorActivity.class,
				new Intent(app, CommonSelectorActivity.class).putExtra("map", (java.io.Serializable) map)).setup().get();
		ListView list = selector.findViewById(R.id.selector_listview);
		// Clicks the second row (position 1, id 1); the result must be RESULT_OK with that item
		// under SelectedItem, marked selected, and the selector finishing.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		SelectorItemModel chosen = (SelectorItemModel) shadowOf(selector).getResultIntent().getSerializableExtra("SelectedItem");
		assertEquals("B", chosen.getName());
		assertTrue(chosen.getSelected());
		assertTrue(selector.isFinishing());
	}
}
