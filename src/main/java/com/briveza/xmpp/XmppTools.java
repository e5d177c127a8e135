package com.briveza.xmpp;

public class XmppTools {
    /**
     * A JID is accepted if it contains an @ and no resource part.
     */
    public static boolean isValidJID(String jid) {
        
        // Any slash counts as a resource part; the @ may sit anywhere, even first or last.
        if (jid.contains("/") || !jid.contains("@")) {
            return false;
        }

        return true;
        
    }
    
    /**
     * Does only check for rough errors.
     */
    public static boolean isValidServername(String servername) {
        int length = servername.length();
        int LastPosOfDot = servername.lastIndexOf('.');
        int FirstPosOfDot = servername.indexOf('.');
        
        // Example: "a.b" passes, while ".ab", "ab." and "abc" fail.
        if (length >= 3 &&  LastPosOfDot != -1 
                && LastPosOfDot != length -1
                && FirstPosOfDot != 0)
            return true;
        else
            return false;
    }

}
