/*
 * Stand-in for the Chromium (CEF) browser of the render process, which is not rebuilt here: it
 * opens the page in SWT's own Browser and answers the render calls through the page's functions,
 * as OldBrowser3DRenderer does. WebKit reads the models' file: URLs from the page itself.
 */
package com.miremex.cef;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Renders models by calling functions of a page opened in an SWT Browser: the constructor and
 * refresh pump the display's events until the page has finished loading, and each render call then
 * runs page script through syncExec and returns its result.
 */
public class CefBrowserRenderer implements CefRenderClient {
	private final Display display;
	private final Browser browser;
	private boolean pageLoaded;

	public CefBrowserRenderer(Display display, String url) {
		this.display = display;
		browser = new Browser(new Shell(display), SWT.NONE);
		browser.setSize(800, 600);
		browser.addProgressListener(ProgressListener.completedAdapter(event -> pageLoaded = true));
		browser.setUrl(url);
		waitForPage();
	}

	private void waitForPage() {
		while (!pageLoaded) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private Object evaluate(String script) {
		Object[] result = new Object[1];
		display.syncExec(() -> result[0] = browser.evaluate(script, true));
		return result[0];
	}

	@Override
	public String getBounds(String key) {
		return (String) evaluate(String.format("return getBounds('%s')", key));
	}

	@Override
	public byte[] getImage(String key) {
		String dataUrl = (String) evaluate("return resizeCanvas()");
		return Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
	}

	@Override
	public boolean loadImage(String url, String key, int orientation, double scale, String colorMapping, String species) {
		boolean[] loaded = new boolean[1];
		display.syncExec(() -> {
			browser.evaluate(String.format("return load('%s', '%s', %s, %s, '%s')",
					url.replace("\\", "\\\\").replace("'", "\\'"), key, orientation, scale, species), true);
			String state = "";
			for (int i = 0; i < 5000 && "".equals(state); i++) {
				state = (String) browser.evaluate("return textureLoaded", true);
				display.readAndDispatch();
			}
			loaded[0] = "loaded".equals(browser.evaluate("return loaded", true));
			if (loaded[0] && !"".equals(colorMapping) && !"{}".equals(colorMapping)) {
				browser.execute("applyColorMapping('" + colorMapping + "')");
			}
		});
		return loaded[0];
	}

	@Override
	public void refresh() {
		display.syncExec(() -> {
			pageLoaded = false;
			browser.refresh();
			waitForPage();
		});
	}

	@Override
	public void renderScene() {
		evaluate("renderScene()");
	}

	@Override
	public boolean trySaveObjFile(String filename) {
		try {
			Files.writeString(Path.of(filename), (String) evaluate("return sceneAsObj()"), StandardCharsets.UTF_8);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isSceneReady() {
		return (Boolean) evaluate("return isSceneReady()");
	}
}
