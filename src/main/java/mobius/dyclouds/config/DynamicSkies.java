/*
 * Chooses the cloud layers drawn for a weather stage, each with a coverage and a band with a low
 * and a high bound. Three stages use hand-tuned lists whose bands are set per layer and which can
 * add types their WeatherState lacks, such as stratocumulus in SUNNY. Every other stage copies its
 * WeatherState layers with both bounds at ±UNGATED.
 */
package mobius.dyclouds.config;

public final class DynamicSkies {
    public static final float UNGATED = 9f;

    private DynamicSkies() {}

    public record DynLayer(ShapeType type, float coverage, float bandLo, float bandHi) {
        // Layer active across the whole band.
        public DynLayer(ShapeType type, float coverage) { this(type, coverage, -UNGATED, UNGATED); }
    }

    private static final DynLayer[] EXTREMELY_SUNNY = {
            new DynLayer(ShapeType.CIRRUS,     0.62f, -0.55f,  0.15f),
            new DynLayer(ShapeType.CUMULUS,    0.48f,  0.60f,  UNGATED),
    };

    private static final DynLayer[] SUNNY = {
            new DynLayer(ShapeType.CUMULUS,        0.42f, -0.10f, 0.65f),
            new DynLayer(ShapeType.STRATOCUMULUS,  0.30f,  0.55f, UNGATED),
            new DynLayer(ShapeType.CIRRUS,         0.55f, -UNGATED, 0.40f),
    };

    private static final DynLayer[] FAIR_CLOUDY = {
            new DynLayer(ShapeType.STRATOCUMULUS,  0.00f, 0.22f,  0.62f),
            new DynLayer(ShapeType.ALTOCUMULUS,    0.25f, -0.72f,-0.12f),
            new DynLayer(ShapeType.CUMULUS,        0.40f, -0.38f, 0.42f),
            new DynLayer(ShapeType.NIMBOSTRATUS,  -0.05f, 0.55f,  UNGATED),
            new DynLayer(ShapeType.CIRRUS,         0.60f, -UNGATED,-0.28f),
    };

    /**
     * The three tuned arrays are shared static instances returned as they are; other stages get a
     * freshly built array on each call.
     */
    public static DynLayer[] layersFor(WeatherState stage) {
        return switch (stage) {
            case EXTREMELY_SUNNY -> EXTREMELY_SUNNY;
            case SUNNY           -> SUNNY;
            case FAIR_CLOUDY     -> FAIR_CLOUDY;
            default              -> ungated(stage);
        };
    }

    /**
     * RAIN, for example, yields NIMBOSTRATUS at -0.28 and STRATUS at -0.05, both spanning -9 to 9.
     */
    private static DynLayer[] ungated(WeatherState stage) {
        DynLayer[] out = new DynLayer[stage.layers.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new DynLayer(stage.layers[i].type(), stage.layers[i].coverage());
        }
        return out;
    }

    public static float regionScale(boolean realisticMode) {
        return realisticMode ? 16000f : 1600f;
    }
}
