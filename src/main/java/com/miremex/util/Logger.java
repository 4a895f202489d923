/*
 * Wraps one java.util.logging logger named com.miremex: throwables are logged at SEVERE with their
 * stack trace, and info and error build their text with String.format before logging it.
 */
package com.miremex.util;

import java.util.logging.Level;

/**
 * Writes the program's messages through java.util.logging (standard error by default).
 */
public class Logger {
	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.miremex");

	public static void log(Throwable e) {
		// String.valueOf turns a null exception message into the text "null".
		LOG.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
	}

	public static void log(Throwable e, String message) {
		LOG.log(Level.SEVERE, message, e);
	}

	public static void info(String format, Object... args) {
		LOG.info(String.format(format, args));
	}

	public static void error(String format, Object... args) {
		LOG.severe(String.format(format, args));
	}
}
