package com.miremex.graphics3d.browser;

/**
 * A browser page that loads 3D models and draws them as 2D images.
 */
public interface IBrowser3DRenderer {

	void start();

	void refresh();

	/**
	 * Loads the model file under the key, for the view (orientation) and scale, with the colour
	 * mapping and only the objects named species when it is not empty.
	 */
	boolean loadImage(String filePath, String key, int orientation, double scale, String colorMapping, String species);

	/** "minX,minY,minZ,maxX,maxY,maxZ" of the model loaded under the key. */
	String getBounds(String key);

	/** PNG bytes of the last loaded model's view. */
	byte[] getImage(String key);
}
