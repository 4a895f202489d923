package com.miremex.internal.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class d {

	/**
	 * The folder the program is installed in: the OSGi install area, else the working folder.
	 */
	public static File i() {
		String installArea = System.getProperty("osgi.install.area");
		if (installArea != null) {
			try {
				return new File(new URL(installArea).getPath());
			} catch (MalformedURLException e) {
				return new File(installArea);
			}
		}
		return new File(System.getProperty("user.dir"));
	}
}
