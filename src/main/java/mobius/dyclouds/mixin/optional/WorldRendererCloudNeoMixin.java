/*
 * Hooks the level renderer's clouds-pass setup so that, with dynamic clouds enabled, vanilla cloud
 * rendering is skipped and the frame graph may instead get a pass run by VoxelCloudRenderer. Each
 * call hands the camera position, level and tick delta to the renderer before asking whether it
 * wants to draw.
 */
package mobius.dyclouds.mixin.optional;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;

import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the vanilla clouds pass while dynamic clouds are enabled and, when
 * the renderer wants it, adds a "dynamic_clouds" pass drawn by
 * {@link VoxelCloudRenderer} on the main target.
 */
@Mixin(LevelRenderer.class)
public abstract class WorldRendererCloudNeoMixin {

    @Shadow
    private ClientLevel level;

    @Shadow
    private LevelTargetBundle targets;

    /**
     * Runs at the start of addCloudsPass; with remap off, the method descriptor is matched exactly
     * as written.
     */
    @Inject(
        method = "addCloudsPass(Lcom/mojang/blaze3d/framegraph/FrameGraphBuilder;Lnet/minecraft/client/CloudStatus;Lnet/minecraft/world/phys/Vec3;JFIFLorg/joml/Matrix4f;)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void dynamicclouds$suppressVanillaCloudsNeo(
        FrameGraphBuilder frameGraphBuilder,
        CloudStatus mode,
        Vec3 cameraPos,
        long ticks,
        float tickDelta,
        int color,
        float cloudHeight,
        Matrix4f modelView,
        CallbackInfo ci
    ) {
        // When disabled, returning without cancelling lets the vanilla clouds pass be built as
        // usual.
        if (!DynamicCloudsConfig.get().enabled) {
            return;
        }
        // Cancelling comes before the draw check, so vanilla clouds stay hidden even on frames
        // where the renderer adds no pass.
        ci.cancel();

        VoxelCloudRenderer.captureFrame(cameraPos, this.level, tickDelta);
        if (!VoxelCloudRenderer.wantsCloudsPassDraw()) {
            return;
        }

        FramePass pass = frameGraphBuilder.addPass("dynamic_clouds");
        // Storing the handle back into main makes later passes that use the main target come after
        // this one.
        this.targets.main = pass.readsAndWrites(this.targets.main);
        pass.executes(VoxelCloudRenderer::renderFromEvent);
    }
}
