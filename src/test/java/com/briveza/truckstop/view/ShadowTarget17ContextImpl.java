/*
 * Robolectric shadow of ContextImpl that applies the service-intent check only when the app's
 * target SDK is 21 or higher.
 */
package com.briveza.truckstop.view;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's own rule for implicit service intents: refused from target SDK 21 on, allowed below.
 * Robolectric refuses them always; the app targets 17.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowTarget17ContextImpl extends ShadowContextImpl {
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// The target is read on each call, so with 17 the method returns without any check.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}
}
