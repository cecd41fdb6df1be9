/*
 * Checks WindController's speed, angle and wind-sound volume against the config and, when Real
 * Life weather is on, against a snapshot fetched from a local server. setUp sets distinctive
 * configured values, 7 and 123 with dynamic wind off, so that a fallback to them can be
 * recognised. tearDown puts back the values the file marks as defaults.
 */
package mobius.dyclouds.client.weather;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import mobius.dyclouds.TestConfig;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.realweather.RealWeather;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebServices;

/** Wind job (7): Real Life wind, its fallback and the wind sound's volume rule. */
class WindControllerTest {
    @TempDir
    static Path dir;
    DynamicCloudsConfig cfg;

    @BeforeEach
    void setUp() {
        cfg = TestConfig.in(dir);
        cfg.dynamicWind = false;
        cfg.windSpeed = 7f;
        cfg.windAngle = 123f;
    }

    @AfterEach
    void tearDown() {
        cfg.dynamicWind = true;   // the defaults
        cfg.windSpeed = 1.5f;
        cfg.windAngle = 45f;
        cfg.realLifeWeather = false;
    }

    /** Fetches the grid from a stand-in server (stopped first when {@code down}) and waits for the answer. */
    static RealWeather.Snapshot fetch(boolean down) throws Exception {
        HttpServer server = WebServices.start(0);
        // With down true, the server stops before the fetch, so its port refuses connections and
        // the fetch fails; the port is still read afterwards to build the URL.
        if (down) {
            server.stop(0);
        }
        System.setProperty("dyclouds.weather.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/forecast");
        try {
            RealWeather.forceRefresh(40.0, -3.0, 200.0);
            for (int i = 0; i < 1000 && RealWeather.isFetching(); i++) {
                Thread.sleep(10);
            }
            // Confirms the fetch really ended rather than timing out, so latest() reflects its
            // outcome.
            assertFalse(RealWeather.isFetching());
            return RealWeather.latest();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void realLifeWindIsTheCentresObservationBlowingAwayFromItsSource() throws Exception {
        RealWeather.Sample c = fetch(false).center();
        cfg.realLifeWeather = true;
        assertEquals(c.windSpeed(), WindController.speed());
        // Adding 180 turns the direction the wind comes from into the direction it blows toward: a
        // 270 source gives (270 + 180) % 360 = 90.
        assertEquals((c.windDir() + 180f) % 360f, WindController.angle());
    }

    @Test
    void withoutASnapshotRealLifeFallsBackToTheConfiguredWind() throws Exception {
        // A failed fetch leaves no snapshot, which is the case the fallback covers.
        assertNull(fetch(true));
        cfg.realLifeWeather = true;
        assertEquals(7f, WindController.speed());
        assertEquals(123f, WindController.angle());
    }

    @Test
    void windSoundIsSilentUpToTwoAndFullFromEight() {
        cfg.windSpeed = 2f;
        assertEquals(0f, WindController.windSoundVolume());
        cfg.windSpeed = 8f;
        // At speed 8 the volume is 0.8, so full volume is 0.8 rather than 1.
        assertEquals(0.8f, WindController.windSoundVolume(), 1e-6f);
    }
}
