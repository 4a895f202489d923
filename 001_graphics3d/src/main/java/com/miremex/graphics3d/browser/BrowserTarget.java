package com.miremex.graphics3d.browser;

import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.internal.util.OsInfo;
import com.miremex.preferences.MireMexPreferences;
import com.miremex.ui.Messages;
import com.miremex.util.ErrorHandlingUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Creates SWT Browser with a page loaded that can render 3D Objects.
 */
public class BrowserTarget {

	HttpFileServer fileServer;
	private Browser browser;
	private Display display;
	private boolean pageLoaded = false;
	private boolean available = true;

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

	public void initServer() {
		fileServer = new HttpFileServer();
		try {
			fileServer.start();
		} catch (Exception e) {
			available = false;
			ErrorHandlingUtils.log(e);
		}
	}

	public void initBrowser(Shell shell) {
		initServer();
		this.display = shell.getDisplay();
		try {
			browser = new Browser(shell, SWT.NONE);
		} catch (SWTError e) {
			available = false;
			ErrorHandlingUtils.log(e);
			return;
		}
		browser.setSize(800, 600);
		browser.setLocation(0, -700);
		browser.setJavascriptEnabled(true);
		Bundle bundle = Platform.getBundle("com.miremex.graphics3d");
		String path = "";
		if (bundle != null) {
			URL entry = bundle.getEntry("static/index.html");
			try {
				entry = FileLocator.toFileURL(entry);
			} catch (IOException e) {
				ErrorHandlingUtils.log(e);
			}
			path = new File(entry.getFile()).getAbsolutePath();
		} else {
			path = new File("static/index.html").getAbsolutePath();
		}
		browser.setUrl(path);
		browser.addProgressListener(new ProgressListener() {
			@Override
			public void completed(ProgressEvent event) {
				pageLoaded = true;
			}

			@Override
			public void changed(ProgressEvent event) {
			}
		});
		// Wait for a page to be loaded
		while (!pageLoaded) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		checkBrowser();
	}

	public void refresh() {
		display.syncExec(() -> {
			try {
				browser.refresh();
			} catch (Exception e) {
				ErrorHandlingUtils.log(e);
			}
		});
	}

