/*
 * A Mixin accessor that exposes two framebuffer fields of Iris' FallbackShader, so a shader
 * instance cast to this interface can be read.
 */
package mobius.dyclouds.mixin.optional;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.programs.FallbackShader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the before/after-translucent framebuffers of Iris' {@link FallbackShader}.
 */
@Mixin(value = FallbackShader.class, remap = false)
public interface FallbackShaderAccessor {

    /**
     * With remap = false, the field name is looked up exactly as written.
     */
    @Accessor("writingToBeforeTranslucent")
    GlFramebuffer getWritingToBeforeTranslucent();

    @Accessor("writingToAfterTranslucent")
    GlFramebuffer getWritingToAfterTranslucent();
}
