/*
 * Stand-in for an addition of Smack's Android port, which the served Smack 3.2.1 lacks. On the
 * JVM Smack's ProviderManager loads the providers named in its jars' META-INF/smack.providers.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smack.provider.ProviderManager;

public class ConfigureProviderManager {
	public static void configureProviderManager() {
		ProviderManager.getInstance();
	}
}
