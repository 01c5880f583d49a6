package com.evnt.util;

/** Stand-in for the host's utility class: only the member that the task calls. */
public class Util {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
