package com.miremex.engine.internal.presentation;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.ServerSocket;

public class SharedUtils {

	public static int findFreePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The number as an SVG writer puts it: no exponent, no trailing zeros, '.' as separator, e.g.
	 * 1.0 gives "1" and 0.25 gives "0.25".
	 */
	public static String svgNumberFormatPrecise(double value) {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}
}
