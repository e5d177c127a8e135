/*
 * Wraps the map view so that one listener hears of a pan or zoom. On each pass, computeScroll
 * compares the current center and zoom with those saved on the previous pass, then saves the
 * current ones.
 */
package com.briveza.truckstop.view;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * MapView that tells its listener when the center or the zoom has changed since the last draw.
 */
public class MyMapView extends MapView {

	public interface OnChangeListener {
		void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom);
	}

	private OnChangeListener mListener;
	private GeoPoint mLastCenter;
	private int mLastZoom;

	public MyMapView(Context context, String apiKey) {
		super(context, apiKey);
		mLastCenter = getMapCenter();
		mLastZoom = getZoomLevel();
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	/** Runs at each draw pass, so a pan or a zoom is seen once it shows. */
	@Override
	public void computeScroll() {
		super.computeScroll();
		GeoPoint center = getMapCenter();
		int zoom = getZoomLevel();
		// The values saved in the constructor are the first baseline. The saved state updates even
		// with no listener, so a listener set later never hears of moves already past.
		if (mListener != null && (!center.equals(mLastCenter) || zoom != mLastZoom)) {
			mListener.onChange(this, center, mLastCenter, zoom, mLastZoom);
		}
		mLastCenter = center;
		mLastZoom = zoom;
	}
}
