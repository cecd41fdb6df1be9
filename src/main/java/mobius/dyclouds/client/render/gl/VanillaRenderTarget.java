package mobius.dyclouds.client.render.gl;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;

import mobius.dyclouds.compat.IrisCompat;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL43;

/**
 * Makes the main render target's colour and depth the draw target for the clouds
 * (or, with a shader pack drawing the clouds, the pack's clouds framebuffer) and
 * restores the previous binding and viewport afterwards.
 */
public final class VanillaRenderTarget {

    /** Our framebuffer over the main target's textures, rebuilt when they change. */
    private static int fbo = -1, fboColor = -1, fboDepth = -1;

    private final Minecraft client;
    private final int[] prevViewport = new int[4];
    private int prevFbo;
    private boolean iris;

    public VanillaRenderTarget(Minecraft client) {
        this.client = client;
    }

    public void begin() {
        iris = VoxelCloudRenderer.wantsCloudsPassDraw();
        if (iris) {
            IrisCompat.instance().bindFramebuffer();
            return;
        }
        prevFbo = GL43.glGetInteger(GL43.GL_DRAW_FRAMEBUFFER_BINDING);
        GL43.glGetIntegerv(GL43.GL_VIEWPORT, prevViewport);
        RenderTarget target = client.gameRenderer.mainRenderTarget();
        int color = ((GlTexture) target.getColorTexture()).glId();
        int depth = ((GlTexture) target.getDepthTexture()).glId();
        if (fbo < 0 || color != fboColor || depth != fboDepth) {
            if (fbo >= 0) GL43.glDeleteFramebuffers(fbo);
            fbo = GL43.glGenFramebuffers();
            fboColor = color;
            fboDepth = depth;
            GL43.glBindFramebuffer(GL43.GL_DRAW_FRAMEBUFFER, fbo);
            GL43.glFramebufferTexture2D(GL43.GL_DRAW_FRAMEBUFFER, GL43.GL_COLOR_ATTACHMENT0, GL43.GL_TEXTURE_2D, color, 0);
            GL43.glFramebufferTexture2D(GL43.GL_DRAW_FRAMEBUFFER, GL43.GL_DEPTH_ATTACHMENT, GL43.GL_TEXTURE_2D, depth, 0);
        }
        GL43.glBindFramebuffer(GL43.GL_DRAW_FRAMEBUFFER, fbo);
        GL43.glViewport(0, 0, target.width, target.height);
    }

    public void end() {
        if (iris) {
            IrisCompat.instance().unbindFramebuffer();
            return;
        }
        GL43.glBindFramebuffer(GL43.GL_DRAW_FRAMEBUFFER, prevFbo);
        GL43.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
    }
}
