/*
 * The main thread runs the SWT event loop, and two daemon threads do the rest: one waits for
 * standard input to close, and one accepts connections. Each connection carries exactly one call,
 * which answer checks against a random server id and call dispatches by name. Because both threads
 * are daemons, the process exits through System.exit in the input watcher.
 */
package com.miremex.graphics3d.browser;

import com.miremex.cef.CefBrowserRenderer;
import com.miremex.cef.CefRenderClient;
import com.miremex.cef.CefRenderException;
import com.miremex.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.widgets.Display;

/**
 * The render process that MireMexCefRenderProcessBuilder starts: its one argument holds the
 * settings as "key=value|key=value". It listens on a free loopback port, prints
 * "LISTEN PORT:<n>" and "SERVER ID:<id>", answers the calls of SocketCefRenderClient through
 * CefBrowserRenderer, and ends when its standard input closes.
 */
public class MireMexCefRenderProcess {

	public static void main(String[] args) throws IOException {
		Map<String, String> settings = new HashMap<>();
		// Each setting needs an '='. Only the first '=' splits it, so "a=b=c" gives key "a" the
		// value "b=c", and a repeated key keeps its last value.
		for (String setting : args[0].split("\\|")) {
			int separator = setting.indexOf('=');
			settings.put(setting.substring(0, separator), setting.substring(separator + 1));
		}
		Display display = new Display();
		CefBrowserRenderer renderer = new CefBrowserRenderer(display, settings.get("MireMex.3dServerDefaultUrl"));
		// The random id makes the server refuse a request that lacks the printed id.
		String serverId = UUID.randomUUID().toString();
		// Port 0 picks a free port, with a backlog of 50, bound to loopback only.
		ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

		startDaemon(() -> {
			// the parent holds the other end of standard input: it closes when the parent is gone
			try {
				while (System.in.read() != -1) {
				}
			} catch (IOException e) {
				Logger.log(e);
			}
			System.exit(0);
		});
		startDaemon(() -> {
			while (true) {
				// Connections are served one at a time on this thread, so calls never overlap. An
				// I/O error is logged and the loop goes on.
				try (Socket socket = serverSocket.accept()) {
					answer(socket, serverId, renderer);
				} catch (IOException e) {
					Logger.log(e);
				}
			}
		});
		// The socket is already bound, so a client that connects as soon as it reads the port
		// waits in the backlog.
		System.out.println("LISTEN PORT:" + serverSocket.getLocalPort());
		System.out.println("SERVER ID:" + serverId);

		while (!display.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private static void startDaemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The whole request is read before the id is checked, so a wrong id still gets a framed error
	 * reply.
	 */
	private static void answer(Socket socket, String serverId, CefRenderClient renderer) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		String id = in.readUTF();
		String name = in.readUTF();
		String[] args = new String[in.readInt()];
		for (int i = 0; i < args.length; i++) {
			args[i] = in.readUTF();
		}
		Object result;
		boolean success = false;
		try {
			if (!serverId.equals(id)) {
				throw new CefRenderException("Wrong server id");
			}
			result = call(renderer, name, args);
			success = true;
		} catch (Exception e) {
			Logger.log(e);
			// A null message is sent as the text "null".
			result = String.valueOf(e.getMessage());
		}
		// Byte arrays pass through unchanged and null is sent as length -1. Any other result, such
		// as a Boolean, is sent as the UTF-8 of its toString, so true becomes "true".
		byte[] data = result == null || result instanceof byte[] ? (byte[]) result
				: result.toString().getBytes(StandardCharsets.UTF_8);
		out.writeBoolean(success);
		out.writeInt(data == null ? -1 : data.length);
		if (data != null) {
			out.write(data);
		}
		out.flush();
	}

	/**
	 * An unknown name, missing arguments or unparsable numbers throw here, and answer reports them
	 * as a failure.
	 */
	private static Object call(CefRenderClient renderer, String name, String[] args) {
		switch (name) {
		case "getBounds":
			return renderer.getBounds(args[0]);
		case "getImage":
			return renderer.getImage(args[0]);
		case "loadImage":
			return renderer.loadImage(args[0], args[1], Integer.parseInt(args[2]), Double.parseDouble(args[3]), args[4], args[5]);
		case "refresh":
			renderer.refresh();
			return null;
		case "renderScene":
			renderer.renderScene();
			return null;
		case "trySaveObjFile":
			return renderer.trySaveObjFile(args[0]);
		case "isSceneReady":
			return renderer.isSceneReady();
		default:
			throw new CefRenderException("Unknown call: " + name);
		}
	}
}
