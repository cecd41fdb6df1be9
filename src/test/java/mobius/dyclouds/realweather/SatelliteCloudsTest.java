/*
 * Checks that a satellite refresh, served by a local HTTP server named in the
 * dyclouds.satellite.url property, yields a 128 by 128 coverage field whose rows run north to
 * south. After polling for the asynchronous result, each cell is compared with WebServices.cloud
 * at that cell's latitude, longitude and hour.
 */
package mobius.dyclouds.realweather;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import standin.WebServices;

class SatelliteCloudsTest {
    @Test
    void coverageRunsNorthToSouthAndFollowsTheImage() throws Exception {
        HttpServer server = WebServices.start(0);
        System.setProperty("dyclouds.satellite.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/wms");
        try {
            SatelliteClouds.clear();
            SatelliteClouds.requestRefresh(45.0, 7.0, 60.0, 100.0, -50.0, 12_000L);
            for (int i = 0; i < 1000 && SatelliteClouds.latest() == null; i++) {
                Thread.sleep(10);
            }
            SatelliteClouds.Field f = SatelliteClouds.latest();
            assertEquals(128, f.res());
            assertEquals(100.0, f.centerWorldX());
            assertEquals(-50.0, f.centerWorldZ());
            // Half the box side in degrees: 30 / 111.32 ≈ 0.2695 of latitude. Longitude degrees
            // shrink by cos 45°, so dLon ≈ 0.381.
            double dLat = 30.0 / 111.32;
            double dLon = dLat / Math.cos(Math.toRadians(45.0));
            double h = System.currentTimeMillis() / 3_600_000.0;
            double err = 0;
            double flippedErr = 0;
            for (int y = 0; y < 128; y++) {
                // Row centres step south from the north edge, so y = 0 gives 45 + dLat·(1 − 1/128)
                // ≈ 45.267.
                double lat = 45.0 + dLat - (y + 0.5) / 128 * 2 * dLat;
                for (int x = 0; x < 128; x++) {
                    double lon = 7.0 - dLon + (x + 0.5) / 128 * 2 * dLon;
                    err = Math.max(err, Math.abs(f.cover()[y * 128 + x] - WebServices.cloud(lat, lon, h)));
                    flippedErr = Math.max(flippedErr, Math.abs(f.cover()[(127 - y) * 128 + x] - WebServices.cloud(lat, lon, h)));
                }
            }
            assertTrue(err < 0.03, "max error " + err);
            // The mirrored-row error must be large, so the first check could not also pass with
            // rows stored south to north.
            assertTrue(flippedErr > 0.1, "the image is not symmetric north-south");
        } finally {
            server.stop(0);
        }
    }
}
