/*
 * Writes WARN and ERROR lines to standard error, each prefixed with the local time to the
 * millisecond.
 */
package com.telrolin.core.util;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Timestamped logging to stderr.
 */
public final class Log {

    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private Log() {}

    public static void warn(String tag, String message) {
        System.err.println(timestamp() + " [WARN] " + tag + ": " + message);
    }

    public static void warn(String tag, String message, Throwable t) {
        // Appends only the throwable's toString; error below prints the full stack trace after the
        // message line.
        System.err.println(timestamp() + " [WARN] " + tag + ": " + message + " — " + t);
    }

    public static void error(String tag, String message, Throwable t) {
        System.err.println(timestamp() + " [ERROR] " + tag + ": " + message);
        t.printStackTrace();
    }

    private static String timestamp() {
        return LocalTime.now().format(TIME_FORMAT);
    }
}
