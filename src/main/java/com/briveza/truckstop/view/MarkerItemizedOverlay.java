/*
 * Keeps a list of site markers on a map and shows a single bubble for the tapped one. Tapping an
 * item swaps its marker for the highlight drawable at the item's icon index, stores its index in
 * current and pins an inflated bubble at its point. Tapping the map or another item first restores
 * the default drawable and removes the bubble. Every list change is followed by populate() so the
 * base overlay re-reads items through createItem and size. Clicking the bubble opens the detail
 * screen with the item's fields, and showDirections hands a destination to the Maps app.
 */
package com.briveza.truckstop.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.briveza.truckstop.DetailActivity;
import com.briveza.truckstop.R;

import java.util.ArrayList;

public class MarkerItemizedOverlay extends ItemizedOverlay<SiteOverlayItem> {	
	
	private ArrayList<SiteOverlayItem> mOverlays = new ArrayList<SiteOverlayItem>();
	private ArrayList<Drawable> defaultmarker;
	private ArrayList<Drawable> highlightmarker;
	private View viewBubble;
	private MyMapView map;
	/**
	 * Index in mOverlays of the highlighted item, or -1 when none is highlighted; removeOverlay
	 * shifts it so it keeps naming the same item.
	 */
	private int current = -1;
	/**
	 * Item whose details the bubble's click listener sends; it is set on every addBubble call,
	 * even when the bubble view is reused.
	 */
	private SiteOverlayItem mItem;
	 
	Context mContext; 
	
	public MarkerItemizedOverlay(ArrayList<Drawable> marker, ArrayList<Drawable> marker_highlight, Context context) {				
		// The first default drawable, anchored at its bottom centre, is the base marker, so the
		// list needs at least one entry; populate() lets the base overlay read the still-empty
		// list.
		super(boundCenterBottom(marker.get(0)));	
		this.populate(); 
		
        mContext = context;       
        // The context must be an Activity whose layout holds a MyMapView under R.id.map.
        map = (MyMapView)((Activity)mContext).findViewById(R.id.map);        
        defaultmarker = marker;   
        highlightmarker = marker_highlight;
        		
	}
 
	/**
	 * Does nothing when no item is highlighted and no bubble is shown; otherwise it restores the
	 * default drawable at the same icon index and detaches the bubble.
	 */
	public void dismissBubble(){
		if (current >= 0)
		{
			final SiteOverlayItem item = mOverlays.get(current);
			Drawable d = defaultmarker.get(item.getIcon());
			int dWidth = d.getIntrinsicWidth();
	        int dHeight = d.getIntrinsicHeight();
	        // Puts the drawable's bottom centre on the point, e.g. a 20x30 icon gets bounds (-10,
	        // -30, 10, 0).
	        d.setBounds(-dWidth / 2, -dHeight, dWidth / 2, 0);
	        item.setMarker(d);
	        current = -1;
		}
		if (viewBubble != null)
		{
			map.removeView(viewBubble);
			viewBubble = null;
		}
	}
	
	public void doPopulate(){
		this.populate();
	}
	
