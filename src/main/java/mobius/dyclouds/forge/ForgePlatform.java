/*
 * Supplies Forge's config directory to the shared Platform abstraction and resolves it through
 * FMLPaths on each call.
 */
package mobius.dyclouds.forge;

import java.nio.file.Path;

import mobius.dyclouds.platform.Platform;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Forge implementation of {@link Platform}.
 */
public final class ForgePlatform extends Platform {

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
