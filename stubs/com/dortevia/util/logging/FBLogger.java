package com.dortevia.util.logging;

/** Stand-in for the host's logger, on standard error. */
public class FBLogger {

    public static void info(String message) { System.err.println(message); }

    public static void error(Throwable throwable) { error("", throwable); }

    public static void error(String message, Throwable throwable) { System.err.println(message + " " + throwable); }
}
