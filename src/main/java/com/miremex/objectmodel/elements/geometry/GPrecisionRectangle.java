/*
 * Holds a rectangle's position and size as four doubles; setPreciseBounds stores all four at once,
 * negative values included, and the precise getters return them unchanged.
 */
package com.miremex.objectmodel.elements.geometry;

/**
 * A rectangle with double precision bounds.
 */
public class GPrecisionRectangle {
	private double x;
	private double y;
	private double width;
	private double height;

	public void setPreciseBounds(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double preciseX() {
		return x;
	}

	public double preciseY() {
		return y;
	}

	public double preciseWidth() {
		return width;
	}

	public double preciseHeight() {
		return height;
	}
}
