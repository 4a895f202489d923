/*
 * Forwards every CefRenderClient call to a render server running in a separate process, which is
 * started on demand. Each call passes through ensureStarted, which stamps the last-use time. If
 * the process is missing or dead, or no socket client exists, it launches the process and waits
 * for the stdout handshake that reports port and server ID. Each launch starts three daemon
 * threads: two log the process output, and one destroys the process after a stretch without calls.
 * The lock object guards lastUsed and startup between callers and the monitor.
 */
package com.miremex.graphics3d.browser;

import com.miremex.cef.CefRenderClient;
import com.miremex.cef.CefRenderException;
import com.miremex.cef.SocketCefRenderClient;
import com.miremex.util.ErrorHandlingUtils;
import com.miremex.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class MireMexCefRenderClient implements CefRenderClient {
    private static final int INACTIVITY_TIMEOUT_MINUTES = 15;
    private static final int START_TIMEOUT_SECONDS = 10;
    private static final int MONITOR_INTERVAL_SECONDS = 60;

    private Instant lastUsed;

    private Process process;
    private final String serverUrl;
    private Object lock;
    private Semaphore startSignal;
    private int port;
    private String serverId;

    private CefRenderClient client;

    public MireMexCefRenderClient(String serverUrl) {
        this.serverUrl = serverUrl;
        lock = new Object();
    }

    private void ensureStarted() {
        synchronized (lock) {
            lastUsed = Instant.now();

            try {
                if (process == null || !process.isAlive() || client == null) {
                    start();
                }
            } catch (CefRenderException e) {
                Logger.log(e);
                throw e;
            } catch (Exception e) {
                Logger.log(e);
                throw new CefRenderException("Render process start failed: " + e);
            }
        }
    }

    @SneakyThrows
    private void start() {
        process = MireMexCefRenderProcessBuilder.exec(serverUrl);

        // Holding the only permit makes the later tryAcquire block until StdoutReader releases it
        // after the SERVER ID line; that release also makes port and serverId visible to this
        // thread.
        startSignal = new Semaphore(1);
        startSignal.acquire();
        final Thread stdoutThread = new Thread(new StdoutReader());
        stdoutThread.setDaemon(true);
        stdoutThread.start();

        final Thread stderrThread = new Thread(new StderrReader());
        stderrThread.setDaemon(true);
        stderrThread.start();

        final Thread monitorThread = new Thread(new InactivityMonitor());
        monitorThread.setDaemon(true);
        monitorThread.start();

        // On timeout the process is destroyed and the exception propagates, leaving client
        // unchanged.
        if (!startSignal.tryAcquire(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroy();
            throw new CefRenderException("Failed to wait for render process start");
        }

        client = new SocketCefRenderClient(port, serverId);
    }

    /**
     * Tracks inactivity of the render client and stops the render process after the timeout.
     */
    class InactivityMonitor implements Runnable {
        public InactivityMonitor() { }

        @Override
        public void run() {
            try {
                // Captured so the monitor watches only the process it started with; the loop ends
                // when that process dies or is destroyed here.
                Process proc = process;
                while (proc.isAlive()) {
                    Thread.sleep(MONITOR_INTERVAL_SECONDS * 1000);
                    synchronized (lock) {
                        // The check runs once a minute, so the process stops roughly 15 to 16
                        // minutes after the last call, and the next call starts a new one.
                        if (lastUsed.plus(INACTIVITY_TIMEOUT_MINUTES, ChronoUnit.MINUTES).compareTo(Instant.now()) < 0) {
                            Logger.info("Stopping render server by inactivity timeout");
                            proc.destroy();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Reads render process STDOUT.
     * Initial lines are used to identify port and server ID.
     */
    class StdoutReader implements Runnable {
        public StdoutReader() {}

        @Override
        public void run() {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // Stays 0 until the SERVER ID line and is 1 afterwards, when every line is just
                // logged. LISTEN PORT must arrive before SERVER ID, and other early lines are
                // dropped. The port text must be bare digits because parseInt does not trim;
                // otherwise this reader ends and start times out.
                int readMode = 0;
                while ((line = r.readLine()) != null) {
                    if (readMode == 0) {
                        if (line.startsWith("LISTEN PORT:")) {
                            String strPort = line.substring("LISTEN PORT:".length());
                            port = Integer.parseInt(strPort);
                        } else if (line.startsWith("SERVER ID:")) {
                            serverId = line.substring("SERVER ID:".length());
                            readMode = 1;
                            startSignal.release();
                        }
                    } else {
                        Logger.info(line);
                    }
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Logs each error-stream line at info level until the stream closes.
     */
    class StderrReader implements Runnable {
        public StderrReader() { }

        @Override
        public void run() {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    Logger.info(line);
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Destroying and clearing the process makes the next call start a fresh one through
     * ensureStarted.
     */
    public void stop() {
        try {
            if (process == null) {
                return;
            }
            process.destroy();
            process = null;
        } catch (Exception e) {
            ErrorHandlingUtils.log(e);
        }
    }


    @Override
    public String getBounds(String key) {
        // Each delegating method here first makes sure a live process and client exist.
        ensureStarted();
        return client.getBounds(key);
    }

    @Override
    public byte[] getImage(String key) {
        ensureStarted();
        return client.getImage(key);
    }

    @Override
    public boolean loadImage(String url, String key, int orientation, double scale, String colorMapping, String species) {
        ensureStarted();
        return client.loadImage(url, key, orientation, scale, colorMapping, species);
    }

    @Override
    public void refresh() {
        ensureStarted();
        client.refresh();
    }

    @Override
    public void renderScene() {
        ensureStarted();
        client.renderScene();
    }

    @Override
    public boolean trySaveObjFile(String filename) {
        ensureStarted();
        return client.trySaveObjFile(filename);
    }

    @Override
    public boolean isSceneReady() {
        ensureStarted();
        return client.isSceneReady();
    }
}
