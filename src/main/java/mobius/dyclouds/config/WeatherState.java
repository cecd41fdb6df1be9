/*
 * Weather stages, each with an ambient wind speed and a list of cloud layers that give a shape
 * type and a coverage. Wind speed rises from 0.8 for EXTREMELY_SUNNY to 10 for ORCAN, and coverage
 * values can be negative.
 */
package mobius.dyclouds.config;

public enum WeatherState {
    EXTREMELY_SUNNY(0.8f, new Layer(ShapeType.CIRRUS, 0.62f)),
    SUNNY(1.5f,  new Layer(ShapeType.CUMULUS, 0.42f), new Layer(ShapeType.CIRRUS,    0.55f)),
    FAIR_CLOUDY(2.5f,  new Layer(ShapeType.STRATOCUMULUS, 0.0f), new Layer(ShapeType.ALTOCUMULUS, 0.25f), new Layer(ShapeType.CUMULUS, 0.4f)),
    RAIN(3.5f,  new Layer(ShapeType.NIMBOSTRATUS, -0.28f), new Layer(ShapeType.STRATUS, -0.05f)),
    STORM(5.5f, new Layer(ShapeType.CUMULONIMBUS, 0.12f), new Layer(ShapeType.NIMBOSTRATUS, -0.18f), new Layer(ShapeType.STRATUS, -0.08f)),
    ORCAN(10.0f, new Layer(ShapeType.CUMULONIMBUS, -0.1f), new Layer(ShapeType.NIMBOSTRATUS, -0.32f), new Layer(ShapeType.STRATUS, -0.22f));

    public final float windSpeed;
    public final Layer[] layers;

    public record Layer(ShapeType type, float coverage) {}

    /**
     * The varargs array is stored as passed, so layers is one mutable array shared by every
     * reader, including DynamicSkies.ungated.
     */
    WeatherState(float windSpeed, Layer... layers) {
        this.windSpeed = windSpeed;
        this.layers = layers;
    }
}
