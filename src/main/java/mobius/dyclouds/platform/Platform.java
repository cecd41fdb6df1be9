package mobius.dyclouds.platform;

import java.nio.file.Path;

/**
 * Loader-specific services, installed once by the loader's entry point.
 */
public abstract class Platform {

    private static Platform instance;

    public static void install(Platform platform) {
        instance = platform;
    }

    public static Platform get() {
        if (instance == null) {
            throw new IllegalStateException("No Platform installed");
        }
        return instance;
    }

    /** Directory holding the mod's config file. */
    public abstract Path configDir();
}
