/*
 * Holds the map and starts a site load for whatever area it shows. init builds the map, centers it
 * on the first location fix and then sets mapReady. Meanwhile a handler polls every 100 ms until
 * the map has a nonzero span and a fix, and at that point getBound starts the first
 * GetLocationData load. After that, each pan or zoom reported by the change listener starts a new
 * load for the visible rectangle. mapView and mapReady are static, so a new instance replaces the
 * map for every user and resets readiness.
 */
package com.briveza.truckstop.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.briveza.truckstop.R;

public class LocationViewers extends LinearLayout {	
	
	/**
	 * 0 until the first location fix, then 1; loads start only when it is 1.
	 */
	private static int mapReady = 0;
	public static MyMapView mapView;
	private Handler updateHandler = new Handler();
    private MyLocationOverlay myLocation;
    private Drawable mydrawable;
    private Drawable mydrawable_highlight;
    private Context mycontext;
	
	
	public LocationViewers(Context context) {
		super(context);	
		init(context);
	}
	public LocationViewers(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context){
		mycontext = context;
		// Reset so that a new view waits for its own first fix.
		mapReady = 0;
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        final String api = getResources().getString(R.string.map_api_key);
		mapView = new MyMapView(getContext(), api);
		mapView.setEnabled(true);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		mapView.setOnChangeListener(new MapViewChangeListener());	
		
		mapView.setId(R.id.map);
		addView(mapView);
		mapView.getController().setZoom(8);

		myLocation = new MyLocationOverlay(context, mapView);
		myLocation.enableCompass();
		myLocation.enableMyLocation();
		myLocation.runOnFirstFix(new Runnable() {
			    public void run() {
			    	mapView.getController().animateTo(myLocation.getMyLocation());
		    		mapView.getController().stopAnimation(true);
		    		mapView.postInvalidate();
		    		// The poll stops on its next run, and that same run starts the first load.
		    		mapReady = 1;
		    		return;
			    }});
		mapView.getOverlays().add(myLocation);
		mydrawable = getResources().getDrawable(R.drawable.bubble);
		mydrawable_highlight = getResources().getDrawable(R.drawable.bubblehighlight);
		updateHandler.postDelayed(waitForMapTimeTask, 100);
	}
	
	/** The screen is gone: location and compass updates stop, and so does the wait for the map. */
	@Override
	protected void onDetachedFromWindow() {
		myLocation.disableMyLocation();
		myLocation.disableCompass();
		updateHandler.removeCallbacks(waitForMapTimeTask);
		super.onDetachedFromWindow();
	}
	
	/**
	 * A span of 0 means the map has no visible area yet. On the run where both conditions hold,
	 * getBound has just started the load, so no further run is posted.
	 */
	private Runnable waitForMapTimeTask = new Runnable() {
        public void run() {
        	boolean mapIsLoaded = getBound();
        	if (!mapIsLoaded || mapReady == 0) {
        		updateHandler.postDelayed(waitForMapTimeTask, 100);
        	}
        }
    };
	
    /**
     * Returns false only when either span is 0, and true otherwise, even if mapReady is 0 and
     * nothing was loaded. Bounds are the center plus or minus half the span: a center latitude of
     * 41000000 with a span of 1000000 gives 40500000 to 41500000.
     */
    private boolean getBound() {
    	boolean ret = true;
    	int mLatSpan =  mapView.getLatitudeSpan();
		int mLngSpan = mapView.getLongitudeSpan();
		if (mLatSpan != 0 && mLngSpan != 0) {
	    	if(mapReady == 1){
	    		GetLocationData getLocationDataTask = new GetLocationData(mapView, mycontext, mydrawable, mydrawable_highlight);
	    		GeoPoint mcenter = mapView.getMapCenter();

	    		getLocationDataTask.execute(mcenter.getLongitudeE6() - mapView.getLongitudeSpan()/2,
	    									mcenter.getLatitudeE6() - mapView.getLatitudeSpan()/2,
	    									mcenter.getLongitudeE6() + mapView.getLongitudeSpan()/2,
	    									mcenter.getLatitudeE6() + mapView.getLatitudeSpan()/2);
	    	}
		} else {
			ret = false;
		}
    	return ret;
    }
    
    public MapView getMapView(){
    	return mapView;
    }
    
    private class MapViewChangeListener implements MyMapView.OnChangeListener{
		@Override
		public void onChange(final MapView view, final GeoPoint newCenter, final GeoPoint oldCenter,
				final int newZoom, final int oldZoom) {
				// Only a real move or zoom change starts a load, and each new load cancels the one
				// before it.
				if (!newCenter.equals(oldCenter) || newZoom != oldZoom){
					getBound();
				}
		}
    }
}
