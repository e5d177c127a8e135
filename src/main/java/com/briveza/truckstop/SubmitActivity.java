/*
 * Lets a user report a new site by posting a form's name, address, phone, website, notes and
 * current-location flag as URL-encoded fields to a fixed HTTP endpoint. The submit button starts a
 * worker thread that calls postComment, which reads the form, sends the request and returns true
 * only when the response body contains SUCCESS. The result is handed back to the UI thread.
 * Success shows a non-cancelable thank-you dialog whose button closes the screen; failure shows an
 * error line. Tapping labels, the checkbox, the error line or the form's background hides the soft
 * keyboard.
 */
package com.briveza.truckstop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SubmitActivity extends Activity {
    
    /**
     * Built once in onCreate and shown only after a post that returned true.
     */
    AlertDialog alert;
    Button btnSubmit;
	TextView truckstopErrorMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog is not cancelable, back and outside taps don't dismiss it, so Close
        // is the only way out and it also finishes the activity.
        builder.setTitle("Thank you for your contribution!")
               .setMessage("We appreciate your help and will add your new site to our app as soon as possible.")
               .setCancelable(false)
               .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SubmitActivity.this.finish();
                   }
               });
        alert = builder.create();

		TextView titlelabel = (TextView) findViewById(R.id.titlelabel); 
		titlelabel.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		TextView namelabel = (TextView) findViewById(R.id.namelabel); 
		namelabel.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		TextView addresslabel = (TextView) findViewById(R.id.addresslabel); 
		addresslabel.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		TextView phonelabel = (TextView) findViewById(R.id.phonelabel); 
		phonelabel.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		TextView urllabel = (TextView) findViewById(R.id.urllabel); 
		urllabel.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		TextView additionallabel = (TextView) findViewById(R.id.additionalabel); 
		additionallabel.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		// The form's container also takes taps, so a tap on empty space dismisses the keyboard.
		View submitview = findViewById(R.id.submitview);
		submitview.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		// The checkbox still toggles as usual on a click; this listener only adds the keyboard
		// hiding.
		CheckBox iscurrentlocCheckbox = (CheckBox) findViewById(R.id.iscurrentlocation);
		iscurrentlocCheckbox.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		truckstopErrorMsg = (TextView) findViewById(R.id.truckstopError);
		truckstopErrorMsg.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		
		btnSubmit.setOnClickListener((new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
		    	hideKeyboard(v);
				// The post is network work and runs off the UI thread. Both outcomes go through
				// runOnUiThread because the dialog and the error text are views.
				Thread thread = new Thread(new Runnable() {
		             @Override
		             public void run() {
		            	 boolean sent = postComment();
		            	 if(sent){
			                 runOnUiThread(new Runnable() {
			                     @Override
			                     public void run() {
										SubmitActivity.this.alert.show();				                         				                         
			                     }
			                 });
		            	 }
		            	 else {
			                 runOnUiThread(new Runnable() {
			                     @Override
			                     public void run() {
										truckstopErrorMsg.setText("Error occured in submit");				                         				                         
			                     }
			                 });
		            	 }
		             }
		         });
		         thread.start();
			}
		}));
	}
	
	  private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	  }
	  
		/**
		 * Builds and sends the request synchronously, so it must run on a worker thread. It
		 * returns false on any exception, including network errors and HTTP error statuses, which
		 * BasicResponseHandler turns into exceptions.
		 */
		private boolean postComment(){

			EditText addressEdit = (EditText) findViewById(R.id.truckstopAddress);
			EditText nameEdit = (EditText) findViewById(R.id.truckstopName);
			EditText phoneEdit = (EditText) findViewById(R.id.truckstopPhone);
			EditText websiteEdit = (EditText) findViewById(R.id.truckstopUrl);
			EditText otherEdit = (EditText) findViewById(R.id.truckstopOther);
			CheckBox iscurrentlocCheckbox = (CheckBox) findViewById(R.id.iscurrentlocation);
			String name = nameEdit.getText().toString();
			String address = addressEdit.getText().toString();
			String phone = phoneEdit.getText().toString();
			String website = websiteEdit.getText().toString();
			String other = otherEdit.getText().toString();
			// Sent as "1" when checked and "0" otherwise in the current field.
			int iscurrentloc = iscurrentlocCheckbox.isChecked() ? 1 : 0;
			int type = 1;
			String uid = null;
			double lat = 0, lng = 0;
			
			// Without settings, uid stays null and lat and lng stay 0. With settings, a null login
			// becomes an empty string.
			if (MainActivity.mSettings != null){
				uid = MainActivity.mSettings.getLogin();
				if(uid == null){
					uid = "";
				}
				Location location = null;
				if(location == null){
					lat = 0; lng = 0;
				}else{
					lat = location.getLatitude();
					lng = location.getLongitude();
				}
			}
			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("http://wp.truckstop.example/rss/locreport.php");	
			boolean ret = false;	
			// Every field is added even when its box is empty, so an empty phone box still yields
			// a phone field with an empty value.
			List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();		
			pairs.add(new BasicNameValuePair("name", name));
			pairs.add(new BasicNameValuePair("address", address));
			pairs.add(new BasicNameValuePair("phone", phone));
			pairs.add(new BasicNameValuePair("website", website));
			pairs.add(new BasicNameValuePair("other", other));
			pairs.add(new BasicNameValuePair("uid", uid));
			pairs.add(new BasicNameValuePair("type", Integer.toString(type)));
			pairs.add(new BasicNameValuePair("current", Integer.toString(iscurrentloc)));
			pairs.add(new BasicNameValuePair("lat", Double.toString(lat)));
			pairs.add(new BasicNameValuePair("lng", Double.toString(lng)));
			// rand takes a new value on each call, written as "r" followed by the double, for
			// example "r0.5".
			double r = Math.random();
			pairs.add(new BasicNameValuePair("rand", "r"+r));
			
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);
				post.setEntity(entity);
					
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = client.execute(post, responseHandler);
				Log.v("HttpPost", "Response: " + response);
				// A substring test: any body containing SUCCESS counts as sent, and any other body
				// returns false even with a success status.
				ret = response.contains("SUCCESS");
				Log.d("response for post:",response);

			} catch (Exception e) {
				Log.d("error",e.toString());
			} 		
			// The catch does not return, so the connection manager is shut down after both success
			// and failure.
			client.getConnectionManager().shutdown();
			return ret;
		}
}
