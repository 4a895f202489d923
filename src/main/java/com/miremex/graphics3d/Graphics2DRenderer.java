/*
 * Renders into an off-screen ARGB BufferedImage through Graphics2D and turns the result into SWT
 * images or PNG bytes. A frame starts with prepareRendering, which sizes and clears the buffer;
 * callers then draw on getGraphics2D. renderImage copies the canvas-sized region into the
 * ImageData and builds a new SWT Image, which paintRenderedImage then draws. The buffer is
 * replaced only when too small, while width and height track the latest canvas, so conversions
 * read just that region. renderInvariantImage merges two renderers' buffers into the first one's
 * ImageData and SWT image.
 */
package com.miremex.graphics3d;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

public class Graphics2DRenderer {
	/**
	 * Replaced only when too small in either dimension, so it can be larger than the current
	 * canvas.
	 */
	private BufferedImage image;
	private Image swtImage;
	private Graphics2D graphics2D;
	/**
	 * Allocated together with image at the same size, so conversion loops index both with the same
	 * coordinates; its alphaData is created lazily.
	 */
	private ImageData imageData;
	
	/**
	 * Canvas size from the latest prepareRendering; conversion and painting use this, not the
	 * buffer size.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * Direct palette with red, green and blue masks, so ImageData pixels use the 0xRRGGBB layout
	 * of BufferedImage ints and the top byte is ignored; alpha is stored separately.
	 */
	private static final PaletteData PALETTE = new PaletteData(0x00FF0000, 0x0000FF00, 0x000000FF);

	public void prepareRendering(int canvasWidth, int canvasHeight) {
		// Releases the previous frame's Graphics2D before a new one is taken from the buffer,
		// which may have been replaced.
		if (graphics2D != null) {
			graphics2D.dispose();
		}

		ensureBufferSize(canvasWidth, canvasHeight);

		graphics2D = (Graphics2D) image.getGraphics();

		// Clears the whole buffer, not just the canvas, to fully transparent; the old composite is
		// restored so later drawing blends normally.
		Composite prevComposite = graphics2D.getComposite();
		graphics2D.setComposite(AlphaComposite.Clear);
		graphics2D.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics2D.setComposite(prevComposite);

		// Clipping comes after clearing so drawing stays inside the canvas even when the buffer is
		// larger.
		graphics2D.setClip(0, 0, canvasWidth, canvasHeight);
	}

	public Graphics2D getGraphics2D() {
		return graphics2D;
	}

