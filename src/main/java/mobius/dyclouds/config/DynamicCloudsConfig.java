/*
 * Holds every user setting for the cloud renderer as public fields that Gson turns to and from a
 * pretty-printed JSON file, and serves one lazily loaded instance through get(). Cloud shapes come
 * in two parallel sets of ShapeParams, one for the normal block scale and one for realistic mode.
 * shapeFor and voxelScaleFor pick between the sets by realisticMode, and voxelScaleFor also
 * applies the chosen CloudQuality. Derived sizes chain together: renderRadiusBlocks and
 * metersPerBlock both feed realLifeRegionKm.
 */
package mobius.dyclouds.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.platform.Platform;

public class DynamicCloudsConfig {
    public boolean enabled = true;

    /**
     * Counted in chunks; renderRadiusBlocks multiplies this by 16 blocks per chunk and by the
     * quality's distance scale.
     */
    public int cloudDistanceChunks = 1024;

    public float windSpeed = 1.5f;
    public float windAngle = 45.0f;
    public boolean dynamicWind = true;
    /**
     * Elytra / flight wind. On by default.
     */
    public boolean elytraWind = true;
    /**
     * How hard the player's travel shifts clouds on top of ambient wind.
     */
    public float elytraWindStrength = 1.0f;

    public boolean terrainInteraction = true;
    public float terrainStrength = 1.0f;
    public float terrainMargin = 4.0f;
    public float terrainMaxPush = 4.0f;

    public boolean stuckClouds = false;
    public float terrainMaxLiftAngle = 40.0f;

    public boolean releaseStuckClouds = true;

    public float nightBrightness = 0.35f;

    public int duskRed = 0xFF;
    public int duskGreen = 0xC8;
    public int duskBlue = 0x96;
    public float duskTintStrength = 0.6f;

    public float rainBrightness = 0.7f;
    public float rainOpacity = 1.2f;
    public float thunderBrightness = 0.45f;
    public float thunderOpacity = 1.4f;

    public boolean weatherEnabled = true;

    public WeatherMode weatherMode = WeatherMode.AUTO;

    public ShapeType previewType = ShapeType.CUMULUS;

    public boolean aboveCloudsClear = true;

    public float cloudCeilingY = 0.0f;

    public float cloudAltitudeOffset = 0.0f;

    public boolean fogInClouds = true;

    public float fogDensity = 0.9f;

    public boolean weatherFog = true;

    public float weatherFogDensity = 1.0f;

    public boolean dynamicCloudDistance = true;

    public boolean smoothTransitions = true;

    public boolean dynamicWeather = false;

    public boolean shaderSupport = true;

    public boolean vulkanCompatDraw = false;

    public boolean realLifeWeather = false;
    public double realLifeLat = 51.5074;
    public double realLifeLon = -0.1278;

    /**
     * Gson skips static fields, including this constant, GSON, INSTANCE and the MORPH codes, so
     * they are never written to the file.
     */
    public static final float NORMAL_METERS_PER_BLOCK = 5.625f;

    public CloudQuality quality = CloudQuality.MAXIMUM;

    public double realLifeMapCenterLat = 51.5074;
    public double realLifeMapCenterLon = -0.1278;

    public float realLifeMapZoom = 4.0f;

    public float transitionSeconds = 5.0f;
    public boolean lightning = true;
    public float lightningRate = 1.0f;
    public boolean windSound = true;

    /**
     * Render cloud shadows on terrain/objects. On by default.
     */
    public boolean cloudShadows = true;
    public float cloudShadowStrength = 0.45f;
    /**
     * Shadow debug visualisation mode.
     */
    public int cloudShadowDebug = 0;

    public static final int MORPH_LEGACY = 0;
    public static final int MORPH_CUMULIFORM = 1;
    public static final int MORPH_STRATIFORM = 2;
    public static final int MORPH_CELLULAR = 3;
    public static final int MORPH_CIRRIFORM = 4;
    public static final int MORPH_CUMULONIMBUS = 5;

