package mobius.dyclouds.compat;

import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.textures.GpuTexture;

import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;
import mobius.dyclouds.mixin.optional.ExtendedShaderAccessor;
import mobius.dyclouds.mixin.optional.FallbackShaderAccessor;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.programs.FallbackShader;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The real {@link IrisCompat}: binds the framebuffer that the shaderpack's clouds
 * program writes to, so clouds render into Iris' scene buffers, and saves/restores
 * the GL state it changes.
 */
final class IrisCompatImpl extends IrisCompat {

    private static final String INCOMPATIBLE = "Incompatible Iris version for Dynamic Clouds. Details: ";

    /**
     * Set only by saveState(). unbindFramebuffer() does nothing unless a bind got that far, so an
     * early return from bind is safe.
     */
    private boolean saved;
    private int prevFbo;
    private int prevDepthFunc;
    private boolean prevDepthTest;
    private boolean prevBlend;
    private boolean prevScissor;
    private boolean prevDepthMask;
    private final int[] prevViewport = new int[4];

    /** Fails fast on any API drift so {@link IrisCompat#initialize()} can fall back. */
    IrisCompatImpl() {
        // Touch the API surface bindFramebuffer relies on; absent on a skewed Iris build this throws.
        ShaderKey.CLOUDS.name();
        // Probing here makes a mismatch surface inside IrisCompat.initialize(), where it can fall
        // back to the stub.
        IrisApi.getInstance();
    }

    @Override
    public boolean isShadersEnabled() {
        return IrisApi.getInstance().isShaderPackInUse();
    }

    @Override
    public boolean isRenderingShadowPass() {
        return IrisApi.getInstance().isRenderingShadowPass();
    }

    @Override
    public void bindFramebuffer() {
        WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
        // With no Iris pipeline there is nothing to bind and no state is saved.
        if (!(pipeline instanceof IrisRenderingPipeline iris)) {
            return;
        }

        // The before/after-translucent framebuffers of the pack's own clouds shader.
        GlFramebuffer before, after;
        GlProgram program = iris.getShaderMap().getShader(ShaderKey.CLOUDS);
        if (program instanceof ExtendedShader extended) {
            ExtendedShaderAccessor access = (ExtendedShaderAccessor) extended;
            before = access.getWritingToBeforeTranslucent();
            after = access.getWritingToAfterTranslucent();
        } else if (program instanceof FallbackShader fallback) {
            FallbackShaderAccessor access = (FallbackShaderAccessor) fallback;
            before = access.getWritingToBeforeTranslucent();
            after = access.getWritingToAfterTranslucent();
        } else {
            // Thrown from bindFramebuffer() on each call. This is after initialization, so it
            // reaches the caller instead of falling back to the stub.
            throw new IllegalStateException(INCOMPATIBLE + "clouds shader is "
                    + (program == null ? "null" : program.getClass().getName())
                    + ", Iris " + Iris.getVersion());
        }
        // Prefers the buffer matching the pipeline's current phase.
        GlFramebuffer target = iris.isBeforeTranslucent ? before : after;
        // If the preferred buffer is missing, fall back to whichever one exists.
        target = target != null ? target : after != null ? after : before;
        if (target == null) {
            throw new IllegalStateException(INCOMPATIBLE + "clouds framebuffer is null, Iris "
                    + Iris.getVersion());
        }

        // Must run before bindAsDrawBuffer() so prevFbo records the caller's binding, not Iris'.
        saveState();
        // Draw into a single target with color writes on; depth is kept so the
        // depth test composites clouds against the scene.
        target.bindAsDrawBuffer();
        forceCloudDrawState();
    }

    @Override
    public void unbindFramebuffer() {
        if (!saved) {
            return;
        }
        saved = false;
        // GL_FRAMEBUFFER_BINDING equals the draw framebuffer binding, so only the draw target is
        // restored.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        // Both the GlStateManager cache and raw GL are set. This keeps the cache matching GL, so
        // later cached calls aren't skipped as redundant.
        GlStateManager._depthFunc(prevDepthFunc);
        GL11.glDepthFunc(prevDepthFunc);
        if (prevDepthTest) {
            GlStateManager._enableDepthTest();
        } else {
            GlStateManager._disableDepthTest();
        }
        // A raw call after the cached one forces GL to the saved value even if the cache
        // disagreed.
        setCap(GL11.GL_DEPTH_TEST, prevDepthTest);
        if (prevBlend) {
            GlStateManager._enableBlend(0);
        } else {
            GlStateManager._disableBlend(0);
        }
        setCap(GL11.GL_BLEND, prevBlend);
        // Scissor was only changed through raw GL, so only raw GL is restored.
        setCap(GL11.GL_SCISSOR_TEST, prevScissor);
        GlStateManager._depthMask(prevDepthMask);
        GL11.glDepthMask(prevDepthMask);
        GL11.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
    }

    private void saveState() {
        prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        prevDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        prevDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        prevBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        prevScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        prevDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevViewport);
        saved = true;
    }

    private void forceCloudDrawState() {
        // Uses the same depth function as VoxelCloudRenderer.
        int depthFunc = VoxelCloudRenderer.cloudDepthFunc();
        GlStateManager._enableDepthTest();
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GlStateManager._depthFunc(depthFunc);
        GL11.glDepthFunc(depthFunc);
        GlStateManager._depthMask(true);
        GL11.glDepthMask(true);
        GlStateManager._disableBlend(0);
        GL11.glDisable(GL11.GL_BLEND);
        // A leaked scissor test would clip the clouds.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(true, true, true, true);   // belt & suspenders vs leaked masks
        // Use the full main render target's bounds; unbindFramebuffer restores the
        // saved viewport.
        GpuTexture color = Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture();
        if (color != null) {
            // Mip level 0 is the full size. With no color texture, the viewport is left as it was.
            GL11.glViewport(0, 0, color.getWidth(0), color.getHeight(0));
        }
    }

    private static void setCap(int cap, boolean enabled) {
        if (enabled) {
            GL11.glEnable(cap);
        } else {
            GL11.glDisable(cap);
        }
    }
}
