/*
 * Sets the inherited url to a fixed address before SecureBase's onCreate runs, so it sees that
 * value.
 */
package com.pelrefen;

import android.os.Bundle;

import com.pelrefen.safebase.SecureBase;

public class SecureYahoo extends SecureBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		url = "http://hotmail.com";
		super.onCreate(savedInstanceState);
		
	}

}
