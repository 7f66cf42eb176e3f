// Stand-in for the ad SDK's AdListener (no registry here serves it).
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
