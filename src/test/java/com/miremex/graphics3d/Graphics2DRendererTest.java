/*
 * Tests Utilities.rgb2grayscale and Graphics2DRenderer, which hands out an AWT Graphics2D of a
 * prepared size and turns what was drawn into SWT colour or grayscale images, PNG bytes and a
 * painted copy on a Draw2D surface. The draw helper paints one 4 by 2 picture that every rendering
 * test uses, so pixel positions in the asserts refer to its columns. The default SWT Display is
 * created before any test because SWT images need one.
 */
package com.miremex.graphics3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Graphics2DRendererTest {

	@BeforeAll
	static void display() {
		Display.getDefault();
	}

	@Test
	void grayscaleWeighsRedGreenAndBlueAsLuma() {
		// Each full channel maps to its own gray level, 0x4C for red, 0x96 for green and 0x1C for
		// blue, and the alpha byte, here 0x7F, is kept unchanged.
		assertEquals(0x7F4C4C4C, Utilities.rgb2grayscale(0x7FFF0000));
		assertEquals(0xFF969696, Utilities.rgb2grayscale(0xFF00FF00));
		assertEquals(0xFF1C1C1C, Utilities.rgb2grayscale(0xFF0000FF));
	}

	private static Graphics2DRenderer draw(Color background) {
		Graphics2DRenderer renderer = new Graphics2DRenderer();
		// Columns 0 and 1 get red at alpha 128 and column 2 opaque blue; column 3 holds only the
		// background, or nothing when background is null.
		renderer.prepareRendering(4, 2);
		Graphics2D graphics = renderer.getGraphics2D();
		if (background != null) {
			graphics.setColor(background);
			graphics.fillRect(0, 0, 4, 2);
		}
		graphics.setColor(new Color(255, 0, 0, 128));
		graphics.fillRect(0, 0, 2, 2);
		graphics.setColor(Color.BLUE);
		graphics.fillRect(2, 0, 1, 2);
		return renderer;
	}

	@Test
	void copiesColourOrGrayscaleWithAlphaIntoTheImage() throws Exception {
		// Without a background, column 3 stays fully transparent and red keeps its alpha of 128 in
		// the SWT image.
		Graphics2DRenderer renderer = draw(null);
		ImageData colour = renderer.renderImage(false).getImageData();
		assertEquals(0xFF0000, colour.getPixel(0, 0) & 0xFFFFFF);
		assertEquals(128, colour.getAlpha(0, 0));
		assertEquals(0x0000FF, colour.getPixel(2, 1) & 0xFFFFFF);
		assertEquals(255, colour.getAlpha(2, 1));
		assertEquals(0, colour.getAlpha(3, 0));

		// The grayscale image keeps each pixel's alpha and turns red into 0x4C and blue into 0x1C,
		// the same levels as rgb2grayscale.
		ImageData gray = renderer.renderImage(true).getImageData();
		assertEquals(0x4C4C4C, gray.getPixel(0, 0) & 0xFFFFFF);
		assertEquals(128, gray.getAlpha(0, 0));
		assertEquals(0x1C1C1C, gray.getPixel(2, 1) & 0xFFFFFF);

		BufferedImage png = ImageIO.read(new ByteArrayInputStream(renderer.getPngImage()));
		assertEquals(4, png.getWidth());
		// 0x80FF0000 is red with alpha 128, as ImageIO reads the PNG back in ARGB.
		assertEquals(0x80FF0000, png.getRGB(0, 0));
	}

	@Test
	void paintsTheImageAtTheGivenPosition() {
		// A white background makes column 3 white instead of transparent, so it can be told apart
		// on the canvas.
		Graphics2DRenderer renderer = draw(Color.WHITE);
		renderer.renderImage(false);
		Image canvas = new Image(Display.getDefault(), 10, 10);
		GC gc = new GC(canvas);
		SWTGraphics graphics = new SWTGraphics(gc);
		// Drawn at (5,6) with size 4 by 2: canvas pixel (7,7) is source (2,1), blue, and canvas
		// pixel (8,6) is source (3,0), the white background.
		renderer.paintRenderedImage(graphics, 5, 6, 4, 2);
		graphics.dispose();
		gc.dispose();
		ImageData painted = canvas.getImageData();
		assertEquals(new RGB(0, 0, 255), painted.palette.getRGB(painted.getPixel(7, 7)));
		assertEquals(new RGB(255, 255, 255), painted.palette.getRGB(painted.getPixel(8, 6)));
		canvas.dispose();
	}

	@Test
	void invariantImageRecoversAlphaAndColourFromTwoBackgrounds() {
		// The same picture drawn once over black and once over white must give back the drawn
		// alpha and colour, within one step of rounding, whatever the background was.
		ImageData image = Graphics2DRenderer.renderInvariantImage(draw(Color.BLACK), draw(Color.WHITE)).getImageData();
		// half transparent red: alpha about 128, the colour red again
		assertTrue(Math.abs(image.getAlpha(0, 0) - 128) <= 1, "alpha " + image.getAlpha(0, 0));
		int[] red = { image.getPixel(0, 0) >> 16 & 0xFF, image.getPixel(0, 0) >> 8 & 0xFF, image.getPixel(0, 0) & 0xFF };
		assertTrue(red[0] >= 250 && red[1] <= 3 && red[2] <= 3, red[0] + "," + red[1] + "," + red[2]);
		// opaque blue stays opaque, the uncovered background becomes transparent
		assertEquals(255, image.getAlpha(2, 0));
		assertEquals(0x0000FF, image.getPixel(2, 0) & 0xFFFFFF);
		// Column 3 showed only background in both renders, so it must come out fully transparent.
		assertEquals(0, image.getAlpha(3, 1));
		assertArrayEquals(new int[] { 4, 2 }, new int[] { image.width, image.height });
	}
}
