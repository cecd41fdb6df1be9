/*
 * Tests loading and saving of DynamicCloudsConfig in a temp directory that is installed as the
 * platform's config dir. get() caches one instance in the private static INSTANCE field. Each test
 * therefore clears that field by reflection before and after it runs, so get() reads the file
 * again and no test sees another test's instance.
 */
package mobius.dyclouds.config;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.dyclouds.platform.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicCloudsConfigTest {
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        // Must happen before the first get(), which resolves the file from the installed
        // Platform's configDir.
        Platform.install(new Platform() {
            @Override
            public Path configDir() {
                return dir;
            }
        });
        forget();
    }

    @AfterEach
    void tearDown() throws Exception {
        forget();
    }

    /** Drops the cached instance so the next get() loads from disk. */
    static void forget() throws Exception {
        // Relies on the field being named INSTANCE; a rename makes every test here fail with
        // NoSuchFieldException.
        Field f = DynamicCloudsConfig.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    Path file() {
        return dir.resolve("dynamic-clouds.json");
    }

    @Test
    void missingFileGetsDefaultsWritten() throws Exception {
        DynamicCloudsConfig c = DynamicCloudsConfig.get();
        assertTrue(c.enabled);
        assertEquals(WeatherMode.AUTO, c.weatherMode);
        assertTrue(Files.readString(file()).contains("\"windSpeed\": 1.5"));
    }

    @Test
    void valuesSurviveSaveAndLoad() throws Exception {
        DynamicCloudsConfig c = DynamicCloudsConfig.get();
        c.windSpeed = 7.25f;
        // The last mode is used so that the saved value differs from the AUTO default.
        c.weatherMode = WeatherMode.values()[WeatherMode.values().length - 1];
        c.cumulus.coverage = 0.9f;
        c.save();
        forget();
        DynamicCloudsConfig back = DynamicCloudsConfig.get();
        // A different object proves back was read from disk rather than taken from the cache.
        assertNotSame(c, back);
        assertEquals(7.25f, back.windSpeed);
        assertEquals(c.weatherMode, back.weatherMode);
        assertEquals(0.9f, back.cumulus.coverage);
    }

    @Test
    void unreadableFileFallsBackToDefaults() throws Exception {
        Files.writeString(file(), "{ \"windSpeed\": [not json");
        DynamicCloudsConfig c = DynamicCloudsConfig.get();
        assertEquals(1.5f, c.windSpeed);
        assertTrue(c.enabled);
        // A parse failure yields defaults in memory but must not overwrite the unreadable file.
        assertEquals("{ \"windSpeed\": [not json", Files.readString(file()), "the user's file is kept");
    }
}
