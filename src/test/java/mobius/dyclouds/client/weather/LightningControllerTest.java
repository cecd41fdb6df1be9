/*
 * Checks LightningController's strikes, flash and delayed thunder, and WindController's elytra
 * push, through the Minecraft singleton with a fresh level and player. Played sounds are read from
 * the sound manager's history. setUp registers the sounds, loads config from a temp dir and runs
 * 80 ticks with lightning off so that any flash or thunder left over is used up before lightning
 * is switched back on. tearDown clears the singleton's level, player and pause flag and restores
 * the config fields the tests change. tick sets the weather mode and updates WeatherController
 * once, then ticks lightning until the flash reaches exactly 1.
 */
package mobius.dyclouds.client.weather;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import mobius.dyclouds.TestConfig;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.WeatherMode;
import mobius.dyclouds.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lightning (job 8) and the elytra push of the wind (job 7). */
class LightningControllerTest {
    @TempDir
    static Path dir;
    final Minecraft mc = Minecraft.getInstance();
    /**
     * The tests compare this list's size before and after ticking, so they rely on it reflecting
     * sounds played later.
     */
    final List<String> played = mc.getSoundManager().history();
    DynamicCloudsConfig cfg;

    @BeforeEach
    void setUp() {
        ModSounds.register(ModSounds::create);   // as the loader does
        cfg = TestConfig.in(dir);
        cfg.aboveCloudsClear = cfg.lightning = false;
        cfg.lightningRate = 3f;
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer();
        tick(WeatherMode.ORCAN, 80);   // an earlier test's flash and thunder run out
        cfg.lightning = true;
    }

    @AfterEach
    void tearDown() {
        mc.level = null;
        mc.player = null;
        mc.paused = false;
        cfg.aboveCloudsClear = cfg.lightning = cfg.dynamicWind = cfg.elytraWind = true;
        cfg.lightningRate = 1f;
        cfg.weatherMode = WeatherMode.AUTO;
    }

    /** Ticks in the given mode until a strike (true) or for {@code ticks}. */
    boolean tick(WeatherMode mode, int ticks) {
        cfg.weatherMode = mode;
        // One weather update per call, applied before any lightning tick.
        WeatherController.update(mc.level, 1f);
        for (int i = 0; i < ticks; i++) {
            LightningController.tick(mc);
            // A flash of exactly 1 marks the tick of a strike.
            if (LightningController.flash() == 1f) return true;
        }
        return false;
    }

    /** Strikes once with the player at y, then returns the sounds of the next 60 ticks without strikes. */
    List<String> thunderAt(double y) {
        // Only the height matters; thunder volume depends on it.
        mc.player.moveTo(0, y, 0, 0, 0);
        cfg.lightning = true;
        assertTrue(tick(WeatherMode.ORCAN, 5000));
        // With lightning off, the next 60 ticks add no strike, so only the pending thunder can
        // play.
        cfg.lightning = false;
        int before = played.size();
        tick(WeatherMode.ORCAN, 60);
        return played.subList(before, played.size());
    }

    @Test
    void stormStrikesFlashAndThunderFollows() {
        assertTrue(tick(WeatherMode.STORM, 5000));
        cfg.lightning = false;
        // ticks starts at 1 to count the single tick on the next line.
        int before = played.size(), ticks = 1;
        LightningController.tick(mc);
        // One tick after a strike the flash has dropped from 1 to 0.88.
        assertEquals(0.88f, LightningController.flash(), 1e-5f);
        for (; played.size() == before && ticks < 60; ticks++) LightningController.tick(mc);
        // Thunder must arrive between 8 and 59 ticks after the strike, and by then the flash is
        // back to 0.
        assertTrue(ticks >= 8 && ticks < 60, "thunder after " + ticks + " ticks");
        assertEquals(0f, LightningController.flash());
        // Each history entry names the sound, its category and its volume; at the player's
        // starting height thunder plays at full volume.
        assertTrue(played.get(before).matches(".*thunder.* WEATHER vol=1\\.00.*"), played.get(before));
    }

    @Test
    void thunderFadesWithAltitudeAndIsSilentFrom400Up() {
        // At y 275 thunder plays at half volume; at y 400 nothing plays.
        assertTrue(thunderAt(275).get(0).contains("vol=0.50"));
        assertEquals(List.of(), thunderAt(400));
    }

    @Test
    void noStrikesOutsideStormsWithLightningOffOrWhilePaused() {
        assertFalse(tick(WeatherMode.RAIN, 3000));
        cfg.lightning = false;
        assertFalse(tick(WeatherMode.ORCAN, 3000));
        // Chained assignment turns lightning back on and pauses the game.
        cfg.lightning = mc.paused = true;
        assertFalse(tick(WeatherMode.ORCAN, 3000));
    }

    @Test
    void pauseFreezesTheFlashAndThePendingThunder() {
        assertTrue(tick(WeatherMode.ORCAN, 5000));
        int before = played.size();
        mc.paused = true;
        for (int i = 0; i < 100; i++) LightningController.tick(mc);
        // While paused, the flash holds at 1 and the pending thunder does not play.
        assertEquals(1f, LightningController.flash());
        assertEquals(before, played.size());
        // After unpausing with lightning off, exactly one sound, the held thunder, plays within 60
        // ticks.
        mc.paused = cfg.lightning = false;
        tick(WeatherMode.ORCAN, 60);
        assertEquals(before + 1, played.size());
    }

    /** The velocity a fresh player has after one wind tick with the configured wind blowing toward +z. */
    Vec3 pushed(float windSpeed, boolean flying) {
        // Fixed wind at 90°, which blows toward +z.
        cfg.dynamicWind = false;
        cfg.windSpeed = windSpeed;
        cfg.windAngle = 90f;
        // A fresh player starts at rest, so the velocity read afterwards is the push from one
        // tick.
        mc.player = new LocalPlayer();
        mc.player.setFallFlying(flying);
        WindController.tick(mc);
        return mc.player.getDeltaMovement();
    }

    @Test
    void orcanStrengthWindPushesAFlyingPlayerDownwind() {
        Vec3 v = pushed(10f, true);
        assertEquals(0.035, v.z(), 1e-9);   // speed * 0.0035 along the wind
        // The wind points along z only, so x stays 0.
        assertEquals(0, v.x(), 1e-9);
        // Vertical buffeting is allowed up to 0.05 either way.
        assertTrue(Math.abs(v.y()) <= 0.05, "buffet " + v.y());
    }

    @Test
    void noElytraPushOnFootInABreezeOrWhenSwitchedOff() {
        Vec3 still = new Vec3(0, 0, 0);
        // No push on foot, none at speed 1.9 even while flying, and none with elytraWind off.
        assertEquals(still, pushed(10f, false));
        assertEquals(still, pushed(1.9f, true));
        cfg.elytraWind = false;
        assertEquals(still, pushed(10f, true));
    }
}
