/*
 * Checks the password lock end to end: LockSetting writes the lock switch and password into the
 * SecureBase.PREFS preferences, and a browser entry that finds the switch on with a saved password
 * starts InputPass for a result before loading its site, and starts it again after a long enough
 * pause. Robolectric does not route results between activities, so each test builds the pad from
 * the recorded request and hands its outcome back with receiveResult. Preferences are written with
 * commit() so they are in place before the browser is built.
 */
package com.pelrefen.safebase;

import static com.pelrefen.safebase.BrowserTest.click;
import static com.pelrefen.safebase.BrowserTest.idle;
import static com.pelrefen.safebase.BrowserTest.launch;
import static com.pelrefen.safebase.BrowserTest.passLate;
import static com.pelrefen.safebase.BrowserTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrefen.R;
import com.pelrefen.SecureYahooActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * Opens the same preferences file, SecureBase.PREFS, that the activities read.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SecureBase.PREFS,
				Context.MODE_PRIVATE);
	}

	private static void lockWith(String password) {
		prefs().edit().putBoolean(SecureBase.ENABLE_LOCK_KEY, true)
				.putString(SecureBase.PASSWORD_KEY, password).commit();
	}

	/** Fills the latest dialog's fields in order and presses its positive button. */
	private static void answer(int... fieldsThenValues) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int fields = fieldsThenValues.length / 2;
		for (int i = 0; i < fields; i++) {
			((EditText) dialog.findViewById(fieldsThenValues[i]))
					.setText(String.valueOf(fieldsThenValues[fields + i]));
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void assertToast(Activity a, int text) {
		assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * null means no password has been saved.
	 */
	private static String password() {
		return prefs().getString(SecureBase.PASSWORD_KEY, null);
	}

	@Test
	public void lockSettingsSaveTheBoxAndANewMatchingPassword() {
		LockSetting s = Robolectric.buildActivity(LockSetting.class).setup().get();
		// Checking the box writes the switch at once and opens the set-password dialog.
		click(s, R.id.cblog);
		assertTrue(prefs().getBoolean(SecureBase.ENABLE_LOCK_KEY, false));
		assertEquals(s.getString(R.string.set_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A mismatched pair is refused with a toast and nothing is saved.
		answer(R.id.edSetpass, R.id.edcfmPass, 1234, 1235);
		assertToast(s, R.string.set_pass_failed_reason);
		assertNull(password());

		click(s, R.id.setPass);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing OK with both fields empty is refused the same way.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertToast(s, R.string.set_pass_failed_reason);

		click(s, R.id.setPass);
		answer(R.id.edSetpass, R.id.edcfmPass, 1234, 1234);
		assertToast(s, R.string.set_passwork_ok);
		assertEquals("1234", password());

		// Unchecking clears the switch and keeps the settings screen open.
		click(s, R.id.cblog);
		assertFalse(prefs().getBoolean(SecureBase.ENABLE_LOCK_KEY, true));
		assertFalse(s.isFinishing());
		// The box reflects the stored switch even when the stored password is empty.
		lockWith("");
		assertTrue(Robolectric.buildActivity(LockSetting.class).setup().get()
				.<android.widget.CheckBox>findViewById(R.id.cblog).isChecked());
	}

	@Test
	public void cancelOfSetPasswordClosesSettings() {
		LockSetting s = Robolectric.buildActivity(LockSetting.class).setup().get();
		click(s, R.id.setPass);
		// Cancelling the password dialog closes the whole settings screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(s.isFinishing());
	}

	@Test
	public void changePasswordNeedsTheOldOneAndAMatchingPair() {
		lockWith("1234");
		LockSetting s = Robolectric.buildActivity(LockSetting.class).setup().get();
		click(s, R.id.setPass);
		// With a password saved, the dialog asks for the old one plus a new pair.
		assertEquals(s.getString(R.string.set_new_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A wrong old password is refused even though the new pair matches.
		answer(R.id.old_pass, R.id.new_pass, R.id.new_pass_confirm, 9999, 5678, 5678);
		assertToast(s, R.string.old_password_wrong);
		click(s, R.id.setPass);
		answer(R.id.old_pass, R.id.new_pass, R.id.new_pass_confirm, 1234, 5678, 5679);
		assertToast(s, R.string.new_pass_failed_not_same);
		// After both refusals the stored password is unchanged.
		assertEquals("1234", password());

		click(s, R.id.setPass);
		answer(R.id.old_pass, R.id.new_pass, R.id.new_pass_confirm, 1234, 5678, 5678);
		assertToast(s, R.string.set_passwork_ok);
		assertEquals("5678", password());
	}

	private static Intent padRequest(Activity browser) {
		// The browser must have asked for InputPass by startActivityForResult; its intent is
		// needed both to build the pad and to return the result.
		Intent pad = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(InputPass.class.getName(), pad.getComponent().getClassName());
		return pad;
	}

	@Test
	public void lockedStartOpensTheSiteOnlyAfterTheRightCode() {
		lockWith("1234");
		Activity browser = launch(SecureYahooActivity.class).get();
		// Nothing is loaded while the lock is pending.
		assertNull(web(browser).getLastLoadedUrl());
		Intent request = padRequest(browser);

		InputPass pad = Robolectric.buildActivity(InputPass.class, request).setup().get();
		TextView display = pad.findViewById(R.id.password_display);
		click(pad, R.id.btnPass1);
		click(pad, R.id.btnPass2);
		// Digits append to the display and C clears it.
		assertEquals("12", display.getText().toString());
		click(pad, R.id.btnPassC);
		assertEquals("", display.getText().toString());
		click(pad, R.id.btnPass9);
		click(pad, R.id.btnPassOk);
		// OK with a wrong code toasts and clears the display.
		assertToast(pad, R.string.wrong_password_text);
		assertEquals("", display.getText().toString());
		for (int key : new int[] {R.id.btnPass1, R.id.btnPass2, R.id.btnPass3, R.id.btnPass4}) {
			click(pad, key);
		}
		// Typing the right four digits finishes the pad with RESULT_OK without pressing OK.
		assertTrue(pad.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());

		shadowOf(browser).receiveResult(request, Activity.RESULT_OK, null);
		// Only once RESULT_OK reaches the browser is the start site loaded.
		assertEquals("https://m.facebook.com", web(browser).getLastLoadedUrl());
	}

	@Test
	public void leavingThePadClosesTheBrowserAndABlankPasswordDoesNotLock() {
		lockWith("1234");
		Activity browser = launch(SecureYahooActivity.class).get();
		shadowOf(browser).receiveResult(padRequest(browser), Activity.RESULT_CANCELED, null);
		// Leaving the pad without the code closes the browser with nothing loaded.
		assertTrue(browser.isFinishing());
		assertNull(web(browser).getLastLoadedUrl());

		// A password of only blanks counts as none: the site loads and no pad is requested.
		lockWith("  ");
		browser = launch(SecureYahooActivity.class).get();
		assertEquals("https://m.facebook.com", web(browser).getLastLoadedUrl());
		assertNull(shadowOf(browser).getNextStartedActivityForResult());
	}

	@Test
	public void locksAgainOnlyAfterTheInactivityTime() {
		lockWith("1234");
		ActivityController<SecureYahooActivity> c = launch(SecureYahooActivity.class);
		shadowOf(c.get()).receiveResult(padRequest(c.get()), Activity.RESULT_OK, null);

		c.pause();
		// A 3 s pause is short enough to resume without the pad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		c.resume();
		assertNull(shadowOf(c.get()).getNextStartedActivityForResult());

		c.pause();
		// After about 11 s paused, resuming asks for the code again.
		passLate(11);
		c.resume();
		padRequest(c.get());
	}
}
