/*
 * Tests RealWeather's background fetch against a local server started once for the class, whose
 * URL goes through the dyclouds.weather.url property. forceRefresh and requestRefresh start
 * fetches, isFetching tells whether one is running, and latest and lastError hold the outcome.
 * Each test therefore waits through await before reading them, and a test that changes the URL
 * restores it because RealWeather's state is static.
 */
package mobius.dyclouds.realweather;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebServices;

class RealWeatherTest {
    static HttpServer server;

    @BeforeAll
    static void up() throws Exception {
        server = WebServices.start(0);
        System.setProperty("dyclouds.weather.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/forecast");
    }

    @AfterAll
    static void down() {
        server.stop(0);
    }

    static RealWeather.Snapshot await() throws InterruptedException {
        // Polls for up to 1000 × 10 ms = 10 s.
        for (int i = 0; i < 1000 && RealWeather.isFetching(); i++) {
            Thread.sleep(10);
        }
        assertFalse(RealWeather.isFetching());
        return RealWeather.latest();
    }

    @Test
    void gridIsCentredOnTheRequestedPointWithRowZeroSouth() throws Exception {
        RealWeather.forceRefresh(48.0, 11.0, 200.0);
        RealWeather.Snapshot s = await();
        assertNull(RealWeather.lastError());
        assertEquals(48.0, s.lat());
        assertEquals(11.0, s.lon());
        // Cell 12 is row 2, column 2, the middle of the 25 cells laid out row by row.
        assertSame(s.cells()[12], s.center());
        // Hours since the epoch, the time argument passed to WebServices.cloud.
        double h = System.currentTimeMillis() / 3_600_000.0;
        for (int j = 0; j < 5; j++) {
            for (int i = 0; i < 5; i++) {
                // Rows step north and columns east by 40 km, using 111.32 km per degree of
                // latitude and 111.32 × cos 48° ≈ 74.5 km per degree of longitude. Row 0 is
                // therefore 80 km, about 0.719°, south of 48.
                double lat = 48.0 + (j - 2) * 40.0 / 111.32;
                double lon = 11.0 + (i - 2) * 40.0 / (111.32 * Math.cos(Math.toRadians(48.0)));
                assertEquals(WebServices.cloud(lat, lon, h), s.cells()[j * 5 + i].cloudTotal(), 0.011, "cell " + j + "," + i);
            }
        }
    }

    @Test
    void refetchesOnlyAfterTheTtlOrAMove() throws Exception {
        RealWeather.forceRefresh(10.0, 20.0, 100.0);
        RealWeather.Snapshot first = await();
        // The same point within a 60 s TTL must not start a fetch, and the old snapshot stays.
        RealWeather.requestRefresh(10.0, 20.0, 100.0, 60_000L);
        assertFalse(RealWeather.isFetching());
        assertSame(first, RealWeather.latest());

        // Moving 0.5° of latitude triggers a fetch even though the TTL has not run out.
        RealWeather.requestRefresh(10.5, 20.0, 100.0, 60_000L);
        RealWeather.Snapshot moved = await();
        assertEquals(10.5, moved.lat());

        // After 30 ms a 20 ms TTL has expired, so the same point is fetched again and yields a new
        // snapshot.
        Thread.sleep(30);
        RealWeather.requestRefresh(10.5, 20.0, 100.0, 20L);
        assertNotSame(moved, await());
    }

    @Test
    void serverDownRecordsTheErrorAndDropsTheData() throws Exception {
        HttpServer dead = WebServices.start(0);
        dead.stop(0);
        String url = System.getProperty("dyclouds.weather.url");
        System.setProperty("dyclouds.weather.url", "http://127.0.0.1:" + dead.getAddress().getPort() + "/v1/forecast");
        try {
            RealWeather.forceRefresh(30.0, 30.0, 100.0);
            // A failed fetch must clear latest rather than keep older data, and must record an
            // error.
            assertNull(await());
            assertNotNull(RealWeather.lastError());
            RealWeather.requestRefresh(30.0, 30.0, 100.0, 600_000L);
            // Within the 600 s TTL the failed point is not fetched again.
            assertFalse(RealWeather.isFetching(), "a failure is not retried at once");
        } finally {
            // Restores the live URL so that later tests in the class still reach the running
            // server.
            System.setProperty("dyclouds.weather.url", url);
        }
    }
}
