package mobius.dyclouds.client.weather;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.DynamicSkies;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherMode;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.realweather.RealWeather;
import mobius.dyclouds.realweather.WmoWeather;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Resolves the current {@link WeatherState}: taken from real-life weather, forced
 * by {@link WeatherMode}, or auto-driven by vanilla rain and thunder levels, where
 * a long enough storm may escalate to ORCAN.
 */
public final class WeatherController {

    /**
     * Read each tick by LightningController and WindController through current().
     */
    private static volatile WeatherState current = WeatherState.SUNNY;

    // Auto-mode storm timing (game ticks)
    private static long thunderStart = -1L;     // when the current thunder began
    /**
     * Rolled once when thunder starts and fixed until thunder drops to WET_THRESHOLD or below.
     */
    private static boolean orcanThisStorm;      // does THIS storm go violent
    // (rate-limits the weather-info log line - resets on every reload, harmless)
    private static int logTick;

    /**
     * Applies to both thunder and rain levels. A level must be strictly above it to count.
     */
    private static final float WET_THRESHOLD = 0.2F;
    /** Thunder must last this long (≈2 min) before a storm can turn ORCAN. */
    private static final long ESCALATE_TICKS = 2_400L;
    /** Each clear-skies weather episode lasts this long before re-rolling. */
    private static final long DRIFT_TICKS = 6_000L;
    /** Odds that a storm ever goes ORCAN. */
    private static final float ORCAN_CHANCE = 0.40F;

    private WeatherController() {}

    public static WeatherState current() {
        return current;
    }

