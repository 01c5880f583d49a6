/*
 * Helpers for boxed values that may be null, such as settings flags.
 */
package com.dortevia.plugins.insights.data.utility;

public class DataConversions {

    /** A null flag counts as false. */
    public static boolean checkBoolean(Boolean value) { return Boolean.TRUE.equals(value); }
}
