/*
 * Map item holding one site's id, kind, location, text details and an index into the marker
 * drawable lists. The title and snippet given to OverlayItem are empty; the name and point are
 * kept in the class's own fields.
 */
package com.briveza.truckstop.view;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class SiteOverlayItem extends OverlayItem{

	
	public enum Type { POI, TRUCKER }
	
	private Type type;
	
	private GeoPoint point;
	private String name;
	private int id; 
	private String addr;
	private String phone;
	private String food;
	private String facility;
	private String history; 
	
	/**
	 * Index into both the default and the highlight drawable lists.
	 */
	private int icon;
		
	
	public SiteOverlayItem(int pid, Type ptype, GeoPoint ppoint, 
			String pname, String paddr, String pphone, String pfood, String pfacility, String phistory,			
			int picon) {
		
		// The base item keeps this point; setGeoPoint later changes only the own field that
		// getGeoPoint returns.
		super(ppoint, "", "");	
		
		id = pid; 		
		type = ptype;				
		point = ppoint;
		name = pname;
		addr = paddr;
		phone = pphone;
		food = pfood;
		facility = pfacility;
		history = phistory; 
		
	
		icon = picon;
	}
	
	
	public void setName(String value){
		name = value;
	}
	
	public void updateHistory(String value){	
		// The newest entry goes first, followed by a newline, e.g. "b" added to "a" gives "b\na".
		history = value + '\n' + history;
	}
	public void setGeoPoint(GeoPoint value){
		point = value;
	}
	
	public Type getType()
	{
		return type;
	}
	
	public GeoPoint getGeoPoint()
	{
		return point;
	}
	
	public String getName(){
		return name;
	}
	
	public String getAddr(){
		return addr;
	}
	
	public String getPhone(){
		return phone;
	}
	
	public String getFood(){
		return food;
	}
	
	public String getFacility(){
		return facility;
	}
	
	public String getHistory(){
		return history;
	}
	 
	
	
	public int getIcon(){
		return icon;
	}

	

	public int getId() {
		return id;
	}
	
}
