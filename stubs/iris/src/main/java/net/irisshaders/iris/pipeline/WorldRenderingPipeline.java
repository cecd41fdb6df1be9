// Stand-in for Iris's WorldRenderingPipeline: the active pipeline's common type.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
}
