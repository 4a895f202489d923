/*
 * Supplies images and bounds for one model file by delegating to a shared BrowserTarget. loadFile
 * must run first: it records the file name and fetches the bounds that getScaledBounds, getSizes
 * and getImage later read. Calls that reach the target lock on the class, so all instances share
 * one lock.
 */
package com.miremex.graphics3d.browser;

import com.miremex.graphics3d.Renderer;
import com.miremex.objectmodel.elements.geometry.GPrecisionRectangle;
import com.miremex.util.ImageCache;
import com.miremex.util.Logger;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class BrowserRenderer implements Renderer {
	BrowserTarget target;
	private GPrecisionRectangle[] bounds;
	private boolean valid;
	
	private ImageCache imageCache;
	private String fileName;
			
	public BrowserRenderer(BrowserTarget target) {
		imageCache = new ImageCache(50);
		this.target = target;
	}
	
	/**
	 * State is reset first so a failed load leaves the renderer invalid, with no bounds.
	 */
	public void loadFile(String modelName, String speciesName) {
		valid = false;
		bounds = null;

		fileName = modelName;
		loadBounds(fileName, speciesName);
	}

	@Override
	public boolean isValid() {
		return valid;
	}
	
	private void loadBounds(String modelName, String speciesName) {
		synchronized (BrowserRenderer.class) {
			try {
				// Loads at orientation 0, scale 1.0 and an empty material mapping; the renderer is
				// valid only if the first bounds entry exists, and any exception is logged and
				// leaves it invalid.
				if (this.target.loadImage(modelName, 0,1.0,"", speciesName)) {
					bounds = target.getBounds(modelName);
					if (bounds[0] != null)
						valid = true;
				}
			} catch (Exception e) {
				valid = false;
				Logger.log(e);
			}
		}
	}

	@Override
	public Rectangle getScaledBounds(int orientation, double zoom) {
		GPrecisionRectangle r = bounds[orientation];
		return new Rectangle((int)Math.floor(r.preciseX() * zoom), 
									   (int)Math.floor(r.preciseY() * zoom), 
									   (int)Math.ceil(r.preciseWidth() * zoom), 
									   (int)Math.ceil(r.preciseHeight() * zoom));
	}

	@Override	
	public double[] getSizes(int orientation, double scale) {
		// Needs three bounds; only their heights are used. Orientation 0 gives [b2, b0, b1], 1
		// gives [b0, b1, b2], and any other value gives [b1, b0, b2].
		double sizeX = scale*bounds[0].preciseHeight();
		double sizeY = scale*bounds[1].preciseHeight();
		double sizeZ = scale*bounds[2].preciseHeight();

		if (orientation==0)
			return new double[]{sizeZ,sizeX,sizeY};
		if (orientation==1)
			return new double[]{sizeX,sizeY,sizeZ};
		return new double[]{sizeY,sizeX,sizeZ};
	}

	@Override
	public Image getImage(int orientation, double scale,String materialMapping, String species) {
		synchronized (BrowserRenderer.class) {
			// The cache key covers every argument; a cached image that has been disposed is
			// recreated and replaces the old entry.
			String id = String.format("%s:%s:%s:%s", orientation, scale, materialMapping ,species);
			Image res = (Image) imageCache.get(id);

			if(res == null || res.isDisposed()) {
				res = target.createImage(fileName, orientation, scale, materialMapping, species);
				imageCache.put(id, res);
			}

			return res;				
		}		
	}
	
}
