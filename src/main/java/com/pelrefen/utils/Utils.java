package com.pelrefen.utils;

import android.content.Context;
import android.view.View;

import com.pelrefen.R;

public class Utils {

	/**
	 * Gives a screen's root layout the app's background.
	 */
	public static void setBackground(View layout, Context context) {
		layout.setBackgroundColor(context.getColor(R.color.app_background));
	}
}