	private void checkBrowser() {
	    display.syncExec(() -> {
            try {
                String userAgent = (String)browser.evaluate("return navigator.userAgent", true);
                ErrorHandlingUtils.log("SWT User-Agent: " + userAgent);
                available = (Boolean)browser.evaluate("return initialized", true);
            } catch (Exception e) {
                available = false;
                ErrorHandlingUtils.log(e);
            }
	    });

        // if the page in the SWT browser could not be initialized, show warning
        if (!available) {
            String browserName = "";
            String browserNameAndVersion = "";
            switch (OsInfo.getOsType()) {
            case 123:
                browserName = "Internet Explorer";
                browserNameAndVersion = browserName + " 11";
                break;
            case 456:
                browserName = "Safari";
                browserNameAndVersion = browserName + " 9";
                break;
            case 789:
                browserName = "libwebkitgtk and Firefox";
                browserNameAndVersion =
                    "libwebkitgtk-1.0-0 and Firefox 24";
                break;
            default:
                break;
            }

            final String message = String.format(Messages.objectRendererWarning, browserName, browserNameAndVersion);
            final String toggle_buttonText = Messages.doNotShowAgainToggle;

            boolean open = false;
            final String prefName = "MireMex.DoNotShow3DObjectWarning";
            IPreferenceStore store = null;
            try
            {
                store = MireMexPreferences.getPreferenceStore();
                open = store.getBoolean(prefName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if(open == false)
            {
                MessageDialogWithToggle mdt = MessageDialogWithToggle.openWarning(
                    browser.getShell(),
                    "MireMex", // dialog's title
                    message,
                    toggle_buttonText,     // toggle message; if null, no toggle button
                    false,            // initial toggle state
                    null,
                    ""
                    );
                open = mdt.getToggleState();
                if(open)
                {
                    // user asked to not show this warning again
                    if(store != null)
                        store.setValue(prefName, true);
                }
            }
        }
	}

	public Image createImage(String fileName, int orientation, double scale, String materialMapping) {
		Image image = null;
		if (loadFile(fileName, orientation, scale)) {
			if (!"".equals(materialMapping) && !"{}".equals(materialMapping)) {
				final String script = "applyColorMapping('" + materialMapping + "')";
				display.syncExec(() -> {
					try {						
						browser.execute(script);
					} catch (Exception e) {
						ErrorHandlingUtils.log(e);
					}
				});
			}
			image = captureImage();
		}
		return image;
	}

	public PrecisionRectangle[] getBounds(String fileName) {
		PrecisionRectangle[] bounds = new PrecisionRectangle[3];
		display.syncExec(() -> {
			try {
				final String script = String.format("return getBounds('%s')", fileKey(fileName));
				String costyl = (String) browser.evaluate(script, true);
				String[] bbox = costyl.split(",");
				double minX = Double.parseDouble(bbox[0]);
				double minY = Double.parseDouble(bbox[1]);
				double minZ = Double.parseDouble(bbox[2]);
				double maxX = Double.parseDouble(bbox[3]);
				double maxY = Double.parseDouble(bbox[4]);
				double maxZ = Double.parseDouble(bbox[5]);
				double xSize = (maxX - minX);
				double ySize = (maxY - minY);
				double zSize = (maxZ - minZ);
				double sim = Math.abs(xSize + ySize + zSize);
				// checking for weird values,
				// like for example ones that represent "empty" bounding box:
				// x: Infinity
				// y: Infinity
				// z: Infinity 
				if (Double.isNaN(sim) || Double.isInfinite(sim) || sim >= 1e8) {
					// ignoring them, file has weird bounds
					return;
				}
				for (int i = 0; i < bounds.length; i++) {
					bounds[i] = new PrecisionRectangle();
				}
				bounds[0].setPreciseBounds(minZ, -maxX, maxZ - minZ, xSize); // XZ
				bounds[1].setPreciseBounds(minX, -maxY, maxX - minX, ySize); // XY
				bounds[2].setPreciseBounds(minY, -maxZ, maxY - minY, zSize); // YZ
			} catch (Exception e) {
				ErrorHandlingUtils.log(e);
			}
		});
		return bounds;
	}
	
	boolean loadFile(String fileName, int orientation, double scale) {
		if (!available)
			return false;
		boolean[] success = new boolean[1];
		File file = new File(fileName);
		if (file.isFile()) {
			display.syncExec(() -> {
				try {
					fileServer.setFile(fileName);
					String url = fileServer.getUrl();
					String scaleString = SharedUtils.svgNumberFormatPrecise(scale);
					final String script = String.format("return load('%s', '%s', %s, %s)", url, fileKey(fileName),
							orientation, scaleString);
					browser.evaluate(script, true);
					// wait until the 3D scene is loaded
					String loaded = "";
					for (int i = 0; i < 5000; i++) {
						loaded = (String) browser.evaluate("return loaded", true);
						String textureLoaded = (String) browser.evaluate("return textureLoaded", true);
						if (!"".equals(loaded) && !"".equals(textureLoaded))
							break;
						if (!display.readAndDispatch())
							display.sleep();
					}
					success[0] = "loaded".equals(loaded);
				} catch (Exception e) {
					ErrorHandlingUtils.log(e);
				}
			});
			if (!success[0])
				System.err.printf("BrowserTarget.loadFile(): %s\n", fileName);
		}
		return success[0];
	}

	private String fileKey(String fileName) {
		return fileName.hashCode() + "";
	}

	Image captureImage() {
		Image[] image = new Image[1];
		display.syncExec(() -> {
			try {
				String costyl = (String) browser.evaluate("return resizeCanvas()", true);
				String[] costyl1 = costyl.split(",");
				String dataURL = costyl1[costyl1.length - 1];
				byte[] decodedBytes = Base64.getDecoder().decode(dataURL);
				ByteArrayInputStream in = new ByteArrayInputStream(decodedBytes);
				image[0] = new Image(display, in);
			} catch (Exception e) {
				ErrorHandlingUtils.log(e);
			}
		});
		return image[0];
	}

}
