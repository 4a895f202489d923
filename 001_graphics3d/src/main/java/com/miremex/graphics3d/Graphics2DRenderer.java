package com.miremex.graphics3d;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * Renders into a Java2D image and converts the result into an SWT image.
 */
public class Graphics2DRenderer {

    private static final PaletteData palette = new PaletteData(0xFF0000, 0xFF00, 255);

    /** Current image (in memory). */
    private BufferedImage bufferedImage;
    /** In-memory image used in drawing. */
    private Image renderedImage;
    /** ImageData for rendering */
    private ImageData imageData;

    /** Graphics2D context to render upon. */
    private Graphics2D graphics2D;

    /** Image size needed */
    private int width = 0, height = 0;

    /**
     * Prepares the buffers and the Graphics2D context for rendering of the given size.
     */
    public void prepareRendering(int newWidth, int newHeight) {
        if (graphics2D != null) {
            graphics2D.dispose();
        }
        // create correct-sized image (may be re-used if bigger or the same)
        resizeBuffers(newWidth, newHeight);
        // get the environment to render upon
        graphics2D = (Graphics2D)bufferedImage.getGraphics();
        Composite c = graphics2D.getComposite();
        // clear graphics from prior usage
        graphics2D.setComposite(AlphaComposite.Clear);
        graphics2D.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        graphics2D.setComposite(c);

        // set clipping to the new bounds
        graphics2D.setClip(0, 0, newWidth, newHeight);
    }

    public Graphics2D getGraphics2D() {
        return graphics2D;
    }

    public void paintRenderedImage(Graphics g) {
        if (renderedImage != null) {
            g.drawImage(renderedImage, 0, 0, width, height, 0, 0, width, height);
        }
    }

    public void paintRenderedImage(Graphics g, int x0, int y0, int srcWidth, int srcHeight) {
        if (renderedImage != null) {
            g.drawImage(renderedImage, x0, y0, srcWidth, srcHeight, 0, 0, srcWidth, srcHeight);
        }
    }

    private ImageData fillImageData(boolean grayscale) {
        if (bufferedImage == null) {
            return null;
        }
        bufferedImage.flush();

        if (imageData.alphaData == null) {
            imageData.alphaData = new byte[imageData.width * imageData.height];
        }

        if (grayscale) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = bufferedImage.getRGB(x, y);
                    final int grayscale2 = Utilities.rgb2grayscale(rgb);
                    imageData.setPixel(x,y, grayscale2 | 0xFF000000);
                    imageData.setAlpha(x,y, ((rgb >> 24) & 255));
                }
            }
        } else {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = bufferedImage.getRGB(x, y);
                    imageData.setPixel(x,y, rgb | 0xFF000000);
                    imageData.setAlpha(x,y, ((rgb >> 24) & 255));
                }
            }
        }

        return imageData;
    }

    /**
     * Renders an image and returns it.
     */
    public Image renderImage(boolean grayscale) {

        // first, fill in the ImageData with the buffered image (considering that it is already correct size)
        fillImageData(grayscale);

        if (renderedImage != null) {
            renderedImage.dispose();
        }
        renderedImage = new Image(Display.getCurrent(), imageData);

        return renderedImage;
    }

    private void resizeBuffers(int newWidth, int newHeight) {
        int oldWidth, oldHeight;
        oldWidth = oldHeight = -1;

        if (bufferedImage != null) {
            oldWidth = bufferedImage.getWidth();
            oldHeight = bufferedImage.getHeight();
            bufferedImage.flush();
        }

        // if we have to resize width and height
        if (oldWidth < newWidth || oldHeight < newHeight) {
            int imageWidth = Math.max(newWidth, 1);
            int imageHeight = Math.max(newHeight, 1);

            bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
            imageData = new ImageData(imageWidth, imageHeight, 32, palette);
        }

        if (renderedImage != null && !renderedImage.isDisposed()) {
            renderedImage.dispose();
        }

        this.width = newWidth;
        this.height = newHeight;
    }

    public void dispose() {
        if (bufferedImage != null) {
            bufferedImage.flush();
        }
        bufferedImage = null;

        if (renderedImage != null && !renderedImage.isDisposed()) {
            renderedImage.dispose();
        }
        renderedImage = null;

        if (graphics2D != null) {
            graphics2D.dispose();
        }
        graphics2D = null;

        imageData = null;

    }

    public static int[] rgbc0 = new int[3];
    public static int[] rgbc1 = new int[3];

    public static void rgb2rgbc(int rgb, int[] rgbc) {
        rgbc[2] = rgb & 255;
        rgb >>= 8;
        rgbc[1] = rgb & 255;
        rgb >>= 8;
        rgbc[0] = rgb & 255;
    }

    public static Image renderInvariantImage(Graphics2DRenderer r0, Graphics2DRenderer r1) {
        Graphics2DRenderer result = r0;

        if (r0.bufferedImage == null || r1.bufferedImage == null) {
            return null;
        }

        r0.bufferedImage.flush();
        r1.bufferedImage.flush();

        if (result.imageData.alphaData == null) {
            result.imageData.alphaData = new byte[result.imageData.width * result.imageData.height];
        }

        for (int y = 0; y < result.height; y++) {
            for (int x = 0; x < result.width; x++) {
                int rgb4, rgb3;
                rgb4 = r0.bufferedImage.getRGB(x, y);
                rgb3 = r1.bufferedImage.getRGB(x, y);
                if (rgb4 != rgb3) {
                    rgb2rgbc(rgb4, rgbc0);
                    rgb2rgbc(rgb3, rgbc1);

                    final float delta = (rgbc1[0] + rgbc1[1] + rgbc1[2] - (rgbc0[0] + rgbc0[1] + rgbc0[2]));
                    final float a = 1 - delta / (3 * 255f);

                    rgbc0[0] =  Math.round((rgbc0[0] + rgbc1[0] - 255 + 255 * a) / (2 * a));
                    if (rgbc0[0] > 255) {
                        rgbc0[0] = 255;
                    }

                    rgbc0[1] =  Math.round((rgbc0[1] + rgbc1[1] - 255 + 255 * a) / (2 * a));
                    if (rgbc0[1] > 255) {
                        rgbc0[1] = 255;
                    }

                    rgbc0[2] =  Math.round((rgbc0[2] + rgbc1[2] - 255 + 255 * a) / (2 * a));
                    if (rgbc0[2] > 255) {
                        rgbc0[2] = 255;
                    }

                    result.imageData.setPixel(x,y, (rgbc0[0] << 16) + (rgbc0[1] << 8) + rgbc0[2]);
                    result.imageData.setAlpha(x,y, (int)Math.floor(a * 255));
                } else {
                    result.imageData.setPixel(x,y, rgb4 | 0xFF000000);
                    result.imageData.setAlpha(x,y, 255);
                }
            }
        }

        if (result.renderedImage != null && !result.renderedImage.isDisposed()) {
            result.renderedImage.dispose();
        }
        result.renderedImage = new Image(Display.getCurrent(), result.imageData);
        new GC(result.renderedImage).dispose();

        return result.renderedImage;
    }

}
