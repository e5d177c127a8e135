/*
 * Stand-in for PlacedAgent, a market-research data service: it keeps the app id, and shows and
 * sends nothing.
 */
package com.almeren.client.android.persistent;

import android.app.Activity;

public class PlacedAgent {
	private static String appId;

	public static void registerAppWithDialog(Activity activity, String appId) {
		PlacedAgent.appId = appId;
	}
}
