/*
 * Fills a detail screen for one map site from the extras of the Intent that started it. A type of
 * POI always shows the generic picture, and other types pick a truck picture from the icon number.
 * Each text section is filled from its extra, and the whole section is hidden when the value is
 * too short to show.
 */
package com.briveza.truckstop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveza.truckstop.view.SiteOverlayItem;

public class DetailActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.detail);
		
		Intent intent = getIntent();
		// Every value below comes from this one bundle, which the caller fills when it starts this
		// screen.
		Bundle bundle = intent.getExtras();
		int icon = bundle.getInt("icon");
		// The enum comes back through the untyped get and a cast to SiteOverlayItem.Type.
		SiteOverlayItem.Type type = (SiteOverlayItem.Type) bundle.get("type");
		String name = bundle.getString("name");
		String addr = bundle.getString("addr");
		String phone = bundle.getString("phone");
		String food = bundle.getString("food");
		String facility = bundle.getString("facility");
		String history = bundle.getString("history");
		
		ImageView clubImg = (ImageView) findViewById(R.id.clubimage);
		
		// Icons 0 to 4 select truck0 to truck4; any other number, e.g. 7 or -1, falls back to the
		// generic picture, the same one a POI gets.
		if(type == SiteOverlayItem.Type.POI){
			clubImg.setImageResource(R.drawable.original);
		}else{
			switch(icon){
			case 0:
				clubImg.setImageResource(R.drawable.truck0);
				break;
			case 1:
				clubImg.setImageResource(R.drawable.truck1);
				break;
			case 2:
				clubImg.setImageResource(R.drawable.truck2);
				break;
			case 3:
				clubImg.setImageResource(R.drawable.truck3);
				break;
			case 4:
				clubImg.setImageResource(R.drawable.truck4);
				break;
			default:
				clubImg.setImageResource(R.drawable.original);
				break;
			}
		}
		
		TextView nameText = (TextView) findViewById(R.id.clubname);
		nameText.setText(name);
		
		LinearLayout addresssec = (LinearLayout) findViewById(R.id.addresssec);
		TextView addressText = (TextView) findViewById(R.id.address);
		// The rule is length greater than one, so an empty value and a single character such as
		// "-" both hide the section rather than show it. The four sections below follow the same
		// rule.
		if(addr.length() > 1){
			addressText.setText(addr);
		}else{
			addresssec.setVisibility(View.GONE);
		}
		LinearLayout phonesec = (LinearLayout) findViewById(R.id.phonesec);
		TextView phoneText = (TextView) findViewById(R.id.phone);
		if(phone.length() > 1){
			phoneText.setText(phone);
		}else{
			phonesec.setVisibility(View.GONE);
		}
		LinearLayout foodsec = (LinearLayout) findViewById(R.id.foodsec);
		TextView foodText = (TextView) findViewById(R.id.food);
		if(food.length() > 1){
			foodText.setText(food);
		}else{
			foodsec.setVisibility(View.GONE);
		}
		LinearLayout facilitysec = (LinearLayout) findViewById(R.id.facilitysec);
		TextView facilityText = (TextView) findViewById(R.id.facility);
		if(facility.length() > 1){
			facilityText.setText(facility);
		}else{
			facilitysec.setVisibility(View.GONE);
		}
		LinearLayout historysec = (LinearLayout) findViewById(R.id.historysec);
		TextView historyText = (TextView) findViewById(R.id.history);
		if(history.length() > 1){
			historyText.setText(history);
		}else{
			historysec.setVisibility(View.GONE);
		}
		
	}
}