	/**
	 * Encodes the entire buffer, including any area beyond the current canvas; an IOException is
	 * rethrown unchecked.
	 */
	public byte[] getPngImage() {
		try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
			ImageIO.write(image, "png", stream);

			return stream.toByteArray();
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Draws the canvas-sized region at the origin, and does nothing until renderImage or
	 * renderInvariantImage has produced an image.
	 */
	public void paintRenderedImage(Graphics swtGraphics) {
		if (swtImage != null) {
			swtGraphics.drawImage(swtImage, 0, 0, width, height, 0, 0, width, height);
		}
	}
	
	/**
	 * Copies a width×height region from the image's top-left corner to x, y; these parameters
	 * shadow the fields.
	 */
	public void paintRenderedImage(Graphics swtGraphics, int x, int y, int width, int height) {
		if (swtImage != null) {
			swtGraphics.drawImage(swtImage, 0, 0, width, height, x, y, width, height);
		}
	}

	/**
	 * Returns null when no buffer exists; otherwise imageData exists too, because both are
	 * allocated together.
	 */
	private ImageData fillImageData(boolean grayscale) {
		if(image == null) {
			return null;
		}

		image.flush();

		// Alpha channel sized to the full ImageData, created once and reused across frames.
		if (imageData.alphaData == null) {
			imageData.alphaData = new byte[imageData.width * imageData.height];
		}

		if (grayscale) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					final int pixel = image.getRGB(x, y);
					final int gray = Utilities.rgb2grayscale(pixel);
					imageData.setPixel(x, y, 0XFF000000 | gray);

					// The signed shift and the mask yield the alpha byte as 0..255, e.g.
					// 0x80FF0000 gives 128.
					final int alpha = (pixel >> 24) & 0xFF;
					imageData.setAlpha(x, y, alpha);
				}
			}
		} else {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					final int pixel = image.getRGB(x, y);
					imageData.setPixel(x, y, 0XFF000000 | pixel);

					final int alpha = (pixel >> 24) & 0xFF;
					imageData.setAlpha(x, y, alpha);
				}
			}
		}

		return imageData;
	}

	@SneakyThrows
	public void savePngImage(OutputStream stream) {
		ImageIO.write(image, "png", stream);
	}

	/**
	 * Rebuilds the SWT image from the buffer on each call and disposes the previous one, using the
	 * calling thread's display; the imageData field already holds the filled data, so the return
	 * value is not needed.
	 */
	public Image renderImage(boolean grayscale) {
		fillImageData(grayscale);

		if (swtImage != null) {
			swtImage.dispose();
		}
		swtImage = new Image(Display.getCurrent(), imageData);

		return swtImage;
	}

	/**
	 * Reallocates only when the buffer is narrower or shorter than requested, and then at exactly
	 * the requested size: an 800×600 buffer asked for 640×700 becomes 640×700. The -1 defaults
	 * force allocation on first use even for 0×0, and Math.max keeps each BufferedImage dimension
	 * at least 1, which it requires.
	 */
	private void ensureBufferSize(int minWidth, int minHeight) {
		int currentHeight = -1;
		int currentWidth = -1;
		if (image != null) {
			currentWidth = image.getWidth();
			currentHeight = image.getHeight();
			image.flush();
		}

		if (currentWidth < minWidth || currentHeight < minHeight) {
			int actualWidth = Math.max(minWidth, 1);
			int actualHeight = Math.max(minHeight, 1);
			image = new BufferedImage(actualWidth, actualHeight, BufferedImage.TYPE_INT_ARGB);
			imageData = new ImageData(actualWidth, actualHeight, 32, PALETTE);
		}

		if (swtImage != null && !swtImage.isDisposed()) {
			swtImage.dispose();
		}

		width = minWidth;
		height = minHeight;
	}

	public void dispose() {
		if (image != null) {
			image.flush();
		}
		image = null;

		if (swtImage != null && !swtImage.isDisposed()) {
			swtImage.dispose();
		}
		swtImage = null;

		if (graphics2D != null) {
			graphics2D.dispose();
		}
		graphics2D = null;

		imageData = null;
	}
	
	/**
	 * Scratch channel arrays shared by all instances; renderInvariantImage overwrites them for
	 * each pixel that differs.
	 */
	public static int[] rgbc0 = new int[3];
	public static int[] rgbc1 = new int[3];
	
	/**
	 * Splits the low 24 bits into red, green and blue at indices 0..2, e.g. 0xFF8040 gives [255,
	 * 128, 64]; any alpha byte is dropped.
	 */
	public static void rgb2rgbc(int c, int[] rgbc) {
		rgbc[2] = c & 0xFF;
		c = c >> 8;
		rgbc[1] = c & 0xFF;
		c = c >> 8;
		rgbc[0] = c & 0xFF;
	}
	
	/***
	 *  Renders a transparent image based on two renders of the same object.
	 * @param first - frame buffer for first rendered image
	 * @param second - frame buffer for second rendered image
	 * @return Swt Image for the resulting image
	 */
	public static Image renderInvariantImage(Graphics2DRenderer first, Graphics2DRenderer second) {
		// Writes into first's imageData and swtImage and returns that image, or null when either
		// renderer has no buffer. Loops cover first's canvas size, so second's buffer must be at
		// least that large.
		Graphics2DRenderer result = first;
		if(first.image != null && second.image != null) {
			first.image.flush();            
			second.image.flush();

			if (result.imageData.alphaData == null) {
				result.imageData.alphaData = new byte[result.imageData.width * result.imageData.height];
			}

			for (int y = 0; y < result.height; y++) {
				for (int x = 0; x < result.width; x++) {                        
					final int p0 = first.image.getRGB(x, y);
					final int p1 = second.image.getRGB(x, y);
					// Equal pixels are copied opaque; differing ones get an alpha from how much
					// brighter the second render is. Example: p0 = (100,100,100) and p1 =
					// (200,200,200) give proximity 300 and alpha ≈ 0.608, so each channel is
					// round(200 / 1.216) = 165 and the stored alpha is about 155.
					if (p0 != p1) {  
						rgb2rgbc(p0, rgbc0);
						rgb2rgbc(p1, rgbc1);
						float proximity = rgbc1[0] + rgbc1[1] + rgbc1[2] - (rgbc0[0] + rgbc0[1] + rgbc0[2]);                     
						float alpha = 1 - (proximity / 765.0f);

						rgbc0[0] = Math.round((rgbc0[0] + rgbc1[0] - 255 + 255 * alpha)/(2*alpha));
						if(rgbc0[0] > 255) rgbc0[0] = 255;
						rgbc0[1] = Math.round((rgbc0[1] + rgbc1[1] - 255 + 255 * alpha)/(2*alpha));
						if(rgbc0[1] > 255) rgbc0[1] = 255;
						rgbc0[2] = Math.round((rgbc0[2] + rgbc1[2] - 255 + 255 * alpha)/(2*alpha));
						if(rgbc0[2] > 255) rgbc0[2] = 255;
						
						// Packed as 0xRRGGBB for the direct palette, while alpha goes in
						// separately through setAlpha.
						int res = (rgbc0[0] << 16) + (rgbc0[1] << 8) + rgbc0[2] ;
						result.imageData.setPixel(x, y, res);    

						int a = (int)Math.floor(255 * alpha);
						result.imageData.setAlpha(x, y, a );
					} else {
						result.imageData.setPixel(x, y, 0XFF000000 | p0);    
						result.imageData.setAlpha(x, y, 255 );
					}
				}
			}

			// Replaces first's previous SWT image so paintRenderedImage shows the merged result.
			if (result.swtImage != null && !result.swtImage.isDisposed()) {
				result.swtImage.dispose();
			}
			result.swtImage = new Image(Display.getCurrent(), result.imageData);

			new GC(result.swtImage).dispose();

			return result.swtImage;
		}
		return null;
	}
}
