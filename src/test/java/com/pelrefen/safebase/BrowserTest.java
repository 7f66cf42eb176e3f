/*
 * Drives the two browser entries under Robolectric the way a user would: each test starts an entry
 * through its launcher intent, pokes the WebView's clients, bar buttons or lifecycle, and reads
 * the results back from shadows of the WebView, looper, dialogs, toasts and system services. The
 * static helpers launch, idle, passLate, click and web are also imported by LockTest. Clicks and
 * lifecycle calls post work to the paused main looper, so each step is followed by idle() before
 * its effects are asserted.
 */
package com.pelrefen.safebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelrefen.R;
import com.pelrefen.SecureYahoo;
import com.pelrefen.SecureYahooActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/** Starts a launcher entry of the manifest as Android's launcher does. */
	static <T extends Activity> ActivityController<T> launch(Class<T> entry) {
		// Limiting the query to this package keeps the list to this app's launcher activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.pelrefen");
		List<String> entries = new ArrayList<>();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0)) {
			entries.add(info.activityInfo.name);
		}
		// Fails, listing the names found, when the entry is not declared as a launcher activity in
		// the manifest, so a test cannot pass on an entry a user could never open.
		assertTrue(entries + " holds " + entry.getName(), entries.contains(entry.getName()));
		// setup() carries the activity through create, start, resume and visible, as a real launch
		// would.
		return Robolectric.buildActivity(entry, main.setClassName("com.pelrefen", entry.getName()))
				.setup();
	}

	/**
	 * Runs every main-looper task whose time has come; delayed tasks wait until the clock is
	 * moved.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets seconds pass as on a device, whose main thread runs each timer tick a little late. */
	static void passLate(int seconds) {
		// Each step advances the clock 1001 ms and then runs what became due, so passLate(6) moves
		// time by 6006 ms and a task repeating every second runs once per step.
		for (int i = 0; i < seconds; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
			idle();
		}
	}

	/**
	 * idle() lets dialogs, started activities and other posted results appear before the caller
	 * asserts.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static ShadowWebView web(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webview));
	}

	private static void assertOpens(Class<? extends SecureBase> entry, String site) {
		Activity a = launch(entry).get();
		// The WebView and the address field must show the same site, so a start that loads one
		// site but labels another fails.
		assertEquals(site, web(a).getLastLoadedUrl());
		assertEquals(site, ((TextView) a.findViewById(R.id.web_address)).getText().toString());
	}

	@Test
	public void mobileEntryOpensItsSite() {
		assertOpens(SecureYahooActivity.class, "https://m.facebook.com");
	}

	@Test
	public void mailEntryOpensItsSite() {
		assertOpens(SecureYahoo.class, "http://hotmail.com");
	}

	@Test
	public void barButtonsNavigateAndOpenSettings() {
		Activity a = launch(SecureYahooActivity.class).get();
		ShadowWebView w = web(a);
		// Two history entries give Back and Next somewhere to go.
		w.pushEntryToHistory("https://m.facebook.com/a");
		w.pushEntryToHistory("https://m.facebook.com/b");
		// Robolectric's WebView never takes focus; mark it focused, as a page in use is on a device.
		WebView view = a.findViewById(R.id.webview);
		// With the page focused, Back and Next navigate the WebView; exitAsksAndOnlyYesQuits shows
		// that Back without focus asks to quit instead.
		ReflectionHelpers.callInstanceMethod(View.class, view, "handleFocusGainInternal",
				ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
		click(a, R.id.btn_back1);
		assertEquals(1, w.getGoBackInvocations());
		click(a, R.id.btn_next1);
		assertEquals(1, w.getGoForwardInvocations());

		// Following a link first makes /c the current page, so the refresh below must reload it
		// rather than load the start site.
		w.getWebViewClient().shouldOverrideUrlLoading(view, "https://m.facebook.com/c");
		click(a, R.id.btn_refesh1);
		assertEquals(1, w.getReloadInvocations());
		assertEquals("https://m.facebook.com/c", w.getLastLoadedUrl());

		// Settings open directly as LockSetting, with no dialog on the way.
		click(a, R.id.btn_option1);
		assertEquals(LockSetting.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void exitAsksAndOnlyYesQuits() {
		Activity a = launch(SecureYahooActivity.class).get();
		click(a, R.id.btn_quiz1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.exit_confirm_q), shadowOf(dialog).getMessage());
		// The negative answer must leave the activity running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isFinishing());

		// Without focus on the page (always so under Robolectric) Back takes the exit flow.
		click(a, R.id.btn_back1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void linksStayInsideBadCertificatesAreCancelledProgressShows() {
		Activity a = launch(SecureYahooActivity.class).get();
		WebView view = a.findViewById(R.id.webview);
		ShadowWebView w = web(a);
		// Returning true with /x as the last load means the link opens in this same WebView.
		assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(view, "https://m.facebook.com/x"));
		assertEquals("https://m.facebook.com/x", w.getLastLoadedUrl());

		boolean[] cancelled = {false};
		// The handler only records whether cancel() is called, so proceeding instead would leave
		// the flag false.
		w.getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);

		ProgressBar bar = a.findViewById(R.id.progressBar1);
		// At 40 the bar is shown with that value; at 100 it becomes INVISIBLE, which keeps its
		// space in the layout.
		w.getWebChromeClient().onProgressChanged(view, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		w.getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	private static void touch(WebView view, int scrollTo) {
		// A down, a scroll to the given offset and an up make one drag ending at that offset; an
		// offset equal to the current one is a plain tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.scrollTo(0, scrollTo);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void barHidesOnScrollDownComesBackOnTapAndHidesAfterTenSeconds() {
		Activity a = launch(SecureYahooActivity.class).get();
		WebView view = a.findViewById(R.id.webview);
		View bar = a.findViewById(R.id.loutBar);
		View banner = a.findViewById(R.id.adView);
		// Robolectric gives the WebView no frame; give it most of the screen, as on a device.
		view.setBottom(view.getRootView().getHeight() * 9 / 10);

		// A tap without scrolling shows bar and banner; the bar is still there 5 s later and gone
		// after six more late seconds, about 11 s after the tap.
		touch(view, 0);
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.VISIBLE, banner.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, bar.getVisibility());
		passLate(6);
		assertEquals(View.GONE, bar.getVisibility());

		touch(view, 0);
		// Scrolling down by 300 hides bar and banner at once, without waiting for the timer.
		touch(view, 300);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, banner.getVisibility());

		touch(view, 300);
		// Shrinking the WebView to half the root height and firing a global layout must not bring
		// the bar or banner back.
		view.setBottom(view.getRootView().getHeight() / 2);
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void downloadGoesToDownloadManager() {
		Activity a = launch(SecureYahooActivity.class).get();
		// The Content-Disposition name report.pdf must become the saved file's name under the
		// Downloads folder, not the URL's last segment.
		web(a).getDownloadListener().onDownloadStart("https://m.facebook.com/get?id=7", "Agent/1",
				"attachment; filename=\"report.pdf\"", "application/pdf", 10);
		ShadowDownloadManager manager = shadowOf(
				(DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, manager.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
		assertEquals(Uri.parse("https://m.facebook.com/get?id=7"), request.getUri());
		assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
		assertEquals("application/pdf", request.getMimeType());
		assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
				request.getNotificationVisibility());
	}

	@Test
	public void fileInputGetsTheChosenFileOrNothing() {
		Activity a = launch(SecureYahooActivity.class).get();
		WebChromeClient client = web(a).getWebChromeClient();
		List<Uri> received = new ArrayList<>();
		Uri file = Uri.parse("content://files/photo.jpg");

		// Each call passes received::add as the page's callback, so received records every value
		// handed back.
		client.openFileChooser(received::add, "", "");
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		// The chooser wraps the real pick intent in EXTRA_INTENT, and that intent must ask for
		// ACTION_GET_CONTENT.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));

		client.openFileChooser(received::add, "", "");
		chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		// A cancel must still answer the callback, with null, so received ends as [file, null] and
		// the activity stays open.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(java.util.Arrays.asList(file, null), received);
		assertFalse(a.isFinishing());
	}

	@Test
	public void exitShowsALoadedInterstitialWhoseCloseLoadsTheNextAndAsks() {
		ActivityController<SecureYahooActivity> c = Robolectric
				.buildActivity(SecureYahooActivity.class).create();
		SecureBase a = c.get();
		// The banner starts GONE, since no ad has loaded.
		assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
		int[] loads = {0};
		// The replacement claims to be loaded and counts loadAd calls; its show() is the inherited
		// one, which reports the ad closed at once.
		InterstitialAd loaded = new InterstitialAd(a) {
			@Override
			public boolean isLoaded() {
				return true;
			}

			@Override
			public void loadAd(AdRequest request) {
				loads[0]++;
			}
		};
		// Reusing the listener the activity set on its own interstitial routes that close to the
		// activity's handler.
		loaded.setAdListener(ReflectionHelpers.getField(a.mInterstitialAd, "adListener"));
		a.mInterstitialAd = loaded;
		c.start().resume().visible();
		click(a, R.id.btn_quiz1);
		// One load plus the exit question show that closing the ad requests the next ad and then
		// asks before quitting.
		assertEquals(1, loads[0]);
		assertEquals(a.getString(R.string.exit_confirm_q),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void hardKeyboardToastsWithoutRestart() {
		ActivityController<SecureYahooActivity> c = launch(SecureYahooActivity.class);
		Activity a = c.get();
		Configuration config = new Configuration(a.getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		c.configurationChange(config);
		// Getting the same instance back means the activity handles the keyboard change itself
		// instead of being recreated.
		assertSame(a, c.get());
		// Each keyboard state gets its own toast text.
		assertEquals("keyboard visible", ShadowToast.getTextOfLatestToast());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		c.configurationChange(config);
		assertEquals("keyboard hidden", ShadowToast.getTextOfLatestToast());
	}
}
