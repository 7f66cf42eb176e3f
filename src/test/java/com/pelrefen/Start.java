package com.pelrefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run by the README's start command and not by the tests: Robolectric, as
 * Android's launcher would, starts a launcher entry (-Dentry=SecureYahoo or the default
 * SecureYahooActivity) and this prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String entry = "com.pelrefen." + System.getProperty("entry", "SecureYahooActivity");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.pelrefen", entry);
		Activity screen = Robolectric
				.buildActivity(Class.forName(entry).asSubclass(Activity.class), launcher).setup().get();
		System.out.println("Started " + entry);
		System.out.println("Address shown: "
				+ ((TextView) screen.findViewById(R.id.web_address)).getText());
		System.out.println("WebView loaded: "
				+ shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
		for (int id : new int[] {R.id.btn_back1, R.id.btn_next1, R.id.btn_refesh1, R.id.btn_option1,
				R.id.btn_quiz1}) {
			System.out.println("Bar button: " + screen.getResources().getResourceEntryName(screen.findViewById(id).getId()));
		}
	}
}
