/*
 * Collects a screen name, email and password, checks the screen name on the UI thread, then
 * creates an XMPP account on a worker thread through XmppAccountManager. The email travels in a
 * separate attributes map. On success the screen closes. On an XMPPException the failure is logged
 * and an error message is posted back to the UI thread, because views may only be changed there.
 * Tapping any of the form's labels hides the soft keyboard.
 */
package com.briveza.truckstop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briveza.xmpp.XmppAccountManager;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPException;

public class RegisterActivity extends Activity {
	
	/**
	 * Shows the validation or registration error, and is only ever written on the UI thread.
	 */
	TextView registerErrorMsg;
	EditText inputEmail;
	EditText inputPassword;
	Button btnRegister;
	EditText inputScreenName;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		TextView titlelabel = (TextView) findViewById(R.id.titlelabel); 
		// Tapping a label takes the keyboard down; the same listener is repeated for each of the
		// four labels.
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
		TextView emaillabel = (TextView) findViewById(R.id.emaillabel); 
		emaillabel.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		TextView passwordlabel = (TextView) findViewById(R.id.passwordlabel); 
		passwordlabel.setOnClickListener((new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		    }
			}));
		
		// Importing all assets like buttons, text fields
		inputScreenName = (EditText) findViewById(R.id.registerName);
		inputEmail = (EditText) findViewById(R.id.registerEmail);
		inputPassword = (EditText) findViewById(R.id.registerPassword);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		registerErrorMsg = (TextView) findViewById(R.id.register_error);
		
		btnRegister.setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	hideKeyboard(v);
		        final String screenname = inputScreenName.getText().toString();
		        // The name must start with a letter, followed only by letters, digits, - or _. For
		        // example, "Bob_1" passes, "9lives" fails on its first character and "TruckerJoe"
		        // fails on the prefix. An empty name fails because the pattern needs at least one
		        // letter. The check runs before the other fields are read, so a rejected name
		        // never starts a request.
		        if ( screenname.startsWith("Trucker") || !screenname.matches("[a-zA-Z][A-Z0-9a-z\\-_]*")){
		        	registerErrorMsg.setText("Please choose a different screen name. Screen name should not contain special characters other than - and _ or starts with Trucker.");
		        	return;
		        }
				final String email = inputEmail.getText().toString();
				final String password = inputPassword.getText().toString();
				// Extra attributes sent with the account request; only the email key is set.
				final HashMap<String, String> infomap = new HashMap<String, String>();
				infomap.put("email", email);
						
				Thread thread = new Thread(new Runnable() {
		             @Override
		             public void run() {
		                 try {	                	 
		                	 XmppAccountManager.tryToCreateAccount(screenname, "rt.truckstop.example", password, infomap);
								// Reached only when tryToCreateAccount returns without throwing.
								RegisterActivity.this.finish();
								
		                 } catch (XMPPException e) {
		                     Log.e("RegisterActivity", e.getMessage());
		                	 // This catch runs on the worker thread, so the error text goes
		                	 // through runOnUiThread.
		                	 runOnUiThread(new Runnable() {
				                     @Override
				                     public void run() {
										registerErrorMsg.setText("Error occured during registration");				                         				                         
				                     }
		                	 });
		                 }
		             }
		         });
		         thread.start();
			}
		}));
	}
	
	  /**
	   * Only v's window token is used, so any view on this screen can be passed to hide the
	   * keyboard.
	   */
	  private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	  }

}
