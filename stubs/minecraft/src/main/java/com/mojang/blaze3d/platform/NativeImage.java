// Stand-in for blaze3d's NativeImage: an ARGB image in memory, read from PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /**
     * The clear flag is ignored and the array always starts zeroed, whereas the public class
     * leaves its memory uncleared when the flag is false.
     */
    public NativeImage(int w, int h, boolean clear) {
        width = w;
        height = h;
        pixels = new int[w * h];
    }

    public static NativeImage read(InputStream png) throws IOException {
        BufferedImage img = ImageIO.read(png);
        if (img == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixel(int x, int y) { return data()[y * width + x]; }
    public void setPixel(int x, int y, int argb) { data()[y * width + x] = argb; }

    private int[] data() {
        if (pixels == null) throw new IllegalStateException("Image closed");
        return pixels;
    }

    @Override public void close() { pixels = null; }
}
