package com.sun.addressbook;

import java.util.logging.Logger;

/**
 * Debug logging for the address book stores, through java.util.logging under the logger
 * "com.sun.addressbook".
 */
public class ABDebug {
    private static final Logger logger = Logger.getLogger("com.sun.addressbook");

    /**
     * Logs a debug message, seen only when the logger's level is FINE or lower.
     */
    public static void logMessage(String msg) {
        logger.fine(msg);
    }

    public static void logWarning(String msg) {
        // WARNING and SEVERE messages pass the default INFO level of java.util.logging, so they
        // show without extra logging configuration.
        logger.warning(msg);
    }

    public static void logError(String msg) {
        logger.severe(msg);
    }
}
