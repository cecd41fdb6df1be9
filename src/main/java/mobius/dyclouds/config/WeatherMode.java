/*
 * Weather setting chosen by the user: AUTO carries a null state, and every other constant pins the
 * WeatherState of the same name.
 */
package mobius.dyclouds.config;

public enum WeatherMode {
    AUTO(null),
    EXTREMELY_SUNNY(WeatherState.EXTREMELY_SUNNY),
    SUNNY(WeatherState.SUNNY),
    FAIR_CLOUDY(WeatherState.FAIR_CLOUDY),
    RAIN(WeatherState.RAIN),
    STORM(WeatherState.STORM),
    ORCAN(WeatherState.ORCAN);

    public final WeatherState state;

    WeatherMode(WeatherState state) {
        this.state = state;
    }
}
