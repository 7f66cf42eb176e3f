/*
 * Points the inherited url at a fixed HTTPS address before SecureBase's onCreate runs.
 */
package com.pelrefen;

import android.os.Bundle;

import com.pelrefen.safebase.SecureBase;

public class SecureYahooActivity extends SecureBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		url = "https://m.facebook.com";
		super.onCreate(savedInstanceState);
	}
}
