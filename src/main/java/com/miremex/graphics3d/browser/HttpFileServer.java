/*
 * Serves files from one directory over HTTP on the loopback address so a local browser can load
 * them. setFile sets the directory and file name, start binds a free port and installs the
 * handler, getUrl combines port and name, and stop ends the server.
 */
package com.miremex.graphics3d.browser;

import com.miremex.engine.internal.presentation.SharedUtils;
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
import java.net.URLDecoder;

public class HttpFileServer {

	private String rootDir = "";
	private String fileName = "";
	
	private HttpServer server;
	/**
	 * Replaced by a free port in start, and getUrl reads it, so call start before getUrl.
	 */
	private int port = 8019;

	public void stop() {
	    server.stop(0);
	}

	public void start() {
		try {
			port = SharedUtils.findFreePort();
		    // Listens only on the loopback address, for the browser on this machine.
		    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		    server.createContext("/", new FileHandler());
		    server.setExecutor(null);
		    server.start();
		} catch (Throwable exception) {
			throw rethrowUnchecked(exception);
		}
	}

	/**
	 * Taking the absolute path first gives a bare file name a parent directory, which becomes the
	 * served root.
	 */
	public void setFile(String filePath) {
	    File file = new File(filePath).getAbsoluteFile();
	    rootDir = file.getParent();
	    fileName = file.getName();
	}

	public String getUrl()  {
		return String.format("http://localhost:%s/%s", port, fileName);
	}

	class FileHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {		
		    Headers headers = exchange.getResponseHeaders();
		    // No Access-Control-Allow-Origin: the page, opened from a file: URL, reads these files
		    // without it, and pages from elsewhere may not.
		    headers.add("Cache-Control", "no-cache, no-store, must-revalidate");

		    String requestPath = exchange.getRequestURI().toString();
		    requestPath = URLDecoder.decode(requestPath, "UTF-8");
		    File base = new File(rootDir).getCanonicalFile();
		    File data = new File(rootDir + requestPath).getCanonicalFile();
		    // Canonical paths resolve .. and links, so a request like /../x.txt lands outside base
		    // and gets 404, as do directories.
		    if (!data.toPath().startsWith(base.toPath()) || !data.isFile()) {
		        exchange.sendResponseHeaders(404, -1);
		        exchange.close();
		        return;
		    }
		    // The whole file is read into memory, its length cast to int, before any headers are
		    // sent.
		    byte[] bytearray = new byte[(int) data.length()];
		    FileInputStream fis = new FileInputStream(data);
		    BufferedInputStream bis = new BufferedInputStream(fis);
		    bis.read(bytearray, 0, bytearray.length);	    
		    bis.close();

		    // send response headers
		    exchange.sendResponseHeaders(200, data.length());
		    OutputStream os = exchange.getResponseBody();
		    os.write(bytearray,0,bytearray.length);
		    os.close();
		}
	}
	
	// rethrows any throwable without wrapping it or declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
		// The unchecked cast lets a checked exception escape, and the RuntimeException return type
		// only lets callers write throw.
		throw (T) exception;
	}	

}
