package com.miremex.cef;

/**
 * The calls that the render process answers.
 */
public interface CefRenderClient {

	String getBounds(String name);

	byte[] getImage(String rendererName);

	boolean loadImage(String imageFileName, String animation, int scale, double aspectRatio, String suffix, String rendererName);

	void refresh();

	void renderScene();

	boolean trySaveObjFile(String filename);

	boolean isSceneReady();
}
