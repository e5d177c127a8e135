/*
 * Stand-in for an addition of Smack's Android port, which the served Smack 3.2.1 lacks. On the
 * JVM SmackConfiguration's start-up code loads the classes named in META-INF/smack-config.xml.
 */
package org.jivesoftware.smackx;

import android.content.Context;

import org.jivesoftware.smack.SmackConfiguration;

public class InitStaticCode {
	public static void initStaticCode(Context context) {
		SmackConfiguration.getVersion();
	}
}
