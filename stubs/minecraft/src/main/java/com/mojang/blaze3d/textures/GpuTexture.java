// Stand-in for blaze3d's GpuTexture: a sized, formatted device texture; backends subclass it.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public abstract class GpuTexture implements AutoCloseable {
    private final GpuFormat format;
    private final int width, height, depthOrLayers, mips;
    private boolean closed;

    protected GpuTexture(String label, GpuFormat format, int width, int height, int depthOrLayers, int mips) {
        if (width <= 0 || height <= 0 || depthOrLayers <= 0 || mips <= 0) {
            throw new IllegalArgumentException("bad texture size for " + label);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mips = mips;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mip) {
        return Math.max(1, width >> mip);
    }

    public int getHeight(int mip) {
        return Math.max(1, height >> mip);
    }

    public int getDepthOrLayers() {
        return depthOrLayers;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            release();
        }
    }

    protected abstract void release();
}
