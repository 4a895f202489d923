/*
 * Renders models in an SWT Browser widget showing the static/index.html page, while a local HTTP
 * server hands the model file and its directory to that page. start must run first: it starts the
 * server, creates the browser off-screen, waits for the page to finish loading and then reads the
 * page's initialized flag. When that flag is not set it shows a warning dialog, unless the user
 * turned the warning off. loadImage calls the page's load script and polls for its result, and
 * getBounds and getImage call page functions for the same key. Each browser call runs inside
 * display.syncExec and hands its result out through a one-element array.
 */
package com.miremex.graphics3d.browser;

import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.internal.util.gi;
import com.miremex.preferences.MireMexPreferences;
import com.miremex.ui.Messages;
import com.miremex.util.ErrorHandlingUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Encapsulates a headless browser for rendering 3D objects and retrieving properties
 */
public class OldBrowser3DRenderer implements IBrowser3DRenderer {
	private Display display;
	/**
	 * Created by initServer and cleared by close, and loadImage points it at the model before each
	 * load.
	 */
	HttpFileServer fileServer;
	private Browser browser;
	/**
	 * Set true only by verifyBrowser, and until then loadImage returns false at once.
	 */
	private boolean browserReady;
	private boolean pageLoaded;

	public OldBrowser3DRenderer(Display display) {
		this.display = display;
	}

	@Override
	public void refresh() {
		// A browser not yet created throws inside the block, and the exception is only logged.
		this.display.syncExec(() -> {
			try {
				browser.refresh();
			}
			catch (Exception e) {
				ErrorHandlingUtils.log(e);
			}
		});
	}

	/**
	 * Opens the browser in a visible 900x900 shell of its own, for debugging.
	 */
	public void init(Display display) {
		this.display = display;
		display.syncExec(() -> {
			Shell shell = new Shell(display);
			shell.setSize(900, 900);
			initBrowser(shell);
			browser.setLocation(0, 0);
			shell.open();
		});
	}

	@Override
	public void start() {
		// initBrowser dereferences the shell: with no active shell on this display, the browser
		// gets a hidden shell of its own.
		this.display.syncExec(() -> {
			Shell activeShell = this.display.getActiveShell();
			initBrowser(activeShell != null ? activeShell : new Shell(this.display));
		});
	}

	/**
	 * On failure the exception is logged and fileServer stays assigned to the unstarted server.
	 */
	public void initServer() {
		fileServer = new HttpFileServer();
		try {
			fileServer.start();
		}
		catch (Exception e) {
			browserReady = false;
			ErrorHandlingUtils.log(e);
		}
	}

	public void initBrowser(Shell shell) {

		// The server is started before the browser exists, and it stays running if the Browser
		// constructor fails.
		initServer();
		display = shell.getDisplay(); // GUI-thread where resources are created
		try {
			browser = new Browser(shell, SWT.NONE);
		}
		catch (SWTError error) {
			browserReady = false;
			ErrorHandlingUtils.log(error);
			return;
		}
		browser.setSize(800, 600);

		// keep the browser off-screen
		browser.setLocation(0, -700);

		browser.setJavascriptEnabled(true);
		String url = "";
		Bundle bundle = Platform.getBundle("com.miremex.graphics3d");
		if (bundle != null) {
			URL indexURL = bundle.getEntry("static/index.html");
			try {
				indexURL = FileLocator.toFileURL(indexURL);
			}
			catch (IOException e) {
				ErrorHandlingUtils.log(e);
			}
			// If toFileURL failed, the file part of the unresolved bundle URL is used.
			File indexFile = new File(indexURL.getFile());
			url = indexFile.getAbsolutePath();
		}
		else {
			url = new File("static/index.html").getAbsolutePath();
		}
		// A plain absolute path is given here, with no file: prefix.
		browser.setUrl(url);

		browser.addProgressListener(new ProgressListener() {
			@Override
			public void changed(ProgressEvent event) {
			}

			@Override
			public void completed(ProgressEvent event) {
				pageLoaded = true;
			}
		});

		// Pumps the display's event loop on the calling thread until the listener above reports
		// completion. start runs this inside syncExec, so it is on the display's thread, as
		// readAndDispatch requires.
		while (!pageLoaded) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		verifyBrowser();
	}


