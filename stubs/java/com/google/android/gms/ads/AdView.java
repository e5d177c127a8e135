/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service: a plain banner
 * showing the word "Ad". loadAd tells the listener that the ad has loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF404040);
	}

	/**
	 * The request is ignored and loading always succeeds, unlike the library, which can report a
	 * failed load.
	 */
	public void loadAd(AdRequest request) {
		post(new Runnable() {
			public void run() {
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
