/*
 * Unchecked error for a render call that fails or cannot connect.
 */
package com.miremex.cef;

public class CefRenderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CefRenderException(String message) {
		super(message);
	}
}
