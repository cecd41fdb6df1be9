// Stand-in for Iris's IrisRenderingPipeline: a loaded pack whose clouds program writes to one framebuffer.
package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.opengl.GlProgram;

import java.util.EnumMap;
import java.util.Map;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.programs.ShaderKey;

public final class IrisRenderingPipeline implements WorldRenderingPipeline {

    /** Whether the pack draws clouds before the translucent terrain. */
    public boolean isBeforeTranslucent;
    private final GlFramebuffer cloudsTarget;
    private final ShaderMap shaders = new ShaderMap();

    /**
     * Iris builds this pipeline from a pack's program set. Here a single clouds program, id 0,
     * writes to the given framebuffer.
     */
    public IrisRenderingPipeline(GlFramebuffer cloudsTarget) {
        this.cloudsTarget = cloudsTarget;
        shaders.programs.put(ShaderKey.CLOUDS, new ExtendedShader(0, "clouds", cloudsTarget, cloudsTarget));
    }

    public ShaderMap getShaderMap() {
        return shaders;
    }

    public GlFramebuffer getCloudsTarget() {
        return cloudsTarget;
    }

    public static final class ShaderMap {
        private final Map<ShaderKey, GlProgram> programs = new EnumMap<>(ShaderKey.class);

        public GlProgram getShader(ShaderKey key) {
            return programs.get(key);
        }
    }
}
