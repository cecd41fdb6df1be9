package mobius.dyclouds.gui;

import mobius.dyclouds.compat.ModLoaded;

import net.minecraft.client.gui.screens.Screen;

/** Picks the right config entry point. */
public final class ConfigScreens {

    private ConfigScreens() {

    }

    /**
     * Opens the full YACL config screen when {@code YetAnotherConfigLib} is present,
     * otherwise the built-in vanilla-widget screen.
     */
    public static Screen create(final Screen parent) {
        // DynamicCloudsConfigScreen is reached only when ModLoaded reports YACL present; otherwise
        // the vanilla-widget screen is used.
        return ModLoaded.yacl() ? DynamicCloudsConfigScreen.create(parent) : new VanillaConfigScreen(parent);
    }
}
