/*
 * Forwards to Logger; plain messages go through "%s" so any percent sign in them stays literal.
 */
package com.miremex.util;

public class ErrorHandlingUtils {

	public static void log(Throwable e) {
		Logger.log(e);
	}

	public static void log(String message) {
		Logger.info("%s", message);
	}
}
