// Stand-in for Forge's RenderLevelStageEvent: stage events posted during the level render.
package net.minecraftforge.client.event;

import org.joml.Matrix4f;

import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class RenderLevelStageEvent {
    private final Matrix4f projection, modelView;

    protected RenderLevelStageEvent(Matrix4f projection, Matrix4f modelView) {
        this.projection = projection;
        this.modelView = modelView;
    }

    public Matrix4f getProjectionMatrix() { return projection; }
    public Matrix4f getModelViewMatrix() { return modelView; }

    /** Posted once a frame after the level's passes (translucent blocks included) ran. */
    public static final class AfterTranslucentBlocks extends RenderLevelStageEvent {
        public static final EventBus<AfterTranslucentBlocks> BUS = new EventBus<>();

        public AfterTranslucentBlocks(Matrix4f projection, Matrix4f modelView) { super(projection, modelView); }
    }
}
