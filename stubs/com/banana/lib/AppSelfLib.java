// Stand-in for the store rating prompt library (no registry here serves it): it never prompts.
package com.banana.lib;

import android.app.Activity;

public class AppSelfLib {

	public static void showRateActivity(Activity activity, int launchTimes) {
	}
}
