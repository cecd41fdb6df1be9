// Stand-in for Forge's MinecraftForge: holds the mod's config-screen factory for the Mods list.
package net.minecraftforge.common;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

public final class MinecraftForge {
    private static Function<Screen, Screen> configScreen;

    private MinecraftForge() {}

    public static void registerConfigScreen(Function<Screen, Screen> factory) { configScreen = factory; }

    /** What the Mods list's Config button calls; null when no mod registered one. */
    public static Function<Screen, Screen> configScreenFactory() { return configScreen; }
}
