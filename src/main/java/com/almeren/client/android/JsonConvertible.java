/*
 * Lets a type produce its own JSON text through toJson.
 */
package com.almeren.client.android;

/**
 * Something that converts itself to JSON.
 */
public interface JsonConvertible {
    String toJson();
}
