/*
 * Checks that svgNumberFormatPrecise writes plain decimals: 1.0 loses its fraction, 1.5e3 becomes
 * 1500, and 1e-7 is written out in full without an exponent.
 */
package com.miremex.engine.internal.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SharedUtilsTest {

	@Test
	void formatsNumbersWithoutExponentOrTrailingZeros() {
		assertEquals("1", SharedUtils.svgNumberFormatPrecise(1.0));
		assertEquals("0.25", SharedUtils.svgNumberFormatPrecise(0.25));
		assertEquals("1500", SharedUtils.svgNumberFormatPrecise(1.5e3));
		assertEquals("0.0000001", SharedUtils.svgNumberFormatPrecise(1e-7));
		assertEquals("-2.5", SharedUtils.svgNumberFormatPrecise(-2.5));
	}
}
