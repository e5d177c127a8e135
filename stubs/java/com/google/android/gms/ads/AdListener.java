/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service: the listener of an
 * AdView.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	/**
	 * Only onAdLoaded is here; the library's listener also has callbacks for a failed load,
	 * opening and closing.
	 */
	public void onAdLoaded() {
	}
}
