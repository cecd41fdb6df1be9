package mobius.dyclouds.realweather;

import mobius.dyclouds.config.WeatherState;

/**
 * Maps a live observation's WMO weather code to a weather stage and a description. Rules: 0 clear sky ->
 * EXTREMELY_SUNNY, 1 mainly clear -> SUNNY, 2-3 cloudy and 45/48 fog -> FAIR_CLOUDY, drizzle, rain and snow
 * (51-67, 71-77, 80-86) -> RAIN, thunderstorm 95 -> STORM, thunderstorm with hail (96, 99) -> ORCAN. Any wind of
 * hurricane force, or of storm force in a thunderstorm, also gives ORCAN. Unknown codes go by cloud cover.
 */
public final class WmoWeather {
    /** Beaufort 10 (storm) and 12 (hurricane force), m/s. */
    static final float STORM_WIND = 24.5f;
    static final float HURRICANE_WIND = 32.7f;

    private static final String[] INTENSITY = {"Light", "Moderate", "Heavy"};

    private WmoWeather() {}

    public static WeatherState toStage(RealWeather.Sample s) {
        int c = s.wmo();
        if (s.windSpeed() >= HURRICANE_WIND) {
            return WeatherState.ORCAN;
        }
        if (c >= 95 && c <= 99) {
            return c == 96 || c == 99 || s.windSpeed() >= STORM_WIND ? WeatherState.ORCAN : WeatherState.STORM;
        }
        if (c >= 51 && c <= 67 || c >= 71 && c <= 77 || c >= 80 && c <= 86) {
            return WeatherState.RAIN;
        }
        return switch (c) {
            case 0 -> WeatherState.EXTREMELY_SUNNY;
            case 1 -> WeatherState.SUNNY;
            case 2, 3, 45, 48 -> WeatherState.FAIR_CLOUDY;
            default -> s.cloudTotal() > 0.5f ? WeatherState.FAIR_CLOUDY : WeatherState.SUNNY;
        };
    }

    public static String describe(RealWeather.Sample s) {
        int c = s.wmo();
        String text = switch (c) {
            case 0 -> "Clear sky";
            case 1 -> "Mainly clear";
            case 2 -> "Partly cloudy";
            case 3 -> "Overcast";
            case 45 -> "Fog";
            case 48 -> "Rime fog";
            case 51, 53, 55 -> INTENSITY[(c - 51) / 2] + " drizzle";
            case 56, 57 -> "Freezing drizzle";
            case 61, 63, 65 -> INTENSITY[(c - 61) / 2] + " rain";
            case 66, 67 -> "Freezing rain";
            case 71, 73, 75 -> INTENSITY[(c - 71) / 2] + " snow";
            case 77 -> "Snow grains";
            case 80, 81, 82 -> INTENSITY[c - 80] + " rain showers";
            case 85, 86 -> INTENSITY[(c - 85) * 2] + " snow showers";
            case 95 -> "Thunderstorm";
            case 96 -> "Thunderstorm with hail";
            case 99 -> "Thunderstorm with heavy hail";
            default -> "Weather code " + c;
        };
        return s.windSpeed() >= STORM_WIND && toStage(s) == WeatherState.ORCAN ? text + ", storm-force wind" : text;
    }
}
