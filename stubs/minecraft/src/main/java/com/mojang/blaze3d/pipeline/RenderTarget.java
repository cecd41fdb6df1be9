// Stand-in for blaze3d's RenderTarget: a colour (RGBA8) + depth (DEPTH32) texture pair, with a GL framebuffer on GL.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.lwjgl.opengl.GL45;

public class RenderTarget {
    public int width, height;
    private final GpuTexture color, depth;
    private final GpuTextureView colorView, depthView;
    private int fbo = -1;

    /**
     * Always makes a depth texture, while Minecraft's RenderTarget makes one only when built with
     * depth enabled.
     */
    public RenderTarget(String name, int width, int height) {
        this.width = width;
        this.height = height;
        GpuDevice d = RenderSystem.getDevice();
        // usage 0: the stand-in backends derive a texture's usage from its format
        color = d.createTexture(name + " color", 0, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        depth = d.createTexture(name + " depth", 0, GpuFormat.DEPTH32_FLOAT, width, height, 1, 1);
        colorView = d.createTextureView(color);
        depthView = d.createTextureView(depth);
    }

    public GpuTexture getColorTexture() {
        return color;
    }

    public GpuTexture getDepthTexture() {
        return depth;
    }

    public GpuTextureView getColorTextureView() {
        return colorView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthView;
    }

    /** The GL framebuffer with both textures attached (made on first use); 0 when not on GL. */
    public int glFramebuffer() {
        if (fbo < 0) {
            if (color instanceof GlTexture c && depth instanceof GlTexture z) {
                fbo = GL45.glCreateFramebuffers();
                GL45.glNamedFramebufferTexture(fbo, GL45.GL_COLOR_ATTACHMENT0, c.glId(), 0);
                GL45.glNamedFramebufferTexture(fbo, GL45.GL_DEPTH_ATTACHMENT, z.glId(), 0);
                int status = GL45.glCheckNamedFramebufferStatus(fbo, GL45.GL_FRAMEBUFFER);
                if (status != GL45.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("framebuffer incomplete: " + status);
            } else {
                fbo = 0;
            }
        }
        return fbo;
    }
}
