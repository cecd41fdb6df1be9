// Stand-in for Forge's FMLPaths: the game directory (system property fml.gameDir, default "run") and its config dir.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** The directory, created when missing. */
    public Path get() {
        Path p = Path.of(System.getProperty("fml.gameDir", "run")).resolve(relative).toAbsolutePath();
        try {
            return Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
