/*
 * Holds name/value pairs read from comma-separated text and turns a list of them into a JSON array
 * of objects keyed "name" and "value". parseList builds the list, and toJsonArray is the only way
 * the fields leave the class.
 */
package com.almeren.client.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named demographic value.
 */
public class Attribute {

    private final String name;
    private final String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reads "name=value" parts separated by commas. Null or blank text gives an empty list; a part
     * without '=' throws IllegalArgumentException.
     */
    public static List<Attribute> parseList(String text) {
        List<Attribute> list = new ArrayList<Attribute>();
        if (text == null || text.trim().length() == 0) {
            return list;
        }
        // split(",") keeps empty inner parts, so "a=1,,b=2" throws on the empty middle part. A
        // trailing comma yields no part, since split drops trailing empty strings.
        for (String part : text.split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Attribute without '=': " + part);
            }
            // Only the first '=' splits, so "k = a=b" gives name "k" and value "a=b". Both sides
            // are trimmed, so " route = long haul" gives "route" and "long haul".
            list.add(new Attribute(part.substring(0, eq).trim(), part.substring(eq + 1).trim()));
        }
        return list;
    }

    /**
     * @return the attributes as {"name", "value"} objects, or null when there are none
     */
    public static JSONArray toJsonArray(List<Attribute> attributes) {
        if (attributes == null || attributes.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Attribute attribute : attributes) {
            Map<String, String> object = new HashMap<String, String>();
            object.put("name", attribute.name);
            object.put("value", attribute.value);
            array.put(new JSONObject(object));
        }
        return array;
    }
}
