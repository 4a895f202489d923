/*
 * Tests OldBrowser3DRenderer, which renders models in an SWT browser page and serves model files
 * over HTTP, and the older HttpFileServer. One renderer, started once, draws house.obj for several
 * views, scales, colour mappings and species, and its file server is checked to serve only its
 * folder, only to this machine and without a CORS header. Another renderer is started while no
 * window is active. The main method runs in a child JVM started by the last test, which checks
 * that ticking the warning's "do not show again" box is stored in the preferences file and
 * respected on the next start.
 */
package com.miremex.graphics3d.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OldBrowser3DRendererTest {
	static final String MODEL = new File("target/test-classes/house.obj").getAbsolutePath();
	/**
	 * Shared by the tests and started once in start; its fileServer is also used by the server
	 * test.
	 */
	static OldBrowser3DRenderer renderer;

	@BeforeAll
	static void start() {
		renderer = new OldBrowser3DRenderer(Display.getDefault());
		renderer.init(Display.getDefault());
	}

	static ImageData image(byte[] png) {
		return new ImageData(new ByteArrayInputStream(png));
	}

	@Test
	void drawsTheModelForEachViewAndScale(@TempDir Path folder) throws IOException {
		assertTrue(renderer.loadImage(MODEL, "house", 1, 10, "", ""));
		assertEquals("0,0,0,2,1.5,1", renderer.getBounds("house"));
		// getImage gives PNG bytes; view 1 at scale 10 is 20 by 15 pixels.
		ImageData front = image(renderer.getImage("house"));
		assertEquals(20, front.width);
		assertEquals(15, front.height);

		// View 0 at scale 20 gives 20 by 40 pixels.
		assertTrue(renderer.loadImage(MODEL, "house", 0, 20, "", ""));
		ImageData top = image(renderer.getImage("house"));
		assertEquals(20, top.width);
		assertEquals(40, top.height);

		// Mapping the wall material to #ff0000 changes the pixel at (10,12), whose green becomes
		// 0.
		assertTrue(renderer.loadImage(MODEL, "house", 1, 10, "{\"wall\":\"#ff0000\"}", ""));
		ImageData red = image(renderer.getImage("house"));
		assertNotEquals(front.getPixel(10, 12), red.getPixel(10, 12));
		assertEquals(0, red.palette.getRGB(red.getPixel(10, 12)).green);

		assertTrue(renderer.loadImage(MODEL, "roof", 1, 10, "", "roof"));
		assertEquals("0,1,0,2,1.5,1", renderer.getBounds("roof"));
		// A species with no match still loads, but its bounds are the empty box, minimum Infinity
		// and maximum -Infinity.
		assertTrue(renderer.loadImage(MODEL, "none", 1, 10, "", "chimney"));
		assertEquals("Infinity,Infinity,Infinity,-Infinity,-Infinity,-Infinity", renderer.getBounds("none"));
		// A model file that does not exist makes loadImage return false.
		assertFalse(renderer.loadImage(MODEL + ".missing", "missing", 1, 10, "", ""));

		// A file name with an apostrophe must load and give the same bounds, so the quote in the
		// path may not break the request.
		Path quoted = Files.copy(Path.of(MODEL), folder.resolve("it's.obj"));
		assertTrue(renderer.loadImage(quoted.toString(), "quoted", 1, 10, "", ""));
		assertEquals("0,0,0,2,1.5,1", renderer.getBounds("quoted"));
	}

	@Test
	void startsWhenNoWindowIsActive() {
		// Every shell is hidden so no window is active while the renderer starts, then shown again
		// before it is used.
		Display display = Display.getDefault();
		Shell[] shells = display.getShells();
		for (Shell shell : shells) {
			shell.setVisible(false);
		}
		while (display.readAndDispatch()) {
		}
		OldBrowser3DRenderer inactive = new OldBrowser3DRenderer(display);
		inactive.start();
		for (Shell shell : shells) {
			shell.setVisible(true);
		}
		assertTrue(inactive.loadImage(MODEL, "house", 1, 10, "", ""));
		assertEquals("0,0,0,2,1.5,1", inactive.getBounds("house"));
		inactive.close();
	}

	/**
	 * Returns the body, or null when the request fails, including an error status, for which
	 * HttpURLConnection throws an IOException.
	 */
	static String fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes());
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The Access-Control-Allow-Origin header that a page from elsewhere gets. */
	static String allowedOrigin(String url) throws Exception {
		// Sends a cross-origin Origin header; a missing Access-Control-Allow-Origin answer means a
		// page from another site cannot read the file.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Origin", "http://example.com").build();
		return HttpClient.newHttpClient().send(request, BodyHandlers.discarding()).headers()
				.firstValue("Access-Control-Allow-Origin").orElse(null);
	}

	@Test
	void fileServersServeOnlyTheirFolderToThisMachine(@TempDir Path folder) throws Exception {
		Files.createDirectory(folder.resolve("models"));
		Files.writeString(folder.resolve("models/a.obj"), "v 0 0 0");
		Files.writeString(folder.resolve("secret.txt"), "secret");
		String model = folder.resolve("models/a.obj").toString();

		// setFile picks the file to serve; the encoded %2e%2e, that is "..", must not reach a file
		// outside its folder.
		renderer.fileServer.setFile(model);
		assertEquals("v 0 0 0", fetch(renderer.fileServer.getUrl()));
		assertNull(fetch(renderer.fileServer.getUrl("%2e%2e/secret.txt")));
		assertNull(allowedOrigin(renderer.fileServer.getUrl()));

		HttpFileServer oldServer = new HttpFileServer();
		oldServer.start();
		oldServer.setFile(model);
		assertEquals("v 0 0 0", fetch(oldServer.getUrl()));
		assertNull(fetch(oldServer.getUrl().replace("a.obj", "%2e%2e/secret.txt")));
		assertNull(allowedOrigin(oldServer.getUrl()));
		// First non-loopback IPv4 address of this machine; connecting to the old server's port
		// there must fail.
		InetAddress outside = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(address -> address instanceof Inet4Address && !address.isLoopbackAddress()).findFirst().orElseThrow();
		assertThrows(IOException.class, () -> new Socket(outside, new URL(oldServer.getUrl()).getPort()).close());
		oldServer.stop();
	}

	/**
	 * Started in a folder whose page never sets initialized: prints whether the warning opened,
	 * ticking its "do not show again" box when it does.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		// A one-element array so the anonymous Runnable can set the flag.
		boolean[] warned = new boolean[1];
		// Every 100 ms it looks for a shell titled MireMex, ticks its check boxes and closes it,
		// then schedules itself again.
		Runnable tick = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("MireMex".equals(shell.getText())) {
						warned[0] = true;
						tick(shell);
						shell.close();
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, tick);
		// The timer can only run while init dispatches events; the printed line is what the parent
		// test reads.
		new OldBrowser3DRenderer(display).init(display);
		System.out.println(warned[0] ? "warned" : "not warned");
		System.exit(0);
	}

	static void tick(Control control) {
		// Selects each check box in the tree and sends a Selection event, since setSelection alone
		// does not notify listeners.
		if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
			((Button) control).setSelection(true);
			control.notifyListeners(SWT.Selection, new Event());
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				tick(child);
			}
		}
	}

	static String startWithoutPage(Path folder) throws Exception {
		Path output = folder.resolve("output.txt");
		// Runs main in a new JVM with this class path, the given folder as working folder and a
		// preferences file of its own, with output and errors going to output.txt.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dmiremex.preferences=" + folder.resolve("prefs"), "-cp", System.getProperty("java.class.path"),
				OldBrowser3DRendererTest.class.getName()).directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(output.toFile()).start();
		// Kills the child if it runs past 60 seconds; whatever it printed is still returned.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return Files.readString(output);
	}

	@Test
	void warningOnceTickedIsNotShownAgain(@TempDir Path folder) throws Exception {
		// The working folder's static/index.html is a page without the renderer, so the first run
		// shows the warning.
		Files.createDirectory(folder.resolve("static"));
		Files.writeString(folder.resolve("static/index.html"), "<html><body>no renderer</body></html>");
		// The newline before warned keeps "not warned" from matching.
		assertTrue(startWithoutPage(folder).contains("\nwarned"));
		// The ticked box was saved to the preferences file, so the second run in the same folder
		// shows no warning.
		assertTrue(Files.readString(folder.resolve("prefs")).contains("MireMex.DoNotShow3DObjectWarning=true"));
		assertTrue(startWithoutPage(folder).contains("\nnot warned"));
	}
}
