/*
 * Opens an SWT window for trying out OldBrowser3DRenderer. A model path reaches the renderer in
 * one of two ways: a dropped text or file list, or the "Do" button with a fixed path. The image
 * bytes the renderer returns are decoded and painted on a small canvas. Three radio buttons and a
 * text field set the option and scale fields, which drops read at drop time. The renderer is
 * created and initialised before any widget uses it, and its file server is stopped only after the
 * event loop ends and the display is disposed.
 */
package com.miremex.graphics3d.browser;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RendererTest {

	private Image image;
	private TitleListener titleListener;
	private boolean imageReady;
	/**
	 * Static so main can stop its file server after the instance's work is done; updateImage and
	 * load reach it too.
	 */
	private static OldBrowser3DRenderer browserRenderer;

	int option = 0;
	double scale = 10d;

	public static void main(String[] args) {

		System.err.printf("RendererTest.main(): %s\n", new File(".").getAbsolutePath());

		RendererTest renderer = new RendererTest();
		Display display = new Display();
		
		Shell shell = new Shell(display);
		shell.setSize(900, 900);

		browserRenderer = new OldBrowser3DRenderer(display);
		browserRenderer.init(display);

		
		// Starts at 100x100 and is resized to fit each decoded image.
		Canvas canvas = new Canvas(shell, SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED | SWT.BORDER);
		canvas.setLocation(150, 300);
		canvas.setSize(100, 100);
		canvas.moveAbove(null);
		// Draws the current image at the origin with its size, e.g. "200x150", written over its
		// top-left corner.
		canvas.addPaintListener(event -> {
			Image image = renderer.image;
			if(image != null) {
				ImageData imageData = image.getImageData();
			    event.gc.drawImage(image, 0, 0);
			    event.gc.drawText(String.format("%sx%s", imageData.width, imageData.height), 0, 0);
			}
		});

		renderer.addDropSupport(shell, canvas);

		Text scaleText = new Text(shell, SWT.LEFT | SWT.BORDER | SWT.SINGLE);
		scaleText.setText("10");
		// Text that doesn't parse as a double leaves scale at its last parsed value, so "1." then
		// "1.x" keeps 1.0.
		scaleText.addModifyListener(event->{
			try {
				renderer.scale = Double.parseDouble(scaleText.getText());
			} catch (Exception e) {
			}
		});
		scaleText.setSize(60, 20);
		scaleText.setLocation(10, 620);

		addModeButton(shell, renderer, 0, "YZX");
		addModeButton(shell, renderer, 1, "XYZ");
		addModeButton(shell, renderer, 2, "ZXY");
		
		
		String path = "Q:\\git\\com.miremex.cloud.git-ecl-2\\presentation\\3d-server\\assets\\3d\\dae\\factory.dae";

		Button openButton = new Button(shell, SWT.PUSH);
		openButton.setLocation(10, 790);
		openButton.setSize(100, 30);
		openButton.setText("Do");
		openButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Uses option 0 and scale 10 as fixed values, not the radio or text settings that
				// drops use.
				renderer.load(canvas, path, 0, 10d);
			}
		});
		shell.open();
		// Runs until the shell closes; only then are the display and the renderer's file server
		// shut down, in that order.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
		
		browserRenderer.fileServer.stop();
	}
	private static void addModeButton(Shell shell, RendererTest renderer, int mode, String text) {
		Button modeButton = new Button(shell, SWT.RADIO);
		modeButton.setText(text);
		modeButton.setSize(40, 40);
		modeButton.addListener(SWT.Selection, event -> renderer.option = mode);
		// Stacks the buttons 30 pixels apart: modes 0, 1 and 2 sit at y 660, 690 and 720.
		modeButton.setLocation(10, 660 + 30 * mode);		
	}
	private void updateImage(Canvas canvas) {
		// Decodes whatever bytes the renderer returns for an empty id into an SWT image; the
		// constructor fails if they aren't a readable image format.
		image = new Image(canvas.getDisplay(), new ByteArrayInputStream(browserRenderer.getImage("")));
		imageReady = true;
		ImageData imageData = image.getImageData();
	    // Adds 5 pixels each way, so a 200x150 image gives a 205x155 canvas.
	    canvas.setSize(imageData.width + 5, imageData.height + 5);
		canvas.redraw();
	}
	public void load(Canvas canvas, String path, int option, double scale) {
		imageReady = false;
		this.titleListener = event -> {
			System.err.printf("Snippet173.main(): %s - %s\n", event.time, event.title);
			updateImage(canvas);
		};
		// The path's hashCode serves as the id string, so the same path always gets the same id.
		browserRenderer.loadImage(path, String.valueOf(path.hashCode()), option, scale, "", "");
		// Decodes the result straight after loadImage returns, with no wait for any later event.
		updateImage(canvas);
	}
	private void addDropSupport(Control control, Canvas canvas) {
		DropTarget dropTarget = new DropTarget(control, DND.DROP_DEFAULT | DND.DROP_LINK | DND.DROP_MOVE | DND.DROP_COPY);
		dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance(), FileTransfer.getInstance() });
		dropTarget.addDropListener(new DropTargetAdapter() {

			@Override
			public void dragLeave(DropTargetEvent event) {
				super.dragLeave(event);
				control.setData(null);
				control.redraw();
			}
			public void dragEnter(DropTargetEvent event) {
				// Turns a default of no operation into a link so the drop is accepted.
				if (event.detail == DND.DROP_NONE) {
					event.detail = DND.DROP_LINK;
				}
				control.getShell().setActive();
			}

			public void dragOperationChanged(DropTargetEvent event) {
				if (event.detail == DND.DROP_NONE) {
					event.detail = DND.DROP_LINK;
				}
			}

			public void drop(DropTargetEvent event) {
				Object data = event.data;
				if (data instanceof String) {
					load(canvas, (String) data, option, scale);
				} else if (data instanceof String[]) {
					String[] paths = (String[]) data;
					for (String path : paths) {
						load(canvas, path, option, scale);
					}
				}
				// Any non-null data is reported as a copy, even a type neither branch above
				// loaded.
				if (data == null)
					event.detail = DND.DROP_NONE;
				else
					event.detail = DND.DROP_COPY;
			}
		});

	}

}
