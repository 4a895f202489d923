/*
 * Every interface method goes through call, or through text when the result is UTF-8 text. Boolean
 * results arrive as "true" or "false" and are read with Boolean.parseBoolean, so an empty result
 * reads as false. Nothing is kept between calls except the port and server id.
 */
package com.miremex.cef;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends each call over its own loopback connection to the render process: the server id, the
 * call's name and its arguments as text; the answer is a success flag and the result's bytes
 * (length -1 for none), or the error message.
 */
public class SocketCefRenderClient implements CefRenderClient {
	private final int port;
	private final String serverId;

	public SocketCefRenderClient(int port, String serverId) {
		this.port = port;
		this.serverId = serverId;
	}

	/**
	 * Arguments go out as String.valueOf, so 2.0 is sent as "2.0" and null as "null"; writeUTF
	 * rejects any string longer than 65535 encoded bytes.
	 */
	private byte[] call(String name, Object... args) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				DataInputStream in = new DataInputStream(socket.getInputStream())) {
			out.writeUTF(serverId);
			out.writeUTF(name);
			out.writeInt(args.length);
			for (Object arg : args) {
				out.writeUTF(String.valueOf(arg));
			}
			out.flush();
			// The reads follow the server's write order: the flag, then the length, then the
			// bytes.
			boolean success = in.readBoolean();
			int length = in.readInt();
			byte[] result = length < 0 ? null : in.readNBytes(length);
			if (!success) {
				throw new CefRenderException(new String(result, StandardCharsets.UTF_8));
			}
			return result;
		} catch (IOException e) {
			// I/O errors are wrapped as unchecked so the interface methods need no throws clause.
			throw new CefRenderException("Render process connection failed: " + e);
		}
	}

	private String text(String name, Object... args) {
		byte[] result = call(name, args);
		return result == null ? null : new String(result, StandardCharsets.UTF_8);
	}

	@Override
	public String getBounds(String key) {
		return text("getBounds", key);
	}

	@Override
	public byte[] getImage(String key) {
		return call("getImage", key);
	}

	@Override
	public boolean loadImage(String url, String key, int orientation, double scale, String colorMapping, String species) {
		// The server sends the Boolean's toString, which parses back here.
		return Boolean.parseBoolean(text("loadImage", url, key, orientation, scale, colorMapping, species));
	}

	@Override
	public void refresh() {
		call("refresh");
	}

	@Override
	public void renderScene() {
		call("renderScene");
	}

	@Override
	public boolean trySaveObjFile(String filename) {
		return Boolean.parseBoolean(text("trySaveObjFile", filename));
	}

	@Override
	public boolean isSceneReady() {
		return Boolean.parseBoolean(text("isSceneReady"));
	}
}