	public void addBubble(SiteOverlayItem item){	
				
		mItem = item;
	    GeoPoint geo = item.getPoint();
	    // A bubble is built only when none is shown; onTap dismisses the old one first, so each
	    // tap builds a new bubble.
	    if (viewBubble == null)
	    {
	    	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	    	viewBubble = inflater.inflate(R.layout.bubble, map, false);
		    // Anchored bottom centre at the item's point and offset 50 pixels up, so it sits above
		    // the marker.
		    MapView.LayoutParams mvlp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, geo, 0, -50, MapView.LayoutParams.BOTTOM_CENTER);
	    				
		    TextView sitenametext = (TextView)viewBubble.findViewById(R.id.sclub_name);
			sitenametext.setText(item.getName());

			viewBubble.setOnClickListener(new View.OnClickListener() {
			
			// Copies each field of the item into the extras under fixed keys for DetailActivity.
			private void invokeIntent(Context mContext, SiteOverlayItem item) {
				Activity activity = (Activity)mContext;
		        Bundle bundle = new Bundle();
		        bundle.putSerializable("type", item.getType());
		        bundle.putInt("icon", item.getIcon());
		        bundle.putString("name", item.getName());
		        bundle.putString("addr", item.getAddr());
		        bundle.putString("phone", item.getPhone());
		        bundle.putString("food", item.getFood());
		        bundle.putString("facility", item.getFacility());
		        bundle.putString("history", item.getHistory());     	        
		        Intent intent = new Intent(mContext, DetailActivity.class);
		        intent.putExtras(bundle);
		        activity.startActivity(intent);		
			}
			
			@Override
			public void onClick(View v) {
				// Reads the mItem field at click time rather than the item captured when the
				// bubble was built.
				invokeIntent(mContext, mItem);
			}
			
	    	});
			// Removes every child view of the map, leaving the bubble as its only child.
			map.removeAllViews();
			map.addView(viewBubble, mvlp);	 
	    }	 
	}
	
	/**
	 * True only for a POI whose id matches a listed item; for TRUCKER items it is always false, so
	 * only the equality check applies.
	 */
	private boolean contains(SiteOverlayItem overlay)
	{
		for(SiteOverlayItem iover:mOverlays){
			if (overlay.getType() == SiteOverlayItem.Type.POI && iover.getId() == overlay.getId()){
				return true;
			}			
		}
		return false;
	}
	public void addOverlay(SiteOverlayItem overlay) {	    
	    // Skips an item already listed by equals, or a POI whose id is already listed.
	    if (!mOverlays.contains(overlay) && !contains(overlay)){
	    	mOverlays.add(overlay);
	    	populate();
	    }
	}
	
	public void removeOverlay(SiteOverlayItem overlay) {	    
	    if (mOverlays.contains(overlay)){
	    	// Keeps current on the highlighted item, and drops the bubble of a removed one.
	    	int index = mOverlays.indexOf(overlay);
	    	if (index == current)
	    		dismissBubble();
	    	else if (index < current)
	    		current--;
	    	mOverlays.remove(overlay); 
	    	// Clears the focus index, since the removed position may no longer exist once populate
	    	// re-reads the list.
	    	setLastFocusedIndex(-1);
	    	populate();
	    }
	}
	
	public boolean isOverlay(SiteOverlayItem overlay) {	    
	    return mOverlays.contains(overlay);
	   
	}

	@Override
	protected SiteOverlayItem createItem(int i) {
	  // The base overlay calls this for each index from 0 to size()-1 after populate.
	  return(mOverlays.get(i));
	}

	public int size() {
	  return(mOverlays.size());
	}

	public void clear() {
		  dismissBubble();
		  mOverlays.clear();
		  setLastFocusedIndex(-1);
		  populate();
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView)  {
		// Dismissing before the base handling means a tap on empty map clears the bubble, and a
		// tap on an item then reaches onTap(int).
		dismissBubble();		
		return super.onTap(p, mapView);
	}
	
	@Override
	protected boolean onTap(int index) {
		dismissBubble();		
		  final SiteOverlayItem item = mOverlays.get(index);
		  current = index;
		  		 
		  // The highlight list is indexed by the same icon number as the default list, so both
		  // must share that order.
		  Drawable d = highlightmarker.get(item.getIcon());
		  int dWidth = d.getIntrinsicWidth();
	      int dHeight = d.getIntrinsicHeight();
	      d.setBounds(-dWidth / 2, -dHeight, dWidth / 2, 0);
	      item.setMarker(d);	      
	      addBubble(item);
		  return true;
	  }
	
	public void showDirections(GeoPoint dst, String name) {
		// Converts E6 integers to decimal degrees, e.g. latitude 40712800 becomes 40.7128.
		String dststr = String.valueOf(dst.getLatitudeE6()/1E6f) + ',' + String.valueOf(dst.getLongitudeE6()/1E6f);
				
		// Appends the URL-encoded name in parentheses as a label after the coordinates.
		dststr = dststr + "+ (" + Uri.encode(name) + ")";
		
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,                 
                Uri.parse("http://maps.google.com/maps?f=d&daddr="+dststr));
         // Sends the intent to the Maps app's activity directly rather than letting the system
         // choose a handler.
         intent.setComponent(new ComponentName(
                "com.google.android.apps.maps", 
                "com.google.android.maps.MapsActivity")); 
         mContext.startActivity(intent);
    } 

}
