/*
 * Pins how WmoWeather turns a WMO weather code and wind speed into a WeatherState stage and into a
 * readable description. Each sample varies only the code and the wind.
 */
package mobius.dyclouds.realweather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import mobius.dyclouds.config.WeatherState;

import org.junit.jupiter.api.Test;

class WmoWeatherTest {
    static RealWeather.Sample sample(int code, float wind) {
        return new RealWeather.Sample(0f, 0.5f, wind, 270f, 12f, code);
    }

    @Test
    void codeGroupsGiveTheirStages() {
        // Each group lists the codes that must give the stage at the same index. Wind 5 keeps
        // every case below the wind escalation tested next.
        int[][] groups = {{0}, {1}, {2, 3, 45, 48}, {51, 55, 61, 65, 67, 71, 77, 80, 82, 86}, {95}, {96, 99}};
        WeatherState[] stages = {WeatherState.EXTREMELY_SUNNY, WeatherState.SUNNY, WeatherState.FAIR_CLOUDY,
                WeatherState.RAIN, WeatherState.STORM, WeatherState.ORCAN};
        for (int g = 0; g < groups.length; g++) {
            for (int code : groups[g]) {
                assertEquals(stages[g], WmoWeather.toStage(sample(code, 5f)), "code " + code);
            }
        }
    }

    @Test
    void strongWindEscalates() {
        // At wind 25, thunderstorm code 95 rises to ORCAN while rain code 63 stays RAIN. Overcast
        // code 3 still reaches ORCAN at wind 33.
        assertEquals(WeatherState.ORCAN, WmoWeather.toStage(sample(95, 25f)));
        assertEquals(WeatherState.RAIN, WmoWeather.toStage(sample(63, 25f)));
        assertEquals(WeatherState.ORCAN, WmoWeather.toStage(sample(3, 33f)));
    }

    @Test
    void descriptionsMatchTheReadout() {
        assertEquals("Clear sky", WmoWeather.describe(sample(0, 3f)));
        assertEquals("Moderate rain", WmoWeather.describe(sample(63, 3f)));
        assertEquals("Heavy snow showers", WmoWeather.describe(sample(86, 3f)));
        assertEquals("Thunderstorm with heavy hail", WmoWeather.describe(sample(99, 3f)));
        // Wind 26 changes the text for code 95, while the other cases use wind 3.
        assertEquals("Thunderstorm, storm-force wind", WmoWeather.describe(sample(95, 26f)));
    }
}