    /**
     * Arguments follow the ShapeParams constructor order: base, footprint, coverage, thickness,
     * plumpness, detail, baseRagged, stretch, brightness, gradient; color and opacity keep their
     * 0xFF defaults unless set below.
     */
    public ShapeParams cumulus = new ShapeParams(180, 160, 0.310f, 40, 2.2f, 4.5f, 3.5f, 1.0f, 1.00f, 0.35f);
    public ShapeParams stratocumulus = new ShapeParams(198, 192, 0.480f, 9, 4.8f, 3.5f, 3.0f, 3.4f, 0.85f, 0.15f);
    public ShapeParams stratus = new ShapeParams(193, 177, -0.370f, 4, 28.0f, 2.5f, 2.0f, 4.7f, 0.40f, 0.35f);
    public ShapeParams altocumulus = new ShapeParams(270, 66, 0.270f, 8, 40.0f, 4.0f, 2.5f, 1.0f, 0.90f, 0.15f);
    public ShapeParams nimbostratus = new ShapeParams(245, 309, -0.340f, 35, 40.0f, 5.5f, 4.0f, 2.3f, 0.60f, 0.45f);
    public ShapeParams cirrus = new ShapeParams(384, 16, 0.290f, 2, 9.1f, 0.0f, 1.5f, 10.0f, 1.00f, 0.0f);
    public ShapeParams cumulonimbus = new ShapeParams(200, 244, -0.600f, 171, 2.4f, 8.0f, 10.0f, 6.7f, 0.90f, 0.70f);

    {
        cumulus.opacity          = 0xDA;
        stratocumulus.opacity    = 0xC9;
        stratus.red = stratus.green = stratus.blue = 0x8C;  // gray stratus
        altocumulus.opacity      = 0xBB;
        cirrus.opacity           = 0xCE;
        cumulonimbus.red = cumulonimbus.green = cumulonimbus.blue = 0x5E; // darker storm core
    }

    public boolean realisticMode = false;

    /**
     * Indexed by ShapeType ordinal, so entries must follow the enum order CUMULUS through
     * CUMULONIMBUS.
     */
    public int[] normalVoxelScale = {2, 2, 4, 1, 4, 1, 4};
    public int[] realisticVoxelScale = {8, 16, 16, 8, 32, 2, 32};

    public ShapeParams rCumulus = new ShapeParams(1064, 900, 0.300f, 360.0f, 1.6f, 0.0f, 10.0f, 1.0f, 1.00f, 0.35f);
    public ShapeParams rStratocumulus = new ShapeParams(1264, 750, 0.100f, 200.0f, 4.0f, 0.0f, 14.0f, 1.6f, 0.85f, 0.15f);
    public ShapeParams rStratus = new ShapeParams(464, 1400, -0.180f, 180.0f, 32.0f, 0.0f, 18.0f, 3.2f, 0.55f, 0.30f);
    public ShapeParams rAltocumulus = new ShapeParams(3564, 360, 0.220f, 130.0f, 6.0f, 0.0f, 8.0f, 1.2f, 0.90f, 0.15f);
    public ShapeParams rNimbostratus = new ShapeParams(1264, 1600, -0.360f, 1800.0f, 45.0f, 0.0f, 40.0f, 2.2f, 0.55f, 0.45f);
    public ShapeParams rCirrus = new ShapeParams(8064, 700, 0.240f, 200.0f, 8.0f, 0.0f, 12.0f, 6.0f, 1.00f, 0.0f);
    public ShapeParams rCumulonimbus = new ShapeParams(900, 2600, 0.300f, 5500.0f, 1.2f, 0.0f, 30.0f, 1.0f, 0.90f, 0.70f);

    public boolean suppressVanillaClouds = true;

    /**
     * Gson builds the config through this no-arg constructor, so fields missing from the JSON keep
     * their defaults, and this override is applied before the file's values are set.
     */
    public DynamicCloudsConfig() {
        rCirrus.opacity = 0xC8;
    }

    /** Outer draw radius in blocks, scaled by the quality's distance factor. */
    public double renderRadiusBlocks() {
        // With the default 1024 chunks this gives 16384 blocks at MAXIMUM and 1024*16*0.15 =
        // 2457.6 at LOW.
        return cloudDistanceChunks * 16.0 * quality.distanceScale();
    }

    /** World scale for generation: real-world meters per block (normal = 5.625; realistic = 1). */
    public double metersPerBlock() {
        return realisticMode ? 1.0 : NORMAL_METERS_PER_BLOCK;
    }

    /** Width in km of the weather-data region around the player, clamped to 8..4000 km. */
    public double realLifeRegionKm() {
        // Twice the radius in meters, divided by 1000: the defaults give 2*16384*5.625/1000 =
        // 184.32 km, realistic mode gives 32.768 km, and LOW in realistic mode gives 4.9 km, which
        // is raised to 8.
        return Math.max(8.0, Math.min(4000.0, 2.0 * renderRadiusBlocks() * metersPerBlock() / 1000.0));
    }

    public static class ShapeParams {
        public float base;
        public float footprint;
        public float coverage;
        public float thickness;
        public float plumpness;
        public float detail;
        public float baseRagged;
        public float stretch;
        public float brightness = 1.0f;
        public float gradient = 0.0f;
        public float morphology = 0.0f;

