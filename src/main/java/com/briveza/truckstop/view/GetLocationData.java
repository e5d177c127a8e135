/*
 * Loads the sites inside a map rectangle as a JSON array from a configured URL and shows them as
 * one marker overlay. doInBackground fetches and converts the JSON off the UI thread.
 * onPostExecute adds the items to this task's overlay and swaps it in for the one shown before.
 * Static fields tie the instances together: a new task cancels the one still running, the shown
 * overlay is remembered so the next load can remove it, and the constructor stores the URL that
 * the static fetch method reads. A failed fetch raises MainActivity's network alert and keeps the
 * previous markers.
 */
package com.briveza.truckstop.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.briveza.truckstop.MainActivity;
import com.briveza.truckstop.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationData extends AsyncTask<Integer, Integer, List<OverlayItem>> {

	/**
	 * The newest task. A task cancelled from here gets onCancelled instead of onPostExecute, so it
	 * cannot replace newer markers.
	 */
	private static GetLocationData current = null;
	/** The overlay of the newest load on the map; the next load with sites replaces it. */
	private static MarkerItemizedOverlay shown = null;
	private MyMapView mView = null;
    private MarkerItemizedOverlay overlay;
    /**
     * Static and set in the constructor, so getJSONfromURL needs at least one instance built
     * before it is called.
     */
    private static String callBackUrl;
    /**
     * Written by doInBackground and read by onPostExecute; stays null when the body was not a JSON
     * array.
     */
    private List<OverlayItem> siteslist;	
	private MainActivity activity;
	private ProgressBar activityBar;
	
	
    /**
     * The context must be the MainActivity, since it is cast below and its layout holds the
     * progress bar. Each marker drawable is wrapped in a one-element list at index 0.
     */
    public GetLocationData(MyMapView view, Context context,
			Drawable drawable, Drawable drawable_highlight) {
		super();
        this.mView = view;
        ArrayList<Drawable> drawable_arr = new ArrayList<Drawable>();
        ArrayList<Drawable> drawable_highlight_arr = new ArrayList<Drawable>();
        drawable_arr.add(0, drawable);
        drawable_highlight_arr.add(0, drawable_highlight);
        this.overlay = new MarkerItemizedOverlay(drawable_arr, drawable_highlight_arr, context);
        callBackUrl = context.getResources().getString(R.string.call_back_url);
        this.activity = (MainActivity) context;	
        this.activityBar = (ProgressBar) activity.findViewById(R.id.marker_progress);
		// cancel(true) may interrupt the earlier task's thread while it is fetching.
		if(current != null)
			current.cancel(true);
		current = this;
	}

    
    @Override    
	protected void onPreExecute() {
    	activityBar.setVisibility(View.VISIBLE);
	}    
 
	/**
	 * params are left, top, right, bottom, passed on as min longitude, min latitude, max
	 * longitude, max latitude in microdegrees. For example, a center longitude of -87000000 with a
	 * span of 2000000 gives left -88000000 and right -86000000.
	 */
	@Override    
	protected List<OverlayItem> doInBackground(Integer... params) {
		
		JSONArray jres = null;

		int left = params[0];
		int top = params[1];
		int right = params[2]; 
		int bottom = params[3];
    	try {
    		jres = getJSONfromURL(left, top,
    				right, bottom);
    		
    	} catch (Exception e) {

    		// The alert touches the UI, so it is posted to the UI thread. The empty list returned
    		// below makes onPostExecute keep the old overlay.
    		activity.runOnUiThread(new Runnable() {
    	           public void run() {
    	        	   activity.networkAlert();
    	           }
            });
    		siteslist = new ArrayList<OverlayItem>();
			return siteslist;
    		
    	}
		if (jres != null)
			siteslist = convertToItemizedOverlay(jres);
		
		return siteslist;
    }    

	
  /**
   * Stops at the first element with a missing or mistyped field and returns the items converted so
   * far, so one bad record drops itself and every record after it.
   */
  private List<OverlayItem> convertToItemizedOverlay(JSONArray objectarr){
	  List<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
	  Double lat = 0.0, lng = 0.0;
	  for (int i = 0; i < objectarr.length(); i++) {
		  JSONObject siteobj;
		  int id;
		  String name, addr, phone, food, facility;		
		  try {
			  siteobj = objectarr.getJSONObject(i);  
		      id = siteobj.getInt("id");
			  lat = siteobj.getDouble("lat");
			  lng = siteobj.getDouble("lng");
			  name = siteobj.getString("name");
			  addr = siteobj.getString("addr");
			  phone = siteobj.getString("phone");
			  food = siteobj.getString("cmt");
			  facility = siteobj.getString("description");
		  } catch (JSONException e) {
				return overlayItemList;
		  }
		  // Degrees become microdegrees; for example, 41.5 gives 41500000, and the int cast
		  // truncates any remaining fraction toward zero.
		  GeoPoint point = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
		  SiteOverlayItem siteItem = new SiteOverlayItem(id, SiteOverlayItem.Type.POI, point, name, addr, phone, food, facility, "",0);
		  overlayItemList.add(siteItem);
	  }
	  return overlayItemList;
  }
        
  /**
   * Runs on the UI thread and reads siteslist, which is the same list passed as items. A null or
   * empty result leaves the previous overlay in place.
   */
  protected void onPostExecute( List<OverlayItem> items) {
	  activityBar.setVisibility(View.GONE);
      if (siteslist != null && !siteslist.isEmpty()){
    		for (OverlayItem item : siteslist) {
    					overlay.addOverlay((SiteOverlayItem) item);
    		}
    		// On the first load shown is still null, and removing it changes nothing.
    		mView.getOverlays().remove(shown);
    		mView.getOverlays().add(overlay);
    		shown = overlay;
      }
      mView.postInvalidate();
	  // Cleared only if no newer task has taken its place.
	  if (current == this)
	  		current = null;	  
  }


public static JSONArray getJSONfromURL(int minlng, int minlat,
		int maxlng, int maxlat) throws Exception{ 

  // The query names bounds by latitude and longitude, so a call of (-88000000, 40000000,
  // -86000000, 42000000) sends minlat=40000000, maxlat=42000000, minlng=-88000000 and
  // maxlng=-86000000.
  String url = callBackUrl + "?minlat=" + minlat + "&maxlat=" + maxlat + "&minlng=" + minlng + "&maxlng=" + maxlng;
  HttpClient httpclient = new DefaultHttpClient();
  HttpGet httpGet = new HttpGet(url);
  HttpResponse response = httpclient.execute(httpGet);
  HttpEntity entity = response.getEntity();
  InputStream is = entity.getContent();
    //convert response to string
  String result = "";
  try{
      // The body is decoded as ISO-8859-1 and every line ends with "\n". A read error closes the
      // stream and throws, as the request's own do; a body that is no JSON array gives null.
      BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
          sb.append(line + "\n");
      }
      is.close();

      result = sb.toString();
  }catch(Exception e){
      is.close();
      throw e;
  }

    JSONArray jArray = null;

  try{
      jArray = new JSONArray(result);

  }catch(JSONException e){}
  
  return jArray;
  }


}
