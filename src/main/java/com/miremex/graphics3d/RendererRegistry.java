/*
 * Keeps one lazily created registry that caches renderers by model name and then by species, all
 * sharing one BrowserTarget. getRendererForFile creates, loads and stores a BrowserRenderer the
 * first time a model and species pair is requested, and returns the cached one afterwards.
 * Dropping entries also refreshes the shared target.
 */
package com.miremex.graphics3d;

import com.miremex.graphics3d.browser.BrowserRenderer;
import com.miremex.graphics3d.browser.BrowserTarget;

import java.util.HashMap;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class RendererRegistry {
	private static RendererRegistry instance;
	private HashMap<String, HashMap<String, Renderer>> renderers;
	private BrowserTarget browserTarget;
	
	public static final RendererRegistry getInstance() {
		if (instance == null) {
			instance = new RendererRegistry();
		}
		return instance;
	}
		
	private RendererRegistry() {
		renderers = new HashMap<String, HashMap<String, Renderer>>();
		// Outside a running workbench the target gets a null display.
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay() : null;
		browserTarget = new BrowserTarget(display);
		browserTarget.initBrowser();
	}
	
	public static boolean hasRenderer(String model) {
		return getInstance().renderers.get(model) != null;
	}
		
	public static Renderer getRendererForFile(String model, String species) {
		HashMap<String, Renderer> browserRendererPerSpeciesMap =  RendererRegistry.getInstance().renderers.get(model);
		if (browserRendererPerSpeciesMap == null) {
			browserRendererPerSpeciesMap = new HashMap<String, Renderer>();
			getInstance().renderers.put(model, browserRendererPerSpeciesMap);
		}
				
		Renderer rendererForSpecies = browserRendererPerSpeciesMap.get(species);
		// The renderer is stored even when loading fails, so a failed pair stays cached with
		// isValid false until its model is dropped.
		if (rendererForSpecies == null) {
			BrowserRenderer browserRenderer = new BrowserRenderer(getInstance().browserTarget);
			browserRenderer.loadFile(model, species);
			rendererForSpecies = browserRenderer;
			browserRendererPerSpeciesMap.put(species, rendererForSpecies);
		}
			
		return rendererForSpecies;
	}
	
	/**
	 * Removes every species of the model; the target is refreshed only when something was removed,
	 * while dropAll always refreshes.
	 */
	public static void dropRendererForFile(String model) {
		if (getInstance().renderers.remove(model) != null) {
			getInstance().browserTarget.refresh();
		}
	}

	public static void dropAll() {
		getInstance().renderers.clear();
		getInstance().browserTarget.refresh();
	}
}
