/*
 * Bootstraps the mod under Forge. The constructor installs the Forge platform adapter before it
 * runs the shared initialisation, so that code sees the Forge implementation when it asks Platform
 * for anything. It then hooks sound creation into Forge's registry event. Only on the physical
 * client does it also wire up the tick, config-screen and render-stage listeners.
 */
package mobius.dyclouds.forge;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.client.DynamicCloudsClient;
import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;
import mobius.dyclouds.gui.ConfigScreens;
import mobius.dyclouds.platform.Platform;
import mobius.dyclouds.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Forge entry point. It installs {@link ForgePlatform}, registers {@link ModSounds}
 * through Forge's registry event and sets up the client hooks on the client.
 */
@Mod(DynamicCloudsForge.FORGE_ID)
public final class DynamicCloudsForge {

    public static final String FORGE_ID = "dynamicclouds";

    public DynamicCloudsForge(final FMLJavaModLoadingContext context) {
        Platform.install(new ForgePlatform());

        DynamicClouds.init();

        // The listener runs once for each registry being filled, and the key check limits the work
        // to the sound-event registry. Each SoundEvent is built once, and that same instance goes
        // both to Forge's supplier and back to ModSounds.register.
        RegisterEvent.getBus(context.getModBusGroup()).addListener(event -> {
            if (event.getRegistryKey().equals(Registries.SOUND_EVENT)) {
                ModSounds.register(name -> {
                    final SoundEvent sound = ModSounds.create(name);
                    event.register(Registries.SOUND_EVENT, ModSounds.id(name), () -> sound);
                    return sound;
                });
            }
        });
        // Client-only hooks are reached only behind this dist check, so a dedicated server never
        // runs clientInit.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            clientInit();
        }
    }

    private static void clientInit() {
        DynamicCloudsClient.clientInit();
        TickEvent.ClientTickEvent.Post.BUS.addListener(e -> DynamicCloudsClient.clientTick(Minecraft.getInstance()));
        MinecraftForge.registerConfigScreen(ConfigScreens::create);
        // After translucent blocks are drawn, the stage's projection and model-view matrices are
        // captured before rendering, so the cloud renderer draws with this frame's camera.
        RenderLevelStageEvent.AfterTranslucentBlocks.BUS.addListener(e -> {
            VoxelCloudRenderer.captureProjection(e.getProjectionMatrix());
            VoxelCloudRenderer.captureView(e.getModelViewMatrix());
            VoxelCloudRenderer.renderFromEvent();
        });
    }
}
