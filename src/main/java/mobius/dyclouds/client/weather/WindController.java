package mobius.dyclouds.client.weather;

import java.util.Random;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.realweather.RealWeather;
import mobius.dyclouds.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;

/**
 * Drives the shared wind from {@link WeatherController}'s wind speed: it renews a
 * gust and direction target from time to time, eases toward it, and plays a
 * looping wind sound once the wind is strong enough. It also nudges flying
 * elytra players (see {@link #tickElytra}).
 */
public final class WindController {

    private static final Random R = new Random();
    // Initial wind before the first renewal
    private static final float IDLE_SPEED = 1.5F;
    private static final float IDLE_ANGLE = 45.0F;

    /**
     * Eased state that speed() and angle() report when dynamic wind is on.
     */
    private static float curSpeed = IDLE_SPEED;
    private static float curAngle = IDLE_ANGLE;
    private static float gustFactor = 1.0F;
    private static float targetAngle = IDLE_ANGLE;
    /**
     * Ticks until the next gust/turn change. 0 = fire one now so the first
     * renewal (and its wind sound) lands promptly instead of after the full delay.
     */
    private static int changeTimer;

    private static WindSoundInstance windSound;

    private WindController() {}

    public static void tick(Minecraft mc) {
        if (mc.isPaused() || mc.level == null) {
            return;   // freeze the gust timer, the speed easing, and the wind sound on pause
        }
        float base = WeatherController.current().windSpeed;

        // changeTimer starts at 0, so the first tick renews at once.
        if (--changeTimer <= 0) {
            // Renew the gust and the direction: EASE toward a NEW target within a
            // modest cone around the current heading, so the direction drifts
            // gradually. The interval shortens in stronger wind.
            gustFactor = 0.6F + R.nextFloat() * 0.8F;           // 0.6..1.4
            // The angle is not wrapped to 0..360, so easing never swings the long way across
            // 0/360.
            targetAngle = curAngle + (R.nextFloat() - 0.5F) * 150.0F;   // drift within +/-75deg
            // A base of 1 gives 4000 + 0..599 ticks. A base of 20 gives 200, raised to the 300
            // floor. A base below 1 is treated as 1.
            changeTimer = (int) Math.max(300, 4000 / Math.max(1, base)) + R.nextInt(600);
        }

        float targetSpeed = base * gustFactor;
        // At 3% per tick, the speed gap halves in about 23 ticks. At 1.2%, the angle gap halves in
        // about 57 ticks.
        curSpeed += (targetSpeed - curSpeed) * 0.03F;   // velocity smoothing (slow ease)
        curAngle += (targetAngle - curAngle) * 0.012F;   // ease toward the target, direction stays gradual

        tickWindSound(mc);
        tickElytra(mc);
    }

    /** Current wind speed: Real Life > dynamic > configured. */
    public static float speed() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // Unlike WeatherController, this does not also require realisticMode.
        if (cfg.realLifeWeather) {
            RealWeather.Snapshot snap = RealWeather.latest();
            if (snap != null) {
                // Real Life: the observed wind at the center.
                return snap.center().windSpeed();
            }
            // No snapshot yet (or fetch failed): fall through to the normal
            // dynamic/configured wind.
        }
        return cfg.dynamicWind ? curSpeed : cfg.windSpeed;
    }

    /**
     * Live wind direction. Real Life reports where the wind comes FROM, so it is
     * turned by 180deg to give where it blows TO.
     */
    public static float angle() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (cfg.realLifeWeather) {
            RealWeather.Snapshot snap = RealWeather.latest();
            if (snap != null) {
                // For example, from 270 the result is 90, and from 200 it is 20.
                return (snap.center().windDir() + 180.0F) % 360.0F;
            }
            // No snapshot yet - fall through, same as speed() above.
        }
        return cfg.dynamicWind ? curAngle : cfg.windAngle;
    }

    /** Wind sound volume 0..0.8: silent at speed 2 and below, full from speed 8. */
    public static float windSoundVolume() {
        // For example, speed 5 gives (3 / 6) * 0.8 = 0.4.
        return Math.min(1.0F, Math.max(0.0F, (speed() - 2.0F) / 6.0F)) * 0.8F;
    }

    private static void tickWindSound(Minecraft mc) {
        // Drop a finished instance so a new one can start below.
        if (windSound != null && windSound.isStopped()) {
            windSound = null;
        }
        if (!DynamicCloudsConfig.get().windSound) {
            if (windSound != null) {
                mc.getSoundManager().stop(windSound);
                windSound = null;
            }
            return;
        }
        // Starts only above about speed 2.4. A running instance is never replaced here.
        if (windSoundVolume() > 0.05F && windSound == null) {
            windSound = new WindSoundInstance(pickWind());
            mc.getSoundManager().play(windSound);
        }
    }

    /**
     * Pushes the local fall-flying player along the wind, with a little vertical
     * buffeting. Only runs when this client hosts an integrated server.
     */
    private static void tickElytra(Minecraft mc) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // Only runs with an integrated server, and only pushes the local player.
        if (cfg.elytraWind && mc.hasSingleplayerServer() && mc.player != null
                && mc.player.isFallFlying()) {
            float spd = speed();
            if (spd < 2.0F) {
                return;   // breeze and below leaves flight untouched
            }
            double rad = Math.toRadians(angle());
            double s = Math.max(0.0F, cfg.elytraWindStrength);
            // At speed 10 and strength 1, this gives a push of 0.035 per tick and a buffet of up
            // to ±0.05.
            double push = spd * 0.0035 * s;   // along-wind nudge
            // A touch of vertical buffeting so the wind reads as air, not a sled.
            double buffet = (R.nextDouble() - 0.5) * spd * 0.01 * s;
            mc.player.push(Math.cos(rad) * push, buffet, Math.sin(rad) * push);
        }
    }

    /** Picks one of the shipped wind sounds at random. */
    private static SoundEvent pickWind() {
        return switch (R.nextInt(3)) {
            case 0 -> ModSounds.WIND_1;
            case 1 -> ModSounds.WIND_2;
            default -> ModSounds.WIND_3;
        };
    }
}
