package com.miremex.graphics3d;

import com.miremex.graphics3d.browser.BrowserRenderer;
import com.miremex.graphics3d.browser.BrowserTarget;

import java.util.HashMap;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class RendererRegistry {

	private static RendererRegistry instance;

	public static final RendererRegistry getInstance() {
		if (instance == null)
			instance = new RendererRegistry();
		return instance;
	}

	private HashMap<String, Renderer> renderers = new HashMap<String, Renderer>();
	private BrowserTarget browserTarget;

	private RendererRegistry() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		browserTarget = new BrowserTarget();
		if (Boolean.parseBoolean(System.getProperty("debugRenderer", "false")))
			browserTarget.init((shell).getDisplay());
		else
			browserTarget.initBrowser(shell);
	}

	public static boolean hasRenderer(String fileName) {
		return getInstance().renderers.get(fileName) != null;
	}

	public static Renderer getRendererForFile(String fileName) {
		Renderer renderer = getInstance().renderers.get(fileName);
		if (renderer == null) {
			renderer = new BrowserRenderer(getInstance().browserTarget, fileName);
			getInstance().renderers.put(fileName, renderer);
		}
		return renderer;
	}

	public static void dropRendererForFile(String fileName) {
		getInstance().renderers.remove(fileName);
	}

	public static void dropAll() {
		getInstance().renderers.clear();
		getInstance().browserTarget.refresh();
	}
	
}
