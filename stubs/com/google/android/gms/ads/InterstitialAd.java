// Stand-in for the ad SDK's full-screen ad (no registry here serves it): there is no ad network,
// so no ad ever loads; shown anyway, it has nothing to show and reports itself closed at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String id) {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
		if (adListener != null) {
			adListener.onAdClosed();
		}
	}
}
