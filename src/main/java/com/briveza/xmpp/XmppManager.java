/*
 * Holds the app's single chat connection, opened with the stored login and password. connect,
 * logout and listener registration all lock the instance, so a listener receives a given
 * connection either on registering or in connect's loop, never both. Each connect that passes the
 * early return, and each logout, ends with a CONNECTION_CHANGED broadcast.
 */
package com.briveza.xmpp;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The one connection to the chat server, as the stored login.
 */
public class XmppManager {
	public static final String ACTION_CONNECTION_CHANGED = "com.briveza.xmpp.action.XMPP.CONNECTION_CHANGED";
	private static XmppManager sXmppManager = null;

	private final Context mContext;
	private final SettingsManager mSettings;
	/**
	 * Copy-on-write lets connect's loop walk a stable snapshot of the listeners.
	 */
	private final List<XmppConnectionChangeListener> mListeners = new CopyOnWriteArrayList<XmppConnectionChangeListener>();
	private XMPPConnection mConnection = null;

	private XmppManager(Context context) {
		mContext = context;
		mSettings = SettingsManager.getSettingsManager(context);
	}

	/** Creates the instance on the application context; getInstance(null) gives it, or null. */
	public static synchronized XmppManager getInstance(Context context) {
		// A null context never creates the instance, so callers can look for an existing one
		// without building it.
		if (sXmppManager == null && context != null) {
			sXmppManager = new XmppManager(context.getApplicationContext());
		}
		return sXmppManager;
	}

	XMPPConnection getConnection() {
		return mConnection;
	}

	/** A listener registered while connected gets the connection at once. */
	public synchronized void registerConnectionChangeListener(XmppConnectionChangeListener listener) {
		mListeners.add(listener);
		if (mConnection != null && mConnection.isAuthenticated()) {
			listener.newConnection(mConnection);
		}
	}

	/** Connects and logs in as the stored login, unless that is done already. */
	public synchronized void connect() {
		String login = mSettings.getLogin();
		// Returns early when nothing is stored, or when already logged in as the same bare address
		// ignoring case. A different stored account falls through and replaces the connection.
		if (login == null || mConnection != null && mConnection.isAuthenticated()
				&& login.equalsIgnoreCase(StringUtils.parseBareAddress(mConnection.getUser()))) {
			return;
		}
		disconnect();
		try {
			mConnection = XmppAccountManager.logIn(login, mSettings.getPassword());
			XmppOfflineMessages.handleOfflineMessages(mConnection, new String[] { login }, mContext);
		} catch (XMPPException e) {
			// If logIn threw, mConnection is still null from disconnect above, so no listener is
			// called; the broadcast below still goes out.
			Log.e("XmppManager: " + e);
		}
		if (mConnection != null) {
			for (XmppConnectionChangeListener listener : mListeners) {
				listener.newConnection(mConnection);
			}
		}
		mContext.sendBroadcast(new Intent(ACTION_CONNECTION_CHANGED));
	}

	/** Disconnects and forgets the stored login and password. */
	public synchronized void logout() {
		disconnect();
		mSettings.logout();
		mContext.sendBroadcast(new Intent(ACTION_CONNECTION_CHANGED));
	}

	private void disconnect() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}
}
