// Stand-in for blaze3d's CommandEncoder: uploads into buffers/textures and opens render passes.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public interface CommandEncoder {
    /** Writes w*h texels (tightly packed in {@code data}) at (x, y) of mip level {@code mip}, layer {@code depth}. */
    void writeToTexture(GpuTexture texture, ByteBuffer data, int mip, int depth, int x, int y, int w, int h);

    /** Writes {@code data}'s remaining bytes at the start of the slice. */
    void writeToBuffer(GpuBufferSlice slice, ByteBuffer data);

    default RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor) {
        return new RenderPass(label.get(), color, null);
    }

    default RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(label.get(), color, depth);
    }

    /** Checks an upload's bounds; returns the byte count it covers. */
    static long checkWrite(GpuTexture t, ByteBuffer data, int mip, int depth, int x, int y, int w, int h) {
        if (t.isClosed()) throw new IllegalStateException("write to closed texture");
        if (x < 0 || y < 0 || x + w > t.getWidth(mip) || y + h > t.getHeight(mip) || depth >= t.getDepthOrLayers()) {
            throw new IllegalArgumentException("write outside texture");
        }
        long bytes = (long) w * h * t.getFormat().bytes;
        if (data.remaining() < bytes) throw new IllegalArgumentException("need " + bytes + " bytes, got " + data.remaining());
        return bytes;
    }

    static void checkWrite(GpuBufferSlice slice, ByteBuffer data) {
        if (slice.buffer().isClosed()) throw new IllegalStateException("write to closed buffer");
        if (data.remaining() > slice.length()) throw new IllegalArgumentException(data.remaining() + " bytes into slice of " + slice.length());
    }
}
