/*
 * Drives WeatherController tick by tick against a ClientLevel whose rain and thunder levels the
 * tests set directly, and checks which WeatherState it reports. The temp dir is static and
 * WeatherController is used through static calls, so state carries over between tests. For that
 * reason setUp forces SUNNY for one update before going back to AUTO, and tearDown restores the
 * options that tests change. run ticks the level and the controller together, while advance moves
 * only the level, so a test can jump close to a timing boundary and then let the controller see a
 * single tick.
 */
package mobius.dyclouds.client.weather;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import mobius.dyclouds.TestConfig;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.WeatherMode;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.realweather.RealWeather;
import mobius.dyclouds.realweather.WmoWeather;

import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebServices;

class WeatherControllerTest {
    /**
     * Tests assume escalation is decided ESCALATE_TICKS after a storm is first reported, and that
     * clear-sky stages hold for windows of DRIFT_TICKS of game time that start at its multiples.
     */
    static final long ESCALATE_TICKS = 2_400L, DRIFT_TICKS = 6_000L;   // WeatherController's timings
    @TempDir
    static Path dir;
    DynamicCloudsConfig cfg;
    ClientLevel level = new ClientLevel();

    @BeforeEach
    void setUp() {
        cfg = TestConfig.in(dir);
        cfg.aboveCloudsClear = false;
        cfg.weatherMode = WeatherMode.SUNNY;
        WeatherController.update(level, 1f);   // a forced mode forgets any storm of an earlier test
        cfg.weatherMode = WeatherMode.AUTO;
    }

    @AfterEach
    void tearDown() {
        cfg.realLifeWeather = cfg.realisticMode = false;
        cfg.aboveCloudsClear = true;
    }

    /** Ticks the level and the controller, returning the stage. */
    WeatherState run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The level ticks before the update so the controller reads this tick's time and
            // weather.
            level.tick();
            WeatherController.update(level, 1f);
        }
        return WeatherController.current();
    }

    /** Ticks only the level (time and weather) without asking the controller. */
    void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            level.tick();
        }
    }

    @Test
    void rainGivesRainAndThunderGivesStorm() {
        level.setWeather(1f, 0f);
        // run returns the stage after the last of the 100 ticks, so full rain without thunder must
        // settle on RAIN by then.
        assertEquals(WeatherState.RAIN, run(100));
        level.setWeather(1f, 1f);
        assertEquals(WeatherState.STORM, run(100));
    }

    @Test
    void aStormThatRollsOrcanEscalatesAfterEscalateTicks() {
        // Counts storms that escalated and storms that stayed; over 12 storms both must happen, so
        // escalation is not fixed either way.
        int orcan = 0, calm = 0;
        for (int storm = 0; storm < 12; storm++) {
            level.setWeather(1f, 1f);
            // Ticks until the controller first reports STORM, which fixes the tick the escalation
            // clock counts from; the game-time bound ends the test instead of looping forever.
            while (run(1) != WeatherState.STORM) {
                assertTrue(level.getGameTime() < 1_000_000L);
            }
            // After this jump and the next tick, the storm is exactly ESCALATE_TICKS (2400) ticks
            // old and must still be STORM; tick 2401 is the first that may show ORCAN.
            advance(ESCALATE_TICKS - 1);
            assertEquals(WeatherState.STORM, run(1));
            if (run(1) == WeatherState.ORCAN) {
                orcan++;
            } else {
                // A storm that did not escalate must stay STORM for 1000 more ticks, so the
                // decision is made once rather than retried each tick.
                assertEquals(WeatherState.STORM, run(1000));
                calm++;
            }
            // Clearing the weather must end both STORM and ORCAN within 100 ticks, so each of the
            // 12 rounds starts a fresh storm.
            level.setWeather(0f, 0f);
            WeatherState after = run(100);
            assertTrue(after != WeatherState.STORM && after != WeatherState.ORCAN, "the storm ends");
        }
        assertTrue(orcan > 0 && calm > 0, "orcan " + orcan + ", calm " + calm);
    }

    @Test
    void clearSkiesDriftByEpisode() {
        level.setWeather(0f, 0f);
        Set<WeatherState> seen = EnumSet.noneOf(WeatherState.class);
        for (int episode = 0; episode < 40; episode++) {
            // Moves to the next multiple of DRIFT_TICKS. From game time 6100 it advances 5900 to
            // 12000, then run(1) samples at 12001 and the later run(1) at 17999, so both samples
            // fall inside the window 12000 to 18000.
            advance(DRIFT_TICKS - level.getGameTime() % DRIFT_TICKS);
            WeatherState s = run(1);
            advance(DRIFT_TICKS - 3);
            assertEquals(s, run(1), "one stage per episode");
            seen.add(s);
        }
        // Across 40 windows, clear skies must reach exactly these three stages and no others.
        assertEquals(EnumSet.of(WeatherState.EXTREMELY_SUNNY, WeatherState.SUNNY, WeatherState.FAIR_CLOUDY), seen);
    }

    @Test
    void forcedModesOverrideTheLevel() {
        // The level keeps full thunder throughout, so every non-AUTO mode must override it on its
        // first update; m.state is the stage each mode forces.
        level.setWeather(1f, 1f);
        run(100);
        for (WeatherMode m : WeatherMode.values()) {
            if (m != WeatherMode.AUTO) {
                cfg.weatherMode = m;
                assertEquals(m.state, run(1));
            }
        }
    }

    @Test
    void realLifeFollowsTheCentresWmoCode() throws Exception {
        HttpServer server = WebServices.start(0);
        // The fetcher reads its URL from this system property, so pointing it at the local
        // server's port keeps the fetch off the network.
        System.setProperty("dyclouds.weather.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/forecast");
        try {
            cfg.realisticMode = cfg.realLifeWeather = true;
            RealWeather.forceRefresh(cfg.realLifeLat, cfg.realLifeLon, cfg.realLifeRegionKm());
            // Waits up to 1000 × 10 ms = 10 s for the fetch to end and a snapshot to exist.
            for (int i = 0; i < 1000 && (RealWeather.isFetching() || RealWeather.latest() == null); i++) {
                Thread.sleep(10);
            }
            WeatherState live = WmoWeather.toStage(RealWeather.latest().center());
            // Chooses whichever forced mode gives a stage other than the live one, so matching the
            // live stage shows that Real Life weather takes precedence over the mode.
            cfg.weatherMode = live == WeatherState.STORM ? WeatherMode.RAIN : WeatherMode.STORM;   // Real Life wins
            assertEquals(live, run(1));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
