/*
 * Holds fixed English interface texts; objectRendererWarning has two %s slots to be filled by
 * String.format.
 */
package com.miremex.ui;

public class Messages {
	public static String objectRendererWarning = "3D objects cannot be rendered: the page of the %s browser could not be started. "
			+ "3D object previews need %s or newer.";
	public static String doNotShowAgainToggle = "Do not show this warning again";
}