	private void verifyBrowser() {
		// Called from the display thread, so this syncExec runs the block at once.
		display.syncExec(() -> {
			try {
				String userAgent = (String) browser.evaluate("return navigator.userAgent", true);
				ErrorHandlingUtils.log("SWT User-Agent: " + userAgent);

				// A null result fails the unboxing, which lands in the catch and sets browserReady
				// to false.
				browserReady = (Boolean) browser.evaluate("return initialized", true); // will be null if failed
			}
			catch (Exception e) {
				browserReady = false;
				ErrorHandlingUtils.log(e);
			}
		});


		if (!browserReady) {
			String browserName;
			String browserWithVersion = "";
			// The names fill the warning text, and an unmatched case leaves both empty.
			switch (gi.n()) {
				case WINDOWS:
					browserName = "Internet Explorer";
					browserWithVersion = browserName + " 11";
					break;
				case MACOSX:
					browserName = "Safari";
					browserWithVersion = browserName + " 9";
					break;
				case LINUX:
					browserName = "libwebkitgtk and Firefox";
					browserWithVersion = "libwebkitgtk-1.0-0 and Firefox 24";
					break;
				default:
					browserName = "";
					break;
			}
			String message = String.format(Messages.objectRendererWarning, browserName, browserWithVersion);
			String toggleMessage = Messages.doNotShowAgainToggle;
			String preferenceName = "MireMex.DoNotShow3DObjectWarning";
			// Defaults to showing, so the warning still appears when the preference store can't be
			// read. With store null, the toggle is not saved.
			boolean showMessageBox = true;
			IPreferenceStore store = null;
			try {
				store = MireMexPreferences.getPreferenceStore();
				showMessageBox = !store.getBoolean(preferenceName);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (showMessageBox) {
				MessageDialogWithToggle dialog = MessageDialogWithToggle.openWarning(
						browser.getShell(), "MireMex", message,
						toggleMessage, false, null, "");
				if (dialog.getToggleState() && store != null) {
					store.setValue(preferenceName, true);
				}
			}
		}
	}

	@Override
	public boolean loadImage(String filePath, String key,
							 int orientation, double scale, String colorMapping, String species) {
		if (!browserReady) {
			return false;
		}

		boolean[] result = new boolean[1];
		// A path that is not an existing file returns false without touching the browser.
		if (new File(filePath).isFile()) {

			display.syncExec(() -> {
				try {
					// The server now answers for the file's whole directory, so files the model
					// names by a relative path in that directory are served too.
					fileServer.setFile(filePath);
					String url = fileServer.getUrl();
					String scaleString = SharedUtils.svgNumberFormatPrecise(scale);

					// load obj file
					// The URL is escaped for the script's quotes, e.g. for a file "it's.obj".
					String js = String.format("return load('%s', '%s', %s, %s, '%s')",
							url.replace("\\", "\\\\").replace("'", "\\'"), key, orientation, scaleString, species);
					browser.evaluate(js, true);

					String loaded = "";
					String textureLoaded = "";
					// Polls up to 5000 times, pumping one event or sleeping between checks, and
					// stops once both flags are non-empty. Only loaded equal to "loaded" counts,
					// whatever textureLoaded says.
					for (int i = 0; i < 5000; i++) {
						loaded = (String) browser.evaluate("return loaded", true);
						textureLoaded = (String) browser.evaluate("return textureLoaded", true);
						if (!"".equals(loaded) && !"".equals(textureLoaded))
							break;
						if (!display.readAndDispatch())
							display.sleep();
					}
					result[0] = "loaded".equals(loaded);

					// Color mapping is skipped for an empty or "{}" value, and a failure there is
					// logged without changing the result.
					if (result[0] && !"".equals(colorMapping) && !"{}".equals(colorMapping)) {
						String coloringJs = "applyColorMapping('" + colorMapping + "')";

						try {
							browser.execute(coloringJs);
						} catch (Exception e) {
							ErrorHandlingUtils.log(e);
						}
					}

				}
				catch (Exception e) {
					ErrorHandlingUtils.log(e);
				}
			});

			if (!result[0]) {
				System.err.printf("BrowserTarget.loadFile(): %s\n", filePath);
			}
		}
		return result[0];
	}

	@Override
	public String getBounds(String key) {
		// Stays null when the script throws.
		String[] result = new String[1];
		display.syncExec(() -> {
			try {
				String js = String.format("return getBounds('%s')", key);
				result[0] = (String) browser.evaluate(js, true);
			}
			catch (Exception e) {
				ErrorHandlingUtils.log(e);
			}
		});
		return result[0];
	}

	@Override
	public byte[] getImage(String key) {
		byte[][] result = new byte[1][];
		display.syncExec(() -> {
			// get canvas as base64 data URL
			try {
				String canvasData = (String) browser.evaluate("return resizeCanvas()", true);
				// Only the part after the last comma is decoded, e.g.
				// "data:image/png;base64,<data>" gives "<data>".
				String[] dataSplitted = canvasData.split(",");
				String base64Data = dataSplitted[dataSplitted.length-1];

				result[0] = Base64.getDecoder().decode(base64Data);
			}
			catch (Exception e) {
				ErrorHandlingUtils.log(e);
			}
		});
		return result[0];
	}

	/**
	 * Used by FailoverBrowserRenderer to release this renderer when its load fails.
	 */
	public void close() {
		if (fileServer != null) {
			fileServer.close();
			fileServer = null;
		}
		if (browser != null) {
			browser.close();
		}
	}

	/**
	 * Serves a whole directory with files. Used to serve 3D objects to the browser
	 */
	public class HttpFileServer {

		/**
		 * Set by setFile and read by every request, so the server serves one model directory at a
		 * time.
		 */
		private String rootDir = "";
		private String fileName = "";
		private HttpServer server;
		/**
		 * Replaced by a free port in start.
		 */
		private int port = 8019;

		public void stop() {
			server.stop(0);
		}

		public void start() throws IOException {
			port = SharedUtils.findFreePort();
			// Listens only on the loopback address, and a backlog of 0 lets the system choose its
			// default.
			server = HttpServer.create(
					new InetSocketAddress(
							InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", new FileHandler());
			server.setExecutor(null); // creates a default executor
			server.start();
		}

		public void setFile(String name) {
			// For "/m/a/x.obj", rootDir becomes "/m/a" and fileName becomes "x.obj".
			File file = new File(name).getAbsoluteFile();
			this.rootDir = file.getParent();
			this.fileName = file.getName();
		}

		class FileHandler implements HttpHandler {

			@Override
			public void handle(HttpExchange exch) throws IOException {
				// No Access-Control-Allow-Origin: the page, opened from a file: URL, reads these
				// files without it, and pages from elsewhere may not.
				Headers responseHeaders = exch.getResponseHeaders();
				responseHeaders.add("Cache-Control", "no-cache, no-store, must-revalidate");

				// Decoded so that a request for "/my%20model.obj" maps to the file name with a
				// space.
				String requestUri = URLDecoder.decode(exch.getRequestURI().toString(), "UTF-8");
				File file = new File(rootDir + requestUri);

				Path rootDirPath = Path.of(rootDir).normalize();
				Path filePath = file.toPath().normalize();
				// With root "/m/a", a request for "/../b.obj" normalizes to "/m/b.obj", whose
				// relative path "../b.obj" is refused.
				String relative = rootDirPath.relativize(filePath).toString().replace('\\', '/');
				if (relative.contains("../") || !file.isFile()) {
					// reject requests outside the root directory, and missing files
					exch.sendResponseHeaders(404, -1);
					OutputStream os = exch.getResponseBody();
					byte[] buf = new byte[0];
					os.write(buf, 0, 0);
					os.close();
					return;
				}

				// The whole file is read into memory, and its length is sent as the
				// Content-Length.
				byte[] fileArr = new byte[(int) file.length()];
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);
				bis.read(fileArr, 0, fileArr.length);
				bis.close();
				exch.sendResponseHeaders(200, file.length());
				OutputStream os = exch.getResponseBody();
				os.write(fileArr, 0, fileArr.length);
				os.close();
			}
		}

		public String getUrl() {
			return getUrl(fileName);
		}

		public String getUrl(String relativePath) {
			// The host is written as localhost, while the server is bound to the loopback address.
			return String.format("http://localhost:%s/%s", port, relativePath);
		}

		public void close() {
			if (server != null) {
				server.stop(0);
			}
		}
	}

}
