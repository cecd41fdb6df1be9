// Stand-in for Iris's main class: its pipeline manager, version, and the pack's composite of the clouds buffer.
package net.irisshaders.iris;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL30;

public final class Iris {

    private static final PipelineManager MANAGER = new PipelineManager();
    private static int compositeProgram, compositeVao;

    public static PipelineManager getPipelineManager() {
        return MANAGER;
    }

    /**
     * In this stub, this returns a fixed string, whereas Iris returns its installed version.
     */
    public static String getVersion() {
        return "stand-in";
    }

    /** Blends the pack's clouds colour over the main render target, then clears it for the next frame. */
    public static void compositeFrame() {
        if (!(MANAGER.getPipelineNullable() instanceof IrisRenderingPipeline pipeline)) return;
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        if (compositeProgram == 0) {
            compositeProgram = program(
                    "#version 330 core\nvoid main() { vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);"
                            + " gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0); }",
                    "#version 330 core\nuniform sampler2D Clouds; out vec4 color;"
                            + " void main() { color = texelFetch(Clouds, ivec2(gl_FragCoord.xy), 0); }");
            compositeVao = GL30.glGenVertexArrays();
        }
        int fbo = GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), prog = GL30.glGetInteger(GL30.GL_CURRENT_PROGRAM);
        int vao = GL30.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING), unit = GL30.glGetInteger(GL30.GL_ACTIVE_TEXTURE);
        boolean blend = GL30.glIsEnabled(GL30.GL_BLEND), depth = GL30.glIsEnabled(GL30.GL_DEPTH_TEST);
        int[] viewport = new int[4];
        GL30.glGetIntegerv(GL30.GL_VIEWPORT, viewport);
        GL30.glActiveTexture(GL30.GL_TEXTURE0);
        int tex = GL30.glGetInteger(GL30.GL_TEXTURE_BINDING_2D);

        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.glFramebuffer());
        GL30.glViewport(0, 0, main.width, main.height);
        GL30.glDisable(GL30.GL_DEPTH_TEST);
        GL30.glEnable(GL30.GL_BLEND);
        GL30.glBlendFuncSeparate(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA, GL30.GL_ONE, GL30.GL_ONE_MINUS_SRC_ALPHA);
        GL30.glUseProgram(compositeProgram);
        GL30.glBindVertexArray(compositeVao);
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, pipeline.getCloudsTarget().getColorTexture());
        GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 3);
        pipeline.getCloudsTarget().bindAsDrawBuffer();
        GL30.glClearBufferfv(GL30.GL_COLOR, 0, new float[4]);

        GL30.glBindTexture(GL30.GL_TEXTURE_2D, tex);
        GL30.glActiveTexture(unit);
        GL30.glBindVertexArray(vao);
        GL30.glUseProgram(prog);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        if (!blend) GL30.glDisable(GL30.GL_BLEND);
        if (depth) GL30.glEnable(GL30.GL_DEPTH_TEST);
    }

    private static int program(String vsh, String fsh) {
        int p = GL30.glCreateProgram();
        for (int i = 0; i < 2; i++) {
            int sh = GL30.glCreateShader(i == 0 ? GL30.GL_VERTEX_SHADER : GL30.GL_FRAGMENT_SHADER);
            GL30.glShaderSource(sh, i == 0 ? vsh : fsh);
            GL30.glCompileShader(sh);
            GL30.glAttachShader(p, sh);
            GL30.glDeleteShader(sh);
        }
        GL30.glLinkProgram(p);
        if (GL30.glGetProgrami(p, GL30.GL_LINK_STATUS) == GL30.GL_FALSE) {
            throw new IllegalStateException("Iris composite program: " + GL30.glGetProgramInfoLog(p));
        }
        return p;
    }

    /** Holds the loaded pack's pipeline, built on first use on the render thread (GL only). */
    public static final class PipelineManager {
        private IrisRenderingPipeline pipeline;
        private int depthId, width, height;

        public WorldRenderingPipeline getPipelineNullable() {
            if (!IrisApi.getInstance().isShaderPackInUse()) return null;
            RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            if (main == null || !(main.getDepthTexture() instanceof GlTexture depth)) return null;
            if (pipeline == null || depth.glId() != depthId || main.width != width || main.height != height) {
                depthId = depth.glId();
                width = main.width;
                height = main.height;
                pipeline = new IrisRenderingPipeline(new GlFramebuffer(width, height, depthId));
            }
            return pipeline;
        }
    }
}
