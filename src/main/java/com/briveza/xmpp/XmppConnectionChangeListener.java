package com.briveza.xmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Subclasses receive each connection, whether newly opened or already open.
 */
public abstract class XmppConnectionChangeListener {
    /** 
     * called when a new connection is established or already established;
     */
    
    public abstract void newConnection(final XMPPConnection connection);
    
   

}
