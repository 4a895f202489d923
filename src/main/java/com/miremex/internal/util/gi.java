package com.miremex.internal.util;

/**
 * The operating system the program runs on.
 */
public enum gi {
	WINDOWS, MACOSX, LINUX;

	public static gi n() {
		String name = System.getProperty("os.name").toLowerCase();
		if (name.startsWith("windows")) {
			return WINDOWS;
		}
		return name.startsWith("mac") ? MACOSX : LINUX;
	}
}
