// Stand-in for blaze3d's GpuFormat: the texel/vertex formats the mod names, with their GL and Vulkan equivalents.
package com.mojang.blaze3d;

import static org.lwjgl.opengl.GL30.*;

public enum GpuFormat {
    RGBA8_UNORM(4, GL_RGBA8, GL_RGBA, GL_UNSIGNED_BYTE, 37),
    R32_FLOAT(4, GL_R32F, GL_RED, GL_FLOAT, 100),
    RG32_FLOAT(8, GL_RG32F, GL_RG, GL_FLOAT, 103),
    RGB32_FLOAT(12, GL_RGB32F, GL_RGB, GL_FLOAT, 106),
    R32_SINT(4, GL_R32I, GL_RED_INTEGER, GL_INT, 99),
    DEPTH32_FLOAT(4, GL_DEPTH_COMPONENT32F, GL_DEPTH_COMPONENT, GL_FLOAT, 126);

    /** Bytes per texel/element; GL internal format, pixel format and type; VkFormat. */
    public final int bytes, glInternal, glFormat, glType, vkFormat;

    GpuFormat(int bytes, int glInternal, int glFormat, int glType, int vkFormat) {
        this.bytes = bytes;
        this.glInternal = glInternal;
        this.glFormat = glFormat;
        this.glType = glType;
        this.vkFormat = vkFormat;
    }

    public boolean isDepth() {
        return this == DEPTH32_FLOAT;
    }
}
