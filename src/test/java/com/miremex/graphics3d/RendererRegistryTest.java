/*
 * Tests RendererRegistry, which hands out a Renderer for a model path and species and keeps it
 * until it is dropped, together with the sizes and images such renderers give for the house.obj
 * test model. The tests cover reuse and dropping of renderers, picking objects by species, invalid
 * results for empty, huge or missing models, and reading the same model from inside a jar URL.
 */
package com.miremex.graphics3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RendererRegistryTest {
	/**
	 * Absolute path of the test model under target/test-classes, used as the registry key.
	 */
	static final String MODEL = new File("target/test-classes/house.obj").getAbsolutePath();

	@BeforeAll
	static void display() {
		Display.getDefault();
	}

	@Test
	void rendersAModelThroughTheRenderProcess() {
		Renderer renderer = RendererRegistry.getRendererForFile(MODEL, "");
		assertTrue(renderer.isValid());
		// View 1 at scale 10 gives 20 by 15 pixels with the top at -15, so the box sits above y 0;
		// view 0 gives 10 by 20.
		assertEquals(new Rectangle(0, -15, 20, 15), renderer.getScaledBounds(1, 10));
		assertEquals(new Rectangle(0, -20, 10, 20), renderer.getScaledBounds(0, 10));
		// getSizes gives three extents, 20, 15 and 10, for view 1 at scale 10.
		assertArrayEquals(new double[] { 20, 15, 10 }, renderer.getSizes(1, 10));
		Image image = renderer.getImage(0, 10, "{}", "");
		assertEquals(new Rectangle(0, 0, 10, 20), image.getBounds());
		// A repeated call with the same arguments returns the same Image object, and the registry
		// returns the same renderer for the same path.
		assertSame(image, renderer.getImage(0, 10, "{}", ""));
		assertSame(renderer, RendererRegistry.getRendererForFile(MODEL, ""));

		assertTrue(RendererRegistry.hasRenderer(MODEL));
		// dropAll forgets every kept renderer, so the next lookup builds a new one.
		RendererRegistry.dropAll();
		assertFalse(RendererRegistry.hasRenderer(MODEL));
		Renderer again = RendererRegistry.getRendererForFile(MODEL, "");
		assertNotSame(renderer, again);
		// Image bounds start at 0,0 even though getScaledBounds puts the top at -15.
		assertEquals(new Rectangle(0, 0, 20, 15), again.getImage(1, 10, "", "").getBounds());
		RendererRegistry.dropRendererForFile(MODEL);
		assertFalse(RendererRegistry.hasRenderer(MODEL));
	}

	@Test
	void speciesSelectsObjectsAndEmptyOrHugeBoxesAreInvalid(@TempDir Path folder) throws Exception {
		Renderer roof = RendererRegistry.getRendererForFile(MODEL, "roof");
		assertTrue(roof.isValid());
		// Species roof keeps only the roof: the same width and top, but a height of 5 instead of
		// 15.
		assertEquals(new Rectangle(0, -15, 20, 5), roof.getScaledBounds(1, 10));
		// A species that matches no object leaves an empty box, which makes the renderer invalid.
		assertFalse(RendererRegistry.getRendererForFile(MODEL, "chimney").isValid());

		Path huge = folder.resolve("huge.obj");
		// A triangle one billion units wide is too large and makes the renderer invalid, as does a
		// file that does not exist.
		Files.writeString(huge, "v 0 0 0\nv 1e9 0 0\nv 0 1 0\nf 1 2 3\n");
		assertFalse(RendererRegistry.getRendererForFile(huge.toString(), "").isValid());
		assertFalse(RendererRegistry.getRendererForFile(folder.resolve("missing.obj").toString(), "").isValid());
	}

	@Test
	void rendersAModelInsideAJarLikeTheSameFile(@TempDir Path folder) throws Exception {
		File jar = folder.resolve("models.jar").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			zip.putNextEntry(new ZipEntry("models/house.obj"));
			zip.write(Files.readAllBytes(Path.of(MODEL)));
		}
		// A jar:file: URL naming the entry inside the zip must give the same bounds as the plain
		// file.
		Renderer renderer = RendererRegistry.getRendererForFile("jar:file:" + jar.getPath() + "!/models/house.obj", "");
		assertTrue(renderer.isValid());
		assertEquals(new Rectangle(0, -15, 20, 15), renderer.getScaledBounds(1, 10));
	}
}
