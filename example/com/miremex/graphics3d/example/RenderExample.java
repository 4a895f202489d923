/*
 * Reads the command-line arguments and renders a model view through the registry's cached
 * renderer, but only when it loaded. It also composites two Java2D drawings of the same scene, one
 * on black and one on white, into a single image with per-pixel alpha, and saves both results as
 * PNG files. It then paints that composite in a window and runs the SWT event loop until the
 * window is closed. The Display is created first because the composite is built with
 * Display.getCurrent(), which is null on a thread without one.
 */
package com.miremex.graphics3d.example;

import com.miremex.graphics3d.Graphics2DRenderer;
import com.miremex.graphics3d.Renderer;
import com.miremex.graphics3d.RendererRegistry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;

import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Stands in for the program that loads the plug-in: renders one view of a model through
 * RendererRegistry, and a Java2D picture through Graphics2DRenderer, into PNG files.
 * Arguments: model orientation scale mapping output-prefix [species]; mapping "{}" maps nothing.
 */
public class RenderExample {

	public static void main(String[] args) {
		// Fewer than five arguments throw on indexing; for example "m.obj 1 2.0 {} out" writes
		// out-view.png and out-invariant.png.
		String model = args[0], mapping = args[3], output = args[4];
		String species = args.length > 5 ? args[5] : "";
		int orientation = Integer.parseInt(args[1]);
		double scale = Double.parseDouble(args[2]);
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("RenderExample");
		shell.setSize(400, 300);

		Renderer renderer = RendererRegistry.getRendererForFile(model, species);
		System.out.println("isValid: " + renderer.isValid());
		// A failed load is still cached, with null bounds, so bounds and images are asked for only
		// from a valid renderer.
		if (renderer.isValid()) {
			System.out.println("getScaledBounds: " + renderer.getScaledBounds(orientation, scale));
			System.out.println("getSizes: " + Arrays.toString(renderer.getSizes(orientation, scale)));
			Image image = renderer.getImage(orientation, scale, mapping, species);
			save(image.getImageData(), output + "-view.png");
		}

		Graphics2DRenderer onBlack = new Graphics2DRenderer();
		Graphics2DRenderer onWhite = new Graphics2DRenderer();
		// Both buffers are 200 by 100 because renderInvariantImage reads the second at the first's
		// size; the opaque blue rectangle matches in both and stays opaque, while pixels where the
		// background shows through differ and get lower alpha.
		draw(onBlack, Color.BLACK);
		draw(onWhite, Color.WHITE);
		Image invariant = Graphics2DRenderer.renderInvariantImage(onBlack, onWhite);
		save(invariant.getImageData(), output + "-invariant.png");

		shell.addPaintListener(event -> {
			SWTGraphics graphics = new SWTGraphics(event.gc);
			// renderInvariantImage replaced onBlack's SWT image, so the window shows the composite
			// rather than the black drawing.
			onBlack.paintRenderedImage(graphics);
			graphics.dispose();
		});
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		// System.exit ends the JVM whatever other threads are still running.
		System.exit(0);
	}

	private static void draw(Graphics2DRenderer renderer, Color background) {
		// prepareRendering must come first: it clears the buffer, sets the clip and creates the
		// graphics that getGraphics2D returns.
		renderer.prepareRendering(200, 100);
		Graphics2D graphics = renderer.getGraphics2D();
		graphics.setColor(background);
		graphics.fillRect(0, 0, 200, 100);
		graphics.setColor(new Color(255, 0, 0, 128));
		graphics.fillOval(10, 10, 80, 80);
		graphics.setColor(Color.BLUE);
		graphics.fillRect(110, 20, 80, 60);
	}

	private static void save(ImageData data, String path) {
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { data };
		loader.save(path, SWT.IMAGE_PNG);
		System.out.println("written: " + path);
	}
}
