/*
 * Logs a user in with a screen name and password. Taps on the background, the labels or the error
 * text only hide the keyboard. The login button checks that both fields are filled, then runs the
 * XMPP login on a worker thread. The screen name becomes a full chat address, and the result is
 * saved into MainActivity's shared settings. On success the screen closes; on failure an error
 * message is posted back to the UI thread.
 */
package com.briveza.truckstop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briveza.xmpp.XmppAccountManager;

import org.jivesoftware.smack.XMPPException;

public class LoginActivity extends Activity {
	/** declare all input fields and btnLogin */
	
	Button btnLogin;
	EditText inputScreenName;
	EditText inputPassword;
	TextView loginErrorMsg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		View loginview = findViewById(R.id.loginview);
		// Tapping anywhere outside the input fields hides the soft keyboard; the label listeners
		// below do the same.
		loginview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hideKeyboard(view);
			}
		});	

		TextView  logintitleview = (TextView) findViewById(R.id.logintitleview);
		logintitleview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hideKeyboard(view);
			}
		});	

		TextView  loginnameview = (TextView) findViewById(R.id.loginnameview);
		loginnameview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hideKeyboard(view);
			}
		});	

		TextView  loginpwdview = (TextView) findViewById(R.id.loginpwdview);
		loginpwdview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hideKeyboard(view);
			}
		});	

		inputScreenName = (EditText) findViewById(R.id.loginName);
		inputPassword = (EditText) findViewById(R.id.loginPassword);
		btnLogin = (Button) findViewById(R.id.btnLogin);

		loginErrorMsg = (TextView) findViewById(R.id.login_error);
		loginErrorMsg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hideKeyboard(view);
			}
		});	
				
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				hideKeyboard(view);
				
				final String screenname=inputScreenName.getText().toString();
				final String password=inputPassword.getText().toString();
				
				// Both fields must be non-empty; otherwise the error appears at once and nothing
				// is sent over the network.
				if (screenname.length() > 0 && password.length() > 0) {
					// The connect call blocks on the network, so it runs off the UI thread.
					new Thread(new Runnable() {
						public void run() {
							try {
								// The same built address is passed as both the login and the third
								// argument. The settings object is MainActivity's static, which
								// MainActivity.onStart sets before this screen can be opened from
								// its menu.
								XmppAccountManager.makeConnectionAndSavePreferences(screenname+"@chat.example", password, screenname+"@chat.example",MainActivity.mSettings);
								// finish is reached only when no XMPPException was thrown, so a
								// successful login closes the screen.
								finish();
							} catch (XMPPException e) {
								// The worker thread may not touch views, so the error text is set
								// through runOnUiThread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loginErrorMsg.setText("Error occured during login");
									}
								});
							
							}
						}	
					}).start();
				}else {
					loginErrorMsg.setText("Empty screenname or password");
				}
			}
		});
	}
	/**
	 * Any view of this window serves, since only its window token is needed to hide the keyboard.
	 */
	private void hideKeyboard(View v){
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
