/*
 * Reads the offline messages the server holds for the connected account and checks each message's
 * bare sender address against the given senders; afterwards the server is told to delete them. If
 * the server does not support flexible offline retrieval, the method returns at once and nothing
 * is read or deleted. Any XMPPException from the manager passes to the caller.
 */
package com.briveza.xmpp;

import android.content.Context;

import java.util.Iterator;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.OfflineMessageManager;

/**
 * Handling Offline Messages
 * 
 */

public class XmppOfflineMessages {
    public static void handleOfflineMessages(XMPPConnection con, String senders[], Context ctx) throws XMPPException {
        OfflineMessageManager offlineMessageManager = new OfflineMessageManager(con);
        if (!offlineMessageManager.supportsFlexibleRetrieval()) {
            return;
        }
        
        Iterator<Message> it = offlineMessageManager.getMessages();
        if (it.hasNext()) {
            /* go through messages sequentially */
            while (it.hasNext()) {
                Message msg = it.next();
                String from = msg.getFrom();
                // Drops the resource part, so "a@host/phone" becomes "a@host"; senders must be
                // given as bare JIDs to match.
                String realJid = StringUtils.parseBareAddress(from);
                
                String body = msg.getBody();
                for (String sender : senders) {
                    if (realJid.equals(sender)) {
                    }
                }
            }
        }
        
        // offline messages are removed from the server in any case
        offlineMessageManager.deleteMessages();
        
    }

}
