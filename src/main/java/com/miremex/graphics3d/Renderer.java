/*
 * Declares a renderer that gives scaled bounds, sizes and SWT images for an orientation and scale.
 */
package com.miremex.graphics3d;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public interface Renderer {

    /**
     * True if camera bounds were loaded from a file.
     */
    boolean isValid();

	public Rectangle getScaledBounds(int orientation, double scale);

	public double[] getSizes(int orientation, double scale);

	public Image getImage(int orientation, double scale, String materialMapping, String species);

	/**
	 * Delegates with empty strings for material mapping and species.
	 */
	public default Image getImage(int orientation, double scale) {
		return getImage(orientation, scale, "", "");
	}

}
