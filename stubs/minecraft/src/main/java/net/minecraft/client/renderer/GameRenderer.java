// Stand-in for Minecraft's GameRenderer: the main camera and main render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();
    private RenderTarget mainTarget;

    public Camera mainCamera() { return camera; }
    public RenderTarget mainRenderTarget() { return mainTarget; }
    public void setMainRenderTarget(RenderTarget target) { mainTarget = target; }
}
