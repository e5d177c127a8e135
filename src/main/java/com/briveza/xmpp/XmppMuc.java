/*
 * Keeps the app in one chat room. The constructor registers with the connection singleton, so
 * every new connection builds a fresh room object, adds a listener for message bodies, and joins.
 * Incoming bodies reach the UI through a post to the main looper, together with the sender's room
 * nickname.
 */
package com.briveza.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.briveza.truckstop.R;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The chat room R.string.muc, joined on each new connection with the stored login as nickname.
 * Its messages go to the chat list on the main thread.
 */
public class XmppMuc {
	private static XmppMuc sXmppMuc = null;

	private final Context mContext;
	/**
	 * Smack delivers packets on its own thread, and posting to the main looper keeps the view work
	 * on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MultiUserChat mRoom = null;

	private XmppMuc(Context context) {
		mContext = context;
		XmppManager.getInstance(context).registerConnectionChangeListener(new XmppConnectionChangeListener() {
			@Override
			public void newConnection(XMPPConnection connection) {
				joinRoom(connection);
			}
		});
	}

	public static synchronized XmppMuc getInstance(Context context) {
		if (sXmppMuc == null) {
			sXmppMuc = new XmppMuc(context.getApplicationContext());
		}
		return sXmppMuc;
	}

	private void joinRoom(XMPPConnection connection) {
		MultiUserChat room = new MultiUserChat(connection, mContext.getString(R.string.muc));
		room.addMessageListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				// Messages with no body are dropped.
				if (message.getBody() != null) {
					mHandler.post(new DisplayXmppMessage(message.getBody(),
							StringUtils.parseResource(message.getFrom()), mContext));
				}
			}
		});
		try {
			room.join(SettingsManager.getSettingsManager(mContext).getLogin());
			// mRoom changes only after a successful join, so a failed join keeps the earlier room
			// object, and writeRoom still checks isJoined.
			mRoom = room;
		} catch (XMPPException e) {
			Log.e("XmppMuc: " + e);
		}
	}

	/** Sends the text to the room; throws when the room isn't joined. */
	public void writeRoom(String text) throws XMPPException {
		if (mRoom == null || !mRoom.isJoined()) {
			throw new XMPPException("Not in the room");
		}
		mRoom.sendMessage(text);
	}
}
