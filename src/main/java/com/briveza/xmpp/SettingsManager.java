/*
 * Keeps the chat login, password and address in a private preferences file named "xmpp", through
 * one shared instance.
 */
package com.briveza.xmpp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored chat account, over the app's SharedPreferences.
 */
public class SettingsManager {
	private static SettingsManager sSettingsManager = null;
	private final SharedPreferences mPreferences;

	private SettingsManager(Context context) {
		mPreferences = context.getSharedPreferences("xmpp", Context.MODE_PRIVATE);
	}

	public static synchronized SettingsManager getSettingsManager(Context context) {
		if (sSettingsManager == null) {
			// Keeps the application context, so the singleton never holds an activity alive.
			sSettingsManager = new SettingsManager(context.getApplicationContext());
		}
		return sSettingsManager;
	}

	/** The full login, name@server, or null when none is stored. */
	public String getLogin() {
		return mPreferences.getString("login", null);
	}

	public String getPassword() {
		return mPreferences.getString("password", null);
	}

	void savePreferences(String login, String password, String address) {
		// commit writes synchronously. logout removes the login and password but keeps the
		// address.
		mPreferences.edit().putString("login", login).putString("password", password)
				.putString("address", address).commit();
	}

	void logout() {
		mPreferences.edit().remove("login").remove("password").commit();
	}
}
