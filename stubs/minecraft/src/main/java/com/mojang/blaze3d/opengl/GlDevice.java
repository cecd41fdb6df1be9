// Stand-in for blaze3d's GL GpuDevice: GL textures and buffers on the current context; passes only check and record.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTexture;
import java.nio.ByteBuffer;
import java.util.function.Supplier;
import static org.lwjgl.opengl.GL45.*;

public class GlDevice implements GpuDevice {
    private static final DeviceInfo INFO = new DeviceInfo("OpenGL", false);

    public GlDevice() {
        if (org.lwjgl.opengl.GL.getCapabilities() == null) throw new IllegalStateException("no current GL context");
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return INFO;
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GlBuffer b = new GlBuffer(data.remaining());
        glNamedBufferSubData(b.id, 0, data);
        return b;
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GlBuffer(size);
    }

    @Override
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int w, int h, int layers, int mips) {
        return new GlTexture(label, format, w, h, layers, mips);
    }

    @Override
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder() {
            @Override
            public void writeToTexture(GpuTexture t, ByteBuffer data, int mip, int depth, int x, int y, int w, int h) {
                CommandEncoder.checkWrite(t, data, mip, depth, x, y, w, h);
                GpuFormat f = t.getFormat();
                int id = ((GlTexture) t).glId();
                glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
                glTextureSubImage2D(id, mip, x, y, w, h, f.glFormat, f.glType, data);
                glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
            }

            @Override
            public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
                CommandEncoder.checkWrite(slice, data);
                glNamedBufferSubData(((GlBuffer) slice.buffer()).id, slice.offset(), data);
            }
        };
    }

    /** A GL buffer object of fixed size. */
    static final class GlBuffer extends GpuBuffer {
        final int id = glCreateBuffers();

        GlBuffer(long size) {
            super(size);
            glNamedBufferStorage(id, size, GL_DYNAMIC_STORAGE_BIT);
        }

        @Override
        protected void release() {
            glDeleteBuffers(id);
        }
    }
}
