// Stand-in for Iris's public API: a shader pack is "in use" when System property iris.shaderpack is "true".
package net.irisshaders.iris.api.v0;

public final class IrisApi {

    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return Boolean.getBoolean("iris.shaderpack");
    }

    /** The stand-in pack renders no shadow pass. */
    public boolean isRenderingShadowPass() {
        return false;
    }
}
