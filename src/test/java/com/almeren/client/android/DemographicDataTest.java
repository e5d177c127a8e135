/*
 * Checks DemographicData.fromMap and toJson from text keys. Every accepted key must come back in
 * the JSON, a bad value drops only its own key, and the empty and zero cases give null or a
 * minimal object.
 */
package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemographicDataTest {

	@Test
	public void everyAcceptedKeyComesBackInTheJson() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		String[][] values = { { "provider", "carrier" }, { "age", "42" }, { "gender", "FEMALE" }, { "firstName", "Ann" },
				{ "lastName", "Lee" }, { "zip", "75201" }, { "education", "COLLEGE" }, { "income", "BETWEEN_50K_75K" },
				{ "ethnicity", "ASIAN" }, { "relationshipStatus", "MARRIED" }, { "children", "2" } };
		for (String[] value : values) {
			map.put(value[0], value[1]);
		}
		// Spaces around names and values are trimmed, so the second attribute must read as name
		// "route" with value "long haul".
		map.put("attribute", "truck=semi, route = long haul");
		JSONObject json = new JSONObject(DemographicData.fromMap(map).toJson());
		for (String[] value : values) {
			assertEquals(value[1], json.getString(value[0]));
		}
		JSONArray attributes = json.getJSONArray("attribute");
		assertEquals(2, attributes.length());
		assertEquals("route", attributes.getJSONObject(1).getString("name"));
		assertEquals("long haul", attributes.getJSONObject(1).getString("value"));
	}

	@Test
	public void aBadValueSkipsOnlyItsKey() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		// Each of these is expected to fail its own key: a non-numeric age, a lowercase education
		// value, and an attribute part with no '='. The valid zip must still come through.
		map.put("age", "30y");
		map.put("education", "college");
		map.put("attribute", "truck=semi,loose");
		map.put("zip", "75201");
		JSONObject json = new JSONObject(DemographicData.fromMap(map).toJson());
		assertEquals("75201", json.getString("zip"));
		assertFalse(json.has("age"));
		assertFalse(json.has("education"));
		assertFalse(json.has("attribute"));
	}

	@Test
	public void nothingSetGivesNullAndZeroChildrenIsWrittenButNotANegativeCountOrAgeZero() throws Exception {
		assertNull(DemographicData.fromMap(new HashMap<String, String>()).toJson());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("children", "0");
		map.put("age", "0");
		// Zero children is kept while age zero is left out. The comparison is against the whole
		// JSON text, so nothing else may be written.
		assertEquals("{\"children\":0}", DemographicData.fromMap(map).toJson());
		map.put("children", "-1");
		// The negative count is dropped too, and with age still zero nothing remains, so toJson is
		// null again.
		assertNull(DemographicData.fromMap(map).toJson());
	}
}
