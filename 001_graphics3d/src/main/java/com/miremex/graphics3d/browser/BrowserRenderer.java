package com.miremex.graphics3d.browser;

import com.miremex.graphics3d.Renderer;
import com.miremex.util.ErrorHandlingUtils;
import com.miremex.util.ImageCache;

import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class BrowserRenderer implements Renderer {

	BrowserTarget target;
	private PrecisionRectangle[] bounds;
	private boolean valid;
	private ImageCache imageCache = new ImageCache(50);
	private String fileName;

	public BrowserRenderer(BrowserTarget target, String fileName) {
		this.target = target;
		this.fileName = fileName;
		loadBounds();
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	private void loadBounds() {
		synchronized (BrowserRenderer.class) {
			try {
				double scale = 1.0;
				if (target.loadFile(fileName, 0, scale)) {
					bounds = target.getBounds(fileName);
					valid = bounds[0] != null;
				}
			} catch (Exception e) {
				valid = false;
				ErrorHandlingUtils.log(e);
			}
		}
	}

	@Override
	public Rectangle getScaledBounds(int orientation, double scale) {
		PrecisionRectangle bounds = this.bounds[orientation];
		int x = (int) Math.floor(bounds.preciseX() * scale);
		int y = (int) Math.floor(bounds.preciseY() * scale);
		int w = (int) Math.ceil(bounds.preciseWidth() * scale);
		int h = (int) Math.ceil(bounds.preciseHeight() * scale);
		return new Rectangle(x, y, w, h);
	}

	@Override
	public double[] getSizes(int orientation, double scale) {
		double xz = scale * bounds[0].preciseHeight();
		double xy = scale * bounds[1].preciseHeight();
		double yz = scale * bounds[2].preciseHeight();
		if (orientation == 0)
			return new double[] { yz, xz, xy };
		else if (orientation == 1)
			return new double[] { xz, xy, yz };
		else
			return new double[] { xy, xz, yz };
	}

	@Override
	public Image getImage(int orientation, double scale, String materialMapping) {
		synchronized (BrowserRenderer.class) {
			String key = String.format("%s:%s:%s", orientation, scale, materialMapping);
			Image image = (Image) imageCache.get(key);
			if (image == null || image.isDisposed()) {
				image = target.createImage(fileName, orientation, scale, materialMapping);
				imageCache.put(key, image);
			}
			return image;
		}
	}

}
