/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map service and renderer that can't be
 * had: moves the center and sets the zoom of its MapView, at once (no animation).
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.getMapCenter(), zoomLevel);
		return mapView.getZoomLevel();
	}

	/**
	 * Jumps at once; Google Maps animates the pan.
	 */
	public void animateTo(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public void stopAnimation(boolean jumpToFinish) {
	}
}
