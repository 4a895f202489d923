/*
 * Sends every call to the active renderer, which starts as the CEF renderer. When a CEF load
 * fails, an old renderer is created, started and retried. On success it becomes active for good
 * and the CEF renderer is stopped; on failure it is closed and dropped. Bounds and images then
 * come from whichever renderer loaded the model.
 */
package com.miremex.graphics3d.browser;

import com.miremex.util.ErrorHandlingUtils;

import org.eclipse.swt.widgets.Display;

/**
 * Failover implementation of {@link IBrowser3DRenderer}
 */
public class FailoverBrowserRenderer implements IBrowser3DRenderer {

	private final CefBrowser3DRenderer cefRenderer = new CefBrowser3DRenderer();
	private OldBrowser3DRenderer oldRenderer = null;
	private final Display display;
	/**
	 * Only ever changes from cefRenderer to oldRenderer, so a failed load on the old renderer
	 * never retries CEF.
	 */
	private IBrowser3DRenderer activeRenderer = cefRenderer;

	public FailoverBrowserRenderer(Display display) {
		this.display = display;
	}

	@Override
	public void refresh() {
		activeRenderer.refresh();
	}

	@Override
	public void start() {
		activeRenderer.start();
	}

	@Override
	public boolean loadImage(String filePath, String key,
							 int orientation, double scale, String colorMapping, String species) {
		// Exceptions count as a failed load.
		boolean loaded = tryLoadImage(activeRenderer, filePath, key, orientation, scale, colorMapping, species);
		if (!loaded && activeRenderer == cefRenderer) {
			ErrorHandlingUtils.log("Trying to failover to old renderer");
			// lazy init of old renderer
			if (oldRenderer == null) {
				oldRenderer = new OldBrowser3DRenderer(display);
				oldRenderer.start();
			}
			loaded = tryLoadImage(oldRenderer, filePath, key, orientation, scale, colorMapping, species);
			if (loaded) {
				ErrorHandlingUtils.log("Switching to old renderer");
				activeRenderer = oldRenderer;
				// the switch is for good, so the render process is no longer needed
				cefRenderer.stop();
			} else {
				// free resources
				oldRenderer.close();
				// The next CEF failure creates and starts a fresh old renderer.
				oldRenderer = null;
			}
		}
		return loaded;
	}

	private boolean tryLoadImage(IBrowser3DRenderer renderer,
									 String filePath, String key,
									 int orientation, double scale, String colorMapping, String species) {
		try {
			return renderer.loadImage(filePath, key, orientation, scale, colorMapping, species);
		}
		catch (Exception e) {
			ErrorHandlingUtils.log(e);
		}
		return false;
	}

	@Override
	public String getBounds(String key) {
		return activeRenderer.getBounds(key);
	}

	@Override
	public byte[] getImage(String key) {
		return activeRenderer.getImage(key);
	}
}
