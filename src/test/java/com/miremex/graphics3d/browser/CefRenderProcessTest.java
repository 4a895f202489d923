/*
 * Tests the separate render process started by MireMexCefRenderProcessBuilder.exec and the clients
 * that talk to it. The process prints its listening port and a server id on standard output,
 * refuses a socket client that gives another id, and exits once its standard input is closed. Its
 * heap limit comes from the shared preference store, so every test resets that value afterwards.
 * Further tests start the process from a folder with spaces, restart it through
 * MireMexCefRenderClient after stop, save a scene as OBJ, and fall back to the old browser
 * renderer when the process cannot start.
 */
package com.miremex.graphics3d.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.cef.CefRenderException;
import com.miremex.cef.SocketCefRenderClient;
import com.miremex.preferences.MireMexPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CefRenderProcessTest {
	static final String MODEL = new File("target/test-classes/house.obj").getAbsolutePath();
	/**
	 * file: URL of static/index.html in the working folder, the page the render process loads.
	 */
	static final String PAGE = "file:" + new File("static/index.html").getAbsolutePath();
	/**
	 * Preference key for the render process heap in gigabytes; 1.5 gives -Xmx1536M.
	 */
	static final String HEAP = "MireMex.3DServerMaximumThreadMemory";

	@AfterEach
	void resetHeap() {
		// The preference store saves every change to its file, so a heap set by one test would
		// otherwise reach later tests and later runs.
		MireMexPreferences.getPreferenceStore().setValue(HEAP, "");
	}

	@Test
	void processTakesHeapAndSettingsAnswersOnlyItsIdAndEndsWithItsInput() throws Exception {
		MireMexPreferences.getPreferenceStore().setValue(HEAP, "1.5");
		Process process = MireMexCefRenderProcessBuilder.exec(PAGE);
		List<String> arguments = List.of(process.info().arguments().orElseThrow());
		// 1.5 gigabytes times 1024 gives 1536 megabytes, which must be the first JVM argument.
		assertEquals("-Xmx1536M", arguments.get(0));
		String settings = arguments.get(arguments.size() - 1);
		assertTrue(settings.contains("MireMex.3dServerDefaultUrl=" + PAGE), settings);
		// The last argument holds three settings separated by |, one of them the page URL.
		assertEquals(3, settings.split("\\|").length, settings);

		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// The first two output lines are LISTEN PORT:<port> and SERVER ID:<id>, read in that
		// order.
		int port = Integer.parseInt(output.readLine().substring("LISTEN PORT:".length()));
		String serverId = output.readLine().substring("SERVER ID:".length());
		// A client giving the wrong id gets a CefRenderException.
		assertThrows(CefRenderException.class, () -> new SocketCefRenderClient(port, "wrong").isSceneReady());
		SocketCefRenderClient client = new SocketCefRenderClient(port, serverId);
		assertTrue(client.loadImage("file:" + MODEL, "house", 1, 10, "", ""));
		assertEquals("0,0,0,2,1.5,1", client.getBounds("house"));

		// Closing the process input makes it exit within ten seconds; after that the client's
		// calls fail with CefRenderException.
		process.getOutputStream().close();
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		assertThrows(CefRenderException.class, () -> client.getBounds("house"));
	}

	@Test
	void processStartsFromAFolderWithSpaces(@TempDir Path folder) throws Exception {
		// Copies the compiled classes and the SWT jar into a folder whose name contains a space,
		// so the paths the builder finds for the child process contain that space.
		Path classes = Path.of("target/classes").toAbsolutePath();
		Path swt = Path.of(Display.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path install = Files.createDirectories(folder.resolve("install folder"));
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, install.resolve("classes").resolve(classes.relativize(file).toString()));
			}
		}
		List<URL> urls = new ArrayList<>(List.of(install.resolve("classes").toUri().toURL(),
				Files.copy(swt, install.resolve("swt.jar")).toUri().toURL()));
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Every other class path entry is kept; the original classes folder and SWT jar are
			// left out so only the copies can be found.
			if (!Path.of(entry).toAbsolutePath().equals(classes) && !Path.of(entry).equals(swt)) {
				urls.add(Path.of(entry).toUri().toURL());
			}
		}
		// With the platform loader as parent, classes come only from the listed URLs, so the
		// builder is loaded from the copies.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Process process = (Process) loader.loadClass(MireMexCefRenderProcessBuilder.class.getName())
					.getMethod("exec", String.class).invoke(null, PAGE);
			String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			process.getOutputStream().close();
			// A port line from the child shows it started from the spaced path.
			assertTrue(line != null && line.startsWith("LISTEN PORT:"), line);
		}
	}

	@Test
	void clientStartsANewProcessAfterStop() {
		MireMexCefRenderClient client = new MireMexCefRenderClient(PAGE);
		assertTrue(client.loadImage("file:" + MODEL, "house", 1, 10, "", ""));
		assertEquals("0,0,0,2,1.5,1", client.getBounds("house"));
		// After stop, getBounds gives null rather than throwing, and the next loadImage starts a
		// new process.
		client.stop();
		assertNull(client.getBounds("house"));
		assertTrue(client.loadImage("file:" + MODEL, "house", 1, 10, "", ""));
		assertEquals("0,0,0,2,1.5,1", client.getBounds("house"));
		client.stop();
	}

	@Test
	void savesRendersAndReportsTheSceneThroughTheProcess(@TempDir Path folder) throws Exception {
		CefBrowser3DRenderer renderer = new CefBrowser3DRenderer();
		renderer.start();
		// Species roof under key roof; only that part is later saved to the OBJ file.
		assertTrue(renderer.loadImage(MODEL, "roof", 1, 10, "", "roof"));
		assertTrue(renderer.isSceneReady());
		renderer.renderScene();
		Path saved = folder.resolve("roof.obj");
		assertTrue(renderer.trySaveObjFile(saved.toString()));
		String obj = Files.readString(saved);
		// The saved roof has four faces and uses the material named tiles.
		assertEquals(4, obj.lines().filter(line -> line.startsWith("f ")).count(), obj);
		assertTrue(obj.contains("usemtl tiles"), obj);
		renderer.stop();
	}

	@Test
	void failsOverToTheOldRendererForGood() {
		// a heap size that the JVM refuses (a million gigabytes) keeps the render process from starting
		MireMexPreferences.getPreferenceStore().setValue(HEAP, "1000000");
		Display display = Display.getDefault();
		// An open, active shell is created and pending events are run before the fallback renderer
		// starts.
		Shell shell = new Shell(display);
		shell.open();
		shell.forceActive();
		while (display.readAndDispatch()) {
		}
		// With the process unable to start, FailoverBrowserRenderer answers through the old
		// browser renderer with the same bounds.
		FailoverBrowserRenderer renderer = new FailoverBrowserRenderer(display);
		renderer.start();
		assertTrue(renderer.loadImage(MODEL, "house", 1, 10, "", ""));
		assertEquals("0,0,0,2,1.5,1", renderer.getBounds("house"));
		assertNotNull(renderer.getImage("house"));
		// The second load must take under five seconds, which checks that the failed process is
		// not tried again.
		long start = System.nanoTime();
		assertTrue(renderer.loadImage(MODEL, "roof", 1, 10, "", "roof"));
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
		assertEquals("0,1,0,2,1.5,1", renderer.getBounds("roof"));
		shell.dispose();
	}
}
