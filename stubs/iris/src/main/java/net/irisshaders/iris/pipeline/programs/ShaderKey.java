// Stand-in for Iris's ShaderKey: the pack programs the mod looks up.
package net.irisshaders.iris.pipeline.programs;

public enum ShaderKey {
    CLOUDS
}
