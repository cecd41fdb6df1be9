package mobius.dyclouds;

import java.nio.file.Path;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.platform.Platform;

/** Installs a {@link Platform} whose config dir is {@code dir} and returns the mod's config. */
public final class TestConfig {
    private TestConfig() {}

    public static DynamicCloudsConfig in(Path dir) {
        // Installed before DynamicCloudsConfig.get() is called, so the config it returns is
        // resolved under dir.
        Platform.install(new Platform() {
            @Override
            public Path configDir() {
                return dir;
            }
        });
        return DynamicCloudsConfig.get();
    }
}
