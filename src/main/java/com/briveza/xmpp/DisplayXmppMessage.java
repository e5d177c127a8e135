/*
 * Appends one chat message to the shared MainActivity adapter, with the flag set true when the
 * sender is not the stored login, then refreshes the list.
 */
package com.briveza.xmpp;

import android.content.Context;

import com.briveza.truckstop.MainActivity;
import com.briveza.truckstop.xmpp.OneComment;

public final class DisplayXmppMessage implements Runnable {
	private final String mText;
	private final Context mCtx;
	private final String mFrom;
	private final SettingsManager mSettings;

	public DisplayXmppMessage(final String text, final String from,
			final Context ctx) {
		this.mText = text;
		this.mCtx = ctx;
		this.mFrom = from;
		mSettings = SettingsManager.getSettingsManager(mCtx);
	}

	@Override
	public void run() {
		// The sender is matched against the login ignoring case, so "Bob" and "bob" count as the
		// same user.
		if (!mFrom.equalsIgnoreCase(mSettings.getLogin())) {
			MainActivity.adapter.add(new OneComment(true, mText, mFrom));
			Log.e("XMPP " + mFrom + " : "
					+ mSettings.getLogin());

		} else {
			MainActivity.adapter.add(new OneComment(false, mText, mFrom));
			Log.e("XMPP2 " + mFrom + " : "
					+ mSettings.getLogin());
		}
		// Without this call the adapter's views would not show the added entry.
		MainActivity.adapter.notifyDataSetChanged();

	}
}
