/*
 * Renders models through a MireMexCefRenderClient created by start, which opens the
 * static/index.html page. Every other call forwards to that client, and only refresh catches and
 * logs exceptions. stop closes the client and clears it.
 */
package com.miremex.graphics3d.browser;

import com.miremex.util.ErrorHandlingUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * 3D model rendering via {@link MireMexCefRenderClient}
 */
public class CefBrowser3DRenderer implements IBrowser3DRenderer {

	/**
	 * Null until start, and null again after stop.
	 */
	private MireMexCefRenderClient client;

	@Override
	public void start() {
		String url = "";
		Bundle bundle = Platform.getBundle("com.miremex.graphics3d");
		// Inside the plugin runtime the page is resolved from the bundle to a file URL; otherwise
		// it is taken relative to the working directory.
		if (bundle != null) {
			URL indexURL = bundle.getEntry("static/index.html");
			try {
				indexURL = FileLocator.toFileURL(indexURL);
			}
			catch (IOException e) {
				ErrorHandlingUtils.log(e);
			}
			File indexFile = new File(indexURL.getFile());
			url = indexFile.getAbsolutePath();
		}
		else {
			url = new File("static/index.html").getAbsolutePath();
		}

		client = createClient("file:" + url);
	}

	public void start(String url) {
		client = createClient(url);
	}

	@Override
	public void refresh() {
		try {
			client.refresh();
		}
		catch (Exception e) {
			ErrorHandlingUtils.log(e);
		}
	}

	@Override
	public String getBounds(String key) {
		return client.getBounds(key);
	}

	@Override
	public boolean loadImage(String filePath, String key, int orientation, double scale, String colorMapping, String species) {
		// Backslashes become slashes, so C:\m\x.obj is passed as file:C:/m/x.obj.
		return client.loadImage(
				"file:" + filePath.replace("\\", "/"),
				key,
				orientation,
				scale,
				colorMapping,
				species
		);
	}

	@Override
	public byte[] getImage(String key) {
		return client.getImage(key);
	}

	public boolean trySaveObjFile(String absoluteFilePath) {
		return client.trySaveObjFile(absoluteFilePath);
	}

	public void renderScene() {
		client.renderScene();
	}

	public boolean isSceneReady() {
		return client.isSceneReady();
	}

	public void stop() {
		// A second stop finds the client null and does nothing.
		if(client != null) {
			client.stop();
			client = null;
		}
	}

	private MireMexCefRenderClient createClient(String initUrl) {
		return new MireMexCefRenderClient(initUrl);
	}
}
