/*
 * Converts a packed ARGB pixel to gray, keeping its alpha.
 */
package com.miremex.graphics3d;

public class Utilities {
    public static int rgb2grayscale (int rgb) {
        int blue       = rgb        & 0xFF;
        int green      = rgb >> 8   & 0xFF;
        int red        = rgb >> 16  & 0xFF;
        int transp     = rgb >> 24  & 0xFF;
        // Weighted sum, e.g. red 255 alone gives 76, then copied into all three colour channels.
        int grayscale  = (int)(0.3 * red + 0.59 * green + 0.11 * blue) & 0xFF;
        return grayscale | grayscale << 8 | grayscale << 16 | transp << 24;
    }
}
