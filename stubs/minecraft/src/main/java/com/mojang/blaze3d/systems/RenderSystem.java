// Stand-in for blaze3d's RenderSystem: holds the GpuDevice the host created and the base model-view matrix.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static GpuDevice device;
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {
    }

    public static void setDevice(GpuDevice d) {
        device = d;
    }

    public static GpuDevice tryGetDevice() {
        return device;
    }

    public static GpuDevice getDevice() {
        if (device == null) throw new IllegalStateException("no GpuDevice yet");
        return device;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }
}
