/*
 * Turns a 3D model file into an SWT Image and three 2D bounding rectangles through a
 * FailoverBrowserRenderer built on the given display, and initBrowser must run first. createImage
 * loads the model under a key hashed from the caller's path, first copying a jar:file:/ entry to a
 * temp file, then fetches the rendered bytes under that key. getBounds reads the extents under the
 * same key, so it must receive the same path string as createImage.
 */
package com.miremex.graphics3d.browser;

import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.objectmodel.elements.geometry.GPrecisionRectangle;
import com.miremex.util.ErrorHandlingUtils;
import com.miremex.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Encapsulates a headless browser for rendering 3D objects and retrieving properties.
 * Facade of {@link OldBrowser3DRenderer} and {@link CefBrowser3DRenderer}.
 * Has {@link FailoverBrowserRenderer} as implementation of interface {@link IBrowser3DRenderer}.
 */
public class BrowserTarget {
	private IBrowser3DRenderer renderer;
	private Display display;

	public BrowserTarget(Display display) {
		this.display = display;
		renderer = new FailoverBrowserRenderer(display);
	}

	public void initBrowser() {
		renderer.start();
	}

	public void refresh() {
		renderer.refresh();
	}

	/**
	 * Loads a 3D model into Browser
	 * @return rendered image, or null if loading or rendering failed
	 */
	public Image createImage(String url, int orientation, double scale, String colorMapping, String species) {
		// Stays null when the load fails, and toImage also returns null when fetching or decoding
		// fails.
		Image image = null;
		// load obj file
		if (loadImage(url, orientation, scale, colorMapping, species)) {
			image = toImage(url);
		}
		return image;
	}

	/**
	 * Always returns three slots, left null when parsing fails or when the size sum is NaN,
	 * infinite or at least 100,000,000.
	 */
	public GPrecisionRectangle[] getBounds(String url) {

		GPrecisionRectangle[] bounds = new GPrecisionRectangle[3];
		try {
			String key = hashKey(url);
			String boundsString = renderer.getBounds(key);
			String[] boundsArray = boundsString.split(",");

			double minX = Double.parseDouble(boundsArray[0]);
			double minY = Double.parseDouble(boundsArray[1]);
			double minZ = Double.parseDouble(boundsArray[2]);
			double maxX = Double.parseDouble(boundsArray[3]);
			double maxY = Double.parseDouble(boundsArray[4]);
			double maxZ = Double.parseDouble(boundsArray[5]);


			double sizeX = maxX - minX;
			double sizeY = maxY - minY;
			double sizeZ = maxZ - minZ;

			// For the answer "0,0,0,2,3,4" the sizes are 2, 3 and 4, and their sum of 9 passes.
			// The rectangles below then become (0, -2, 4, 2), (0, -3, 2, 3) and (0, -4, 3, 4).
			if (Double.isNaN(Math.abs(sizeX + sizeY + sizeZ)) ||
					Double.isInfinite(Math.abs(sizeX + sizeY + sizeZ)) ||
					Math.abs(sizeX + sizeY + sizeZ) >= 100_000_000) {
				return bounds;
			}
			for (int i = 0; i < bounds.length; i++) {
				bounds[i] = new GPrecisionRectangle();
			}
			// Each rectangle pairs two axes: its position is one axis's minimum and the next
			// axis's negated maximum, followed by the first axis's size and the next one's.
			bounds[0].setPreciseBounds(minZ, -maxX, maxZ - minZ, sizeX);
			bounds[1].setPreciseBounds(minX, -maxY, maxX - minX, sizeY);
			bounds[2].setPreciseBounds(minY, -maxZ, maxY - minY, sizeZ);
		}
		catch (Exception e) {
			ErrorHandlingUtils.log(e);
		}
		return bounds;
	}

	/**
	 * Returns false without calling the renderer when the path is neither an existing file nor a
	 * jar:file:/ URL.
	 */
	boolean loadImage(String filePath, int orientation, double scale, String colorMapping, String species) {
		Logger.info("Loading file: %s ", filePath);
		boolean loaded = false;
		File tmpFile = null;
		if (new File(filePath).isFile() || filePath.startsWith("jar:file:/")) {
			try {
				// The key is taken from the caller's path before a jar path is swapped for the
				// temp file, so createImage and getBounds find the model under the original
				// string.
				String key = hashKey(filePath);
				if (filePath.startsWith("jar:file:/")) {
					tmpFile = File.createTempFile("miremex", "3dmodel");
					Files.write(tmpFile.toPath(), readJarEntry(filePath), StandardOpenOption.CREATE);
					filePath = tmpFile.getPath();
				}
				String scaleString = SharedUtils.svgNumberFormatPrecise(scale);
				double scaleAsDouble = Double.parseDouble(scaleString);

				loaded = renderer.loadImage(filePath, key, orientation, scaleAsDouble, colorMapping, species);
			}
			catch (Exception e) {
				ErrorHandlingUtils.log(e);
			}
			if (!loaded) {
				Logger.error("Rendering 2D-image from \"%s\" fails\n", filePath);
			}
		}
		if (tmpFile != null) {
			tmpFile.delete();
		}
		return loaded;
	}

	/**
	 * Scans the archive's entries in order and returns the bytes of the first non-directory entry
	 * whose name equals the part after "!/". With no match it throws FileNotFoundException.
	 */
	private byte[] readJarEntry(String filePath) throws IOException {
		int entryIndex = filePath.indexOf("!/");
		StringBuilder strBuilder = new StringBuilder();
		// Everywhere but on Windows the leading slash removed with "jar:file:/" must be restored.
		// Example: "jar:file:/Users/a/m.jar!/x.obj" gives jar "/Users/a/m.jar" and entry "x.obj",
		// while "jar:file:/C:/m.jar!/x.obj" gives "C:/m.jar".
		if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			strBuilder.append("/");
		}
		strBuilder.append(filePath.substring("jar:file:/".length(), entryIndex));
		String jarFile = strBuilder.toString();
		String entryFile = filePath.substring(entryIndex + "!/".length());
		try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(jarFile)))) {
			ZipEntry ze;
			while ((ze = zip.getNextEntry()) != null) {
				if (!ze.isDirectory() && ze.getName().equals(entryFile)) {
					return zip.readAllBytes();
				}
			}
		}
		throw new FileNotFoundException(filePath);
	}

	private String hashKey(String filePath) {
		return "" + filePath.hashCode();
	}

	Image toImage(String name) {

		Image image = null;
		try {
			String key = hashKey(name);
			// A null or undecodable answer throws here or in the Image constructor, and the
			// exception is logged and null returned.
			byte[] data = renderer.getImage(key);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			image = new Image(display, byteStream);

		}
		catch (Exception e) {
			ErrorHandlingUtils.log(e);
		}
		return image;
	}

}
