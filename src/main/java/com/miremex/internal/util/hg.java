package com.miremex.internal.util;

import com.miremex.graphics3d.browser.MireMexCefRenderProcessBuilder;

import java.io.File;

import org.eclipse.swt.widgets.Display;

public class hg {
	public static final gi j = gi.MACOSX;

	/** The java launcher of this JVM. */
	public static String a() {
		return new File(System.getProperty("java.home"), "bin" + File.separator + (gi.n() == gi.WINDOWS ? "java.exe" : "java")).getPath();
	}

	/** The CEF classpath entry. */
	public static String b() {
		return new File(MireMexCefRenderProcessBuilder.getCefInstallFolder(), "jcef.jar").getPath();
	}

	/** Whether the install folder is a macOS app bundle. */
	public static boolean c() {
		return d.i().getName().endsWith(".app");
	}

	public static gi d() {
		return gi.n();
	}

	/** The path of the SWT jar. */
	public static String k() {
		return MireMexCefRenderProcessBuilder.decodedPath(Display.class.getProtectionDomain().getCodeSource().getLocation().getPath());
	}
}
