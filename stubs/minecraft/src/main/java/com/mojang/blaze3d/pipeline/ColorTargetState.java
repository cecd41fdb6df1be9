// Stand-in for blaze3d's ColorTargetState: how a pipeline blends into its colour target.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blend) {
}
