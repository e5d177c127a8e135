/*
 * Groups shared types, which today are only the three-valued Gender enum.
 */
package com.almeren.client.android;

/**
 * Types shared by the demographic data.
 */
public class PlacedTypes {

    /**
     * Enum for allowed gender values.
     *
     */
    public enum Gender {
        UNSPECIFIED, MALE, FEMALE
    }
}
