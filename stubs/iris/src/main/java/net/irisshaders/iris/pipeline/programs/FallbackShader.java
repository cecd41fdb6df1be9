// Stand-in for Iris's FallbackShader: a pack program with the framebuffers it writes before/after translucents.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.opengl.GlProgram;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;

public class FallbackShader extends GlProgram {

    private final GlFramebuffer writingToBeforeTranslucent;
    private final GlFramebuffer writingToAfterTranslucent;

    public FallbackShader(int programId, String name, GlFramebuffer beforeTranslucent, GlFramebuffer afterTranslucent) {
        super(programId, name);
        this.writingToBeforeTranslucent = beforeTranslucent;
        this.writingToAfterTranslucent = afterTranslucent;
    }
}
