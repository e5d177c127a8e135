/*
 * Android service that owns the chat setup. Creating it also creates the room singleton, which
 * listens for new connections, and a CONNECT start runs the login on a new thread. Bound clients
 * reach the service itself through LocalBinder and can call updateBuddies to broadcast each roster
 * entry's presence.
 */
package com.briveza.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * Keeps the chat connection: CONNECT connects off the main thread, and the room follows each new
 * connection.
 */
public class MainService extends Service {
	public static final String ACTION_CONNECT = "com.briveza.xmpp.action.CONNECT";
	public static final String ACTION_PRESENCE_CHANGED = "com.briveza.xmpp.action.XMPP.PRESENCE_CHANGED";
	/** The state of a roster entry that is not available. */
	private static final int STATE_OFFLINE = 5;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public MainService getService() {
			return MainService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Creating the room singleton here registers its listener before any connect, so the first
		// connection already joins the room.
		XmppMuc.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
			// Logging in blocks on the network, so it must stay off the main thread that calls
			// onStartCommand.
			new Thread(new Runnable() {
				public void run() {
					XmppManager.getInstance(MainService.this).connect();
				}
			}).start();
		}
		// START_STICKY lets the system restart the service with a null intent, which the check
		// above ignores.
		return START_STICKY;
	}

	/**
	 * Broadcasts the presence of each roster entry; state is the presence mode's ordinal, or
	 * STATE_OFFLINE.
	 */
	public void updateBuddies() {
		XMPPConnection connection = XmppManager.getInstance(this).getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			return;
		}
		Roster roster = connection.getRoster();
		for (RosterEntry entry : roster.getEntries()) {
			Presence presence = roster.getPresence(entry.getUser());
			Presence.Mode mode = presence.getMode() != null ? presence.getMode() : Presence.Mode.available;
			Intent intent = new Intent(ACTION_PRESENCE_CHANGED);
			intent.putExtra("state", presence.isAvailable() ? mode.ordinal() : STATE_OFFLINE);
			intent.putExtra("userid", entry.getUser());
			intent.putExtra("fullid", presence.getFrom());
			intent.putExtra("name", entry.getName());
			intent.putExtra("status", presence.getStatus());
			sendBroadcast(intent);
		}
	}
}
