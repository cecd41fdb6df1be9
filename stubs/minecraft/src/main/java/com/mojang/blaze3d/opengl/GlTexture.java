// Stand-in for blaze3d's GlTexture: a GpuTexture backed by an immutable GL texture.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import static org.lwjgl.opengl.GL45.*;

public class GlTexture extends GpuTexture {
    private final int id;

    GlTexture(String label, GpuFormat format, int width, int height, int layers, int mips) {
        super(label, format, width, height, layers, mips);
        // Only single-layer textures are made here. Minecraft's GL backend also creates six-layer
        // cube-map textures.
        if (layers != 1) throw new IllegalArgumentException("GL stand-in makes 2D textures only");
        id = glCreateTextures(GL_TEXTURE_2D);
        glTextureStorage2D(id, mips, format.glInternal, width, height);
        int filter = format.isDepth() || format == GpuFormat.R32_SINT ? GL_NEAREST : GL_LINEAR;
        glTextureParameteri(id, GL_TEXTURE_MIN_FILTER, filter);
        glTextureParameteri(id, GL_TEXTURE_MAG_FILTER, filter);
        glTextureParameteri(id, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTextureParameteri(id, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    }

    public int glId() {
        return id;
    }

    @Override
    protected void release() {
        glDeleteTextures(id);
    }
}
