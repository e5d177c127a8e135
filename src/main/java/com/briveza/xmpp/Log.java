/*
 * Sends chat-class error messages to Android's error log under one fixed tag.
 */
package com.briveza.xmpp;

/**
 * Error log of the chat classes, under one tag.
 */
public class Log {
	private static final String TAG = "briveza-xmpp";

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}
}
