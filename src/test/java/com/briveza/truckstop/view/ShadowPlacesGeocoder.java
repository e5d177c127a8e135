/*
 * Robolectric shadow of Geocoder whose getFromLocationName looks the name up in the static PLACES
 * map that a test fills.
 */
package com.briveza.truckstop.view;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The geocoder, answering the synchronous search by name, which Robolectric leaves to the absent
 * location service, from the places a test gives.
 */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {
	public static final Map<String, Address> PLACES = new HashMap<String, Address>();

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		// An exact, case-sensitive match gives one address whatever maxResults is; any other name
		// gives an empty list.
		return PLACES.containsKey(locationName) ? Collections.singletonList(PLACES.get(locationName))
				: Collections.<Address>emptyList();
	}
}
