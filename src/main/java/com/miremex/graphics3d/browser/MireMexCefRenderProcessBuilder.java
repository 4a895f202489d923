/*
 * Builds and starts the command line for the render server JVM. exec packs three settings into
 * key=value pairs joined by '|'. startProcess runs the launcher from hg.a() with an optional -Xmx
 * option, a class path of five entries and the MireMexCefRenderProcess main class. Paths are made
 * canonical and use forward slashes.
 */
package com.miremex.graphics3d.browser;

import com.miremex.cef.CefBrowserRenderer;
import com.miremex.internal.util.d;
import com.miremex.internal.util.hg;
import com.miremex.preferences.MireMexPreferences;
import com.miremex.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * Launches MireMexCefRenderProcess in a separate JVM, passing the settings as a single
 * command-line argument.
 */
public class MireMexCefRenderProcessBuilder {
    public static Process exec(String serverUrl) {
        Properties properties = new Properties();
        properties.setProperty("MireMex.IncomingDataPort", MireMexPreferences.getPreferenceStore().getString("MireMex.IncomingDataPort"));
        properties.setProperty("MireMex.3dServerDefaultUrl", serverUrl.replace("\\", "/"));
        properties.setProperty("MireMex.3dServerInstallDir", getCefInstallFolder().replace("\\", "/"));

        // Properties iterates in hash order, not insertion order, so with a=1 and b=2 the string
        // may be "a=1|b=2" or "b=2|a=1".
        String encoded = properties.entrySet().stream().map(t -> "" + t.getKey() + "=" + t.getValue()).collect(Collectors.joining("|"));

        return startProcess(encoded);
    }

    @SneakyThrows
    public static String getCefInstallFolder() {
        // Resolved under d.i() as "jcef-bundle", prefixed with "MacOS/" when hg.d() equals hg.j,
        // and with "Contents/MacOS/" when hg.c() is also true.
        StringBuilder sb = new StringBuilder("");
        if (hg.d() == hg.j) {
            if (hg.c()) {
                sb.append("Contents/");
            }
            sb.append("MacOS/");
        }
        sb.append("jcef-bundle");
        return new File(d.i(), sb.toString()).getCanonicalPath();
    }

    @SneakyThrows
    private static Process startProcess(String arguments) {
        final String ownLocation = appDir();
        final String binLocation = binDir();
        final String rendererLocation = rendererJarPath();
        final String cefLocation = hg.b();
        final String swtLocation = hg.k();
        final String javaAppLocation = hg.a();

        final String heapMemory = heapOption();

        final List<String> command = new ArrayList<>();
        // ProcessBuilder passes each list element as one argument without a shell, so the encoded
        // settings stay one argument even when they contain spaces.
        command.add(javaAppLocation);

        if(!"".equals(heapMemory)) {
            command.add(heapMemory);
        }

        command.add("-cp");
        // Entries are joined with the platform path separator: this code's location, its bin
        // folder, the CefBrowserRenderer code location, then hg.b() and hg.k().
        command.add(
                ownLocation + File.pathSeparator + binLocation + File.pathSeparator + rendererLocation + File.pathSeparator + cefLocation + File.pathSeparator + swtLocation
        );
        command.add(MireMexCefRenderProcess.class.getCanonicalName());
        command.add(arguments);

        Logger.info("Run CEF server: %s", command);
        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        return processBuilder.start();
    }

    private static String heapOption() {
        String threadMemoryFromPrefs = MireMexPreferences.getPreferenceStore().getString("MireMex.3DServerMaximumThreadMemory");
        // The value is in gigabytes and is passed in megabytes, e.g. "1.5" gives -Xmx1536M. Zero,
        // negative or unparsable values add no option; parse errors are logged.
        if (threadMemoryFromPrefs != null) {
            try {
                double threadMemoryGigs = Double.parseDouble(threadMemoryFromPrefs);
                if(threadMemoryGigs > 0) {
                    return String.format("-Xmx%sM", Math.round(threadMemoryGigs * 1024));
                }
            } catch (NumberFormatException e) {
                Logger.log(e, "Error parsing Maximum Thread Memory from preference");
            }
        }
        return "";
    }

    /**
     * Decodes the path of a code source location to a file path. Outside OSGi it is percent-encoded,
     * e.g. "a%20b" for the folder "a b"; under OSGi it is the plain path. Decoding gives the plain
     * path either way ("+" stays "+").
     */
    public static String decodedPath(String locationPath) {
        // URLDecoder turns '+' into a space, so '+' is escaped first to survive decoding.
        return URLDecoder.decode(locationPath.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * Location of the code that holds this class, a folder or a jar, decoded into a File.
     */
    private static File ownLocation() {
        return new File(decodedPath(MireMexCefRenderProcessBuilder.class.getProtectionDomain().getCodeSource().getLocation().getPath()));
    }

    /**
     * The bin subfolder of that location, made canonical with forward slashes.
     */
    private static String binDir() throws IOException {
        final File binFolder = new File(ownLocation(), "bin");
        final String canonicalPath = binFolder.getCanonicalPath();
        return canonicalPath.replace('\\', '/');
    }

    private static String appDir() throws IOException {
        return ownLocation().getCanonicalPath().replace('\\', '/');
    }

    private static String rendererJarPath() throws IOException {
        // Applies the same decoding to the code location of CefBrowserRenderer.
        final String rendererJarLocation = CefBrowserRenderer.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        final File rendererJar = new File(decodedPath(rendererJarLocation));
        final String canonicalPath = rendererJar.getCanonicalPath();
        return canonicalPath.replace('\\', '/');
    }
}
