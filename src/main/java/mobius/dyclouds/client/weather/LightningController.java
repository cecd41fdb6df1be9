package mobius.dyclouds.client.weather;

import java.util.Random;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Procedural lightning. Each client tick there is a small, weather-dependent
 * chance of a strike; a strike flashes the sky and schedules a thunder sound a
 * few ticks later.
 */
public final class LightningController {

    private static final Random RANDOM = new Random();
    private static volatile float flash;                  // [0-1] sky brightness kick
    /**
     * -1 means no thunder is pending. A strike sets 8..59 ticks, and it counts down to 0.
     */
    private static int thunderDelay = -1;
    private static SoundEvent pendingThunder;

    private LightningController() {}

    /** Current flash intensity (added to sky brightness). */
    public static float flash() { return flash; }

    public static void tick(Minecraft mc) {
        if (mc.isPaused() || mc.level == null) {
            return;   // freeze the flash decay and the delayed thunder timer on pause
        }
        // Fades from 1.0 to 0 in 9 ticks, because 1 / 0.12 ≈ 8.3.
        if (flash > 0.0F) {
            flash = Math.max(0.0F, flash - 0.12F);   // fast fade
        }

        // Delayed thunder after a strike - regardless of whether new strikes are
        // being generated, so existing storms keep their thunder cracking!
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (cfg.enabled && cfg.weatherEnabled) {
            // The delay only counts down while positive, so the sound plays once, on the tick it
            // reaches 0. A new strike before then replaces both the delay and the sound.
            if (thunderDelay > 0 && --thunderDelay == 0 && pendingThunder != null
                    && mc.player != null) {
                // Distant thunder: attenuate by altitude. By ~400 blocks up it's
                // silent. Played as a local sound only.
                float altVol = Math.max(0.0F,
                        Math.min(1.0F, (float) (400.0 - mc.player.getY()) / 250.0F));
                // Volume is full up to Y 150 and 0.5 at Y 275. It is 0 from Y 400, where the sound
                // is skipped.
                if (altVol > 0.0F) {
                    float pitch = 0.7F + RANDOM.nextFloat() * 0.4F;
                    mc.level.playLocalSound(mc.player, pendingThunder,
                            SoundSource.WEATHER, altVol, pitch);
                }
            }
        } else {
            return;   // no thunder or strikes if the mod or weather is off
        }
        if (!cfg.lightning) {
            return;   // lightning disabled
        }

        float rate = strikeRate(WeatherController.current()) * cfg.lightningRate;
        if (rate <= 0.0F) {
            return;
        }
        // rate is a chance per tick. A STORM at lightningRate 1 gives about one strike per 200
        // ticks.
        if (RANDOM.nextFloat() < rate) {
            flash = 1.0F;
            pendingThunder = pickThunder();
            // Thunder arrives a moment after the flash, like real life.
            thunderDelay = 8 + RANDOM.nextInt(52);
        }
    }

    private static SoundEvent pickThunder() {
        return switch (RANDOM.nextInt(3)) {
            case 0 -> SoundEvents.LIGHTNING_BOLT_THUNDER;
            case 1 -> ModSounds.THUNDER_1;
            default -> ModSounds.THUNDER_2;
        };
    }

    /**
     * Only ORCAN and STORM produce strikes. Every other stage returns 0, and tick() exits early.
     */
    private static float strikeRate(WeatherState stage) {
        return switch (stage) {
            case ORCAN -> 0.020F;   // frequent
            case STORM -> 0.005F;
            default -> 0.0F;       // no thunder outside storms
        };
    }
}
