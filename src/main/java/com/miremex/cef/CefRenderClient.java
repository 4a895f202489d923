/*
 * Operations on a model loaded under a key: load it, then read its bounds text or image bytes.
 */
package com.miremex.cef;

/**
 * The calls that the render process answers.
 */
public interface CefRenderClient {

	String getBounds(String key);

	byte[] getImage(String key);

	boolean loadImage(String url, String key, int orientation, double scale, String colorMapping, String species);

	void refresh();

	void renderScene();

	boolean trySaveObjFile(String filename);

	boolean isSceneReady();
}
