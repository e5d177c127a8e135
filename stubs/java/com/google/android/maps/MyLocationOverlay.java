/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map service and renderer that can't be
 * had: follows the LocationManager's enabled providers and runs the first-fix runnables once.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {
	private final Context context;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private GeoPoint myLocation;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			boolean first = myLocation == null;
			myLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
			if (first) {
				for (Runnable runnable : firstFixRunnables) {
					runnable.run();
				}
				firstFixRunnables.clear();
			}
		}
	};

	/**
	 * The MapView is ignored and the inherited draw does nothing, so no position marker appears,
	 * unlike Google Maps, which draws one on that map.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
	}

	/** There is no compass here. */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	public void disableMyLocation() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
	}

	public boolean enableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		for (String provider : providers) {
			lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		}
		return !providers.isEmpty();
	}

	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}
}
