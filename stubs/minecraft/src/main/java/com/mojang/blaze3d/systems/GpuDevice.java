// Stand-in for blaze3d's GpuDevice: the backend that creates buffers, textures, samplers and command encoders.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public interface GpuDevice {
    record DeviceInfo(String backendName, boolean isZZeroToOne) {
    }

    DeviceInfo getDeviceInfo();

    /** A buffer holding a copy of {@code data}'s remaining bytes. */
    GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data);

    GpuBuffer createBuffer(Supplier<String> label, int usage, long size);

    GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mips);

    /**
     * Here this returns a plain GpuTextureView over the texture. Minecraft's GL device returns its
     * own view subclass.
     */
    default GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    default GpuSampler createSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, int maxAnisotropy,
            OptionalDouble maxLod) {
        return new GpuSampler(u, v, min, mag, maxAnisotropy, maxLod);
    }

    CommandEncoder createCommandEncoder();
}
