/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service: a request, which
 * asks for nothing here.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	public static class Builder {
		/**
		 * The device id is dropped here, while the library's builder records it so that device
		 * gets test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