        public int red = 0xFF;
        public int green = 0xFF;
        public int blue = 0xFF;
        public int opacity = 0xFF;

        /**
         * Gson uses this constructor when it reads a shape object from the file, so any field the
         * JSON omits falls back to these class defaults rather than to the per-shape values set in
         * DynamicCloudsConfig.
         */
        public ShapeParams() {}

        /**
         * Stores an integer code in the float morphology field and returns this, so the call can
         * be chained after construction.
         */
        public ShapeParams morph(int m) {
            this.morphology = m;
            return this;
        }

        /**
         * Sets only the ten shape values; red, green, blue, opacity and morphology keep their
         * field defaults of 0xFF and 0.
         */
        public ShapeParams(float base, float footprint, float coverage, float thickness, float plumpness,
                           float detail, float baseRagged, float stretch, float brightness, float gradient) {
            this.base = base;
            this.footprint = footprint;
            this.coverage = coverage;
            this.thickness = thickness;
            this.plumpness = plumpness;
            this.detail = detail;
            this.baseRagged = baseRagged;
            this.stretch = stretch;
            this.brightness = brightness;
            this.gradient = gradient;
        }
    }

    /**
     * Falls back to 1 when the array is null or too short for the type, treats values below 1 as
     * 1, rounds down to a power of two, then shifts left by the quality's voxelShift. Example:
     * realistic STRATOCUMULUS is 16, which MEDIUM (shift 1) turns into 32; a stored 6 would become
     * 4, then 16 at LOW.
     */
    public int voxelScaleFor(ShapeType t) {
        int[] a = realisticMode ? realisticVoxelScale : normalVoxelScale;
        int v = (a != null && t.ordinal() < a.length) ? a[t.ordinal()] : 1;
        return Math.max(1, Integer.highestOneBit(Math.max(1, v))) << quality.voxelShift();
    }

    /**
     * The switch covers every ShapeType and returns the config's own objects, so edits to the
     * result change the settings that save writes.
     */
    public ShapeParams realisticShape(ShapeType t) {
        return switch (t) {
            case CUMULUS -> rCumulus;
            case STRATOCUMULUS -> rStratocumulus;
            case STRATUS -> rStratus;
            case ALTOCUMULUS -> rAltocumulus;
            case NIMBOSTRATUS -> rNimbostratus;
            case CIRRUS -> rCirrus;
            case CUMULONIMBUS -> rCumulonimbus;
        };
    }

    public ShapeParams normalShape(ShapeType t) {
        return switch (t) {
            case CUMULUS -> cumulus;
            case STRATOCUMULUS -> stratocumulus;
            case STRATUS -> stratus;
            case ALTOCUMULUS -> altocumulus;
            case NIMBOSTRATUS -> nimbostratus;
            case CIRRUS -> cirrus;
            case CUMULONIMBUS -> cumulonimbus;
        };
    }

    public ShapeParams shapeFor(ShapeType t) {
        return realisticMode ? realisticShape(t) : normalShape(t);
    }

    // ── persistence ───────────────────────────────────────────────────────

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static DynamicCloudsConfig INSTANCE;

    /**
     * Loads on the first call only; later calls return the same object, so changes to it stay in
     * memory until save is called.
     */
    public static DynamicCloudsConfig get() {
        if (INSTANCE == null) {
            INSTANCE = load();
        }
        return INSTANCE;
    }

    private static Path path() {
        return Platform.get().configDir().resolve("dynamic-clouds.json");
    }

    /**
     * A missing file, or one that Gson parses to null, yields defaults that save then writes to
     * the path.
     */
    private static DynamicCloudsConfig load() {
        Path p = path();
        if (Files.exists(p)) {
            try {
                DynamicCloudsConfig c = GSON.fromJson(Files.readString(p), DynamicCloudsConfig.class);
                if (c != null) {
                    return c;
                }
            } catch (IOException | RuntimeException e) {
                DynamicClouds.LOGGER.warn("[Dynamic Clouds] failed to read config, using defaults", e);
                return new DynamicCloudsConfig();   // keep the user's file as it is
            }
        }
        DynamicCloudsConfig c = new DynamicCloudsConfig();
        c.save();
        return c;
    }

    /**
     * Writes every non-static field as pretty-printed JSON, replacing the file; a write failure is
     * only logged, so callers get no signal that it failed.
     */
    public void save() {
        try {
            Files.writeString(path(), GSON.toJson(this));
        } catch (IOException e) {
            DynamicClouds.LOGGER.warn("[Dynamic Clouds] failed to write config", e);
        }
    }
}