    /**
     * The cloud deck types of the current weather - from the dynamic layer set when
     * dynamic weather is on, otherwise from the stage's own layers.
     */
    private static ShapeType[] activeTypes() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (cfg.dynamicWeather) {
            DynamicSkies.DynLayer[] dyn = DynamicSkies.layersFor(current);
            ShapeType[] t = new ShapeType[dyn.length];
            for (int i = 0; i < dyn.length; i++) {
                t[i] = dyn[i].type();
            }
            return t;
        } else {
            ShapeType[] t = new ShapeType[current.layers.length];
            for (int i = 0; i < t.length; i++) {
                t[i] = current.layers[i].type();
            }
            return t;
        }
    }

    /** Top Y of the topmost occurring deck (ceiling reference). */
    public static double deckTopY() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        float off = cfg.realisticMode ? 0f : cfg.cloudAltitudeOffset;
        // Starts at 0, so with no active deck types the top is 0.
        double top = 0;
        for (ShapeType t : activeTypes()) {
            DynamicCloudsConfig.ShapeParams p = cfg.shapeFor(t);
            top = Math.max(top, p.base + off + p.thickness);
        }
        return top;
    }

    /** Base Y of the lowest occurring deck; the deck top if there is none. */
    public static double deckBottomY() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        float off = cfg.realisticMode ? 0f : cfg.cloudAltitudeOffset;
        double bottom = Double.MAX_VALUE;
        for (ShapeType t : activeTypes()) {
            DynamicCloudsConfig.ShapeParams p = cfg.shapeFor(t);
            bottom = Math.min(bottom, p.base + off);
        }
        // With no active deck types, this falls back to deckTopY(), which is 0.
        return bottom == Double.MAX_VALUE ? deckTopY() : bottom;
    }

    /** The altitude the flight ceiling sits at - configured, else the deck tops plus a small margin. */
    public static double cloudCeilingY() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // Realistic mode ignores the fixed ceiling and uses the true deck top.
        float fixed = cfg.realisticMode ? 0f : cfg.cloudCeilingY;
        // A configured ceiling of 0 or below counts as unset. For example, a deck top of 200 gives
        // a ceiling of 204.
        return fixed > 0 ? fixed : deckTopY() + 4.0;
    }

    /** True when the camera is above the cloud deck (the optional "above-clouds off" state). */
    public static boolean cameraAboveClouds() {
        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        return cam != null && cam.blockPosition().getY() > cloudCeilingY();
    }

    public static void update(ClientLevel world, float tickDelta) {
        if (world == null) {
            return;
        }
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();

        // Returning here also skips the Real Life refresh, so no fetch is requested while above
        // the clouds.
        if (cfg.aboveCloudsClear && cameraAboveClouds()) {
            return;   // hold the last stage
        }

        // Real Life (realistic mode only): derive the stage from the live WMO
        // weather code, refreshed at most every 10 min. Without a snapshot yet,
        // fall through to the vanilla path below.
        if (cfg.realLifeWeather && cfg.realisticMode) {
            RealWeather.requestRefresh(cfg.realLifeLat, cfg.realLifeLon,
                    cfg.realLifeRegionKm(), 600_000L);   // re-center + 10-min TTL
            RealWeather.Snapshot snap = RealWeather.latest();
            if (snap != null) {
                WeatherState next = WmoWeather.toStage(snap.center());
                if (next != current) {
                    DynamicClouds.LOGGER.info("[Dynamic Clouds] Real Life weather -> {} ({})",
                            next, WmoWeather.describe(snap.center()));
                    current = next;
                }
                // The auto path is skipped entirely, so thunderStart keeps whatever value it had.
                return;
            }
        }

        WeatherMode mode = cfg.weatherMode != null ? cfg.weatherMode : WeatherMode.AUTO;
        WeatherState next;

        if (mode != WeatherMode.AUTO) {
            next = mode.state;
            // Clears the storm timer, so going back to AUTO starts a fresh storm with a new ORCAN
            // roll.
            thunderStart = -1L;
        } else {
            long time = world.getGameTime();
            float thunder = world.getThunderLevel(tickDelta);
            float rain = world.getRainLevel(tickDelta);

            if (thunder > WET_THRESHOLD) {
                if (thunderStart < 0L) {
                    thunderStart = time;
                    // The low 16 bits are compared with 0.40 * 65536 = 26214, which gives about a
                    // 40% chance. The result depends only on the start tick.
                    orcanThisStorm = (mix(time) & 0xFFFFL) < (long) (ORCAN_CHANCE * 0x10000L);
                }
                // Needs more than 2400 ticks of unbroken thunder. Any dip to the threshold or
                // below restarts the count.
                boolean escalate = orcanThisStorm && (time - thunderStart) > ESCALATE_TICKS;
                next = escalate ? WeatherState.ORCAN : WeatherState.STORM;
            } else {
                thunderStart = -1L;
                next = rain > WET_THRESHOLD ? WeatherState.RAIN : clearDrift(time);
            }
            // Periodically log the vanilla signals driving auto weather.
            if (++logTick % 100 == 0) {
                // Logs only on every 100th AUTO update.
                DynamicClouds.LOGGER.info("[Dynamic Clouds] weather AUTO: rain={} thunder={} -> {}",
                        String.format("%.2f", rain), String.format("%.2f", thunder), next);
            }
        }

        if (next != current) {
            DynamicClouds.LOGGER.info("[Dynamic Clouds] weather stage -> {} (mode={})", next, mode);
            current = next;
        }
    }

    /** The varied clear-skies drift, re-rolled each {@link #DRIFT_TICKS} episode. */
    private static WeatherState clearDrift(long time) {
        // All ticks in the same 6000-tick bucket give the same stage. For r in 0..255: 0-31 is
        // 12.5%, 32-151 is about 47%, and the rest is about 41%.
        int r = (int) (mix(time / DRIFT_TICKS) & 0xFF);
        if (r < 32) {
            return WeatherState.EXTREMELY_SUNNY;
        }
        if (r < 152) {
            return WeatherState.SUNNY;
        }
        return WeatherState.FAIR_CLOUDY;
    }

    /** MurmurHash3 fmix64 finalizer - a deterministic, well-mixed hash of a tick bucket. */
    private static long mix(long x) {
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= x >>> 33;
        return x;
    }
}
