// Stand-in for blaze3d's GpuBuffer: a sized device buffer; backends subclass it.
package com.mojang.blaze3d.buffers;

public abstract class GpuBuffer implements AutoCloseable {
    private final long size;
    private boolean closed;

    protected GpuBuffer(long size) {
        this.size = size;
    }

    public long size() {
        return size;
    }

    public boolean isClosed() {
        return closed;
    }

    public GpuBufferSlice slice() {
        return slice(0, size);
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside buffer of " + size);
        }
        return new GpuBufferSlice(this, offset, length);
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
