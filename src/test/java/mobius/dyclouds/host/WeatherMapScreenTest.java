/*
 * Drives the weather map screen inside a child client using the built-in config screen, with the
 * forecast, satellite and tile URLs pointed at a local server through -D properties. Tests open
 * the map from the config screen and tick until the screen listing shows what they wait for. They
 * then act with drag, scroll, click and key commands, and read the saved config JSON to see where
 * the map view and the Real Life point ended up. A server stopped before the host starts covers
 * the no-data message.
 */
package mobius.dyclouds.host;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import mobius.dyclouds.realweather.MapTiles;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebServices;

/** The weather map screen (job 5) through the host, built-in config screen, against the stand-in services. */
class WeatherMapScreenTest {
    static final String CFG = "{\"quality\": \"LOW\", \"cloudDistanceChunks\": 16}";
    @TempDir
    Path dir;

    static Host host(Path dir, int port) throws Exception {
        String b = "http://127.0.0.1:" + port;
        // The -D entries become JVM system properties of the child, so its fetchers use these
        // URLs.
        return new Host(dir, CFG, false, "-Ddyclouds.weather.url=" + b + "/v1/forecast",
                "-Ddyclouds.satellite.url=" + b + "/wms", "-Ddyclouds.tiles.url=" + b + "/tiles");
    }

    /** Ticks until the open screen's listing satisfies {@code ok} (at most 40 s); returns it. */
    static List<String> await(Host h, Predicate<List<String>> ok) throws Exception {
        List<String> s = h.run("screen");
        // Lists the screen again every 4 ticks until ok holds or 40 s pass; the assertion then
        // reports the last listing.
        for (long end = System.nanoTime() + 40_000_000_000L; !ok.test(s) && System.nanoTime() < end; ) {
            h.run("tick 4");
            s = h.run("screen");
        }
        assertTrue(ok.test(s), String.join("\n", s));
        return s;
    }

    static boolean has(List<String> s, String text) {
        return s.stream().anyMatch(l -> l.contains(text));
    }

    static JsonObject saved(Host h) throws Exception {
        return JsonParser.parseString(Files.readString(h.configFile())).getAsJsonObject();
    }

    static double d(JsonObject o, String k) {
        return o.get(k).getAsDouble();
    }

    @Test
    void tilesOverlayReadoutPanZoomPlaceToggleAndSave() throws Exception {
        HttpServer server = WebServices.start(0);
        try (Host h = host(dir, server.getAddress().getPort())) {
            h.run("config");
            h.click("Open weather map...");
            // Waits for at least one zoom 4 tile to be drawn and for the readout line.
            List<String> s = await(h, l -> has(l, "blit dynamic-clouds:map_tile/4/") && has(l, "|  region "));
            // Counts fills whose colour ends in ffffff or 3080ff and whose leading two hex digits
            // are not ff; there must be 25, one per cell of the 5 × 5 grid.
            assertEquals(25, s.stream().filter(l -> l.matches(".*drew fill .* (?!ff)\\p{XDigit}{2}(ffffff|3080ff)")).count());
            String readout = s.stream().filter(l -> l.contains("|  region ")).findFirst().orElseThrow();
            // %.3f turns the default point into "51.507, -0.128", which must begin the readout.
            assertTrue(readout.contains(String.format("\"%.3f, %.3f  |  ", 51.5074, -0.1278)) && readout.contains("% cloud  |  ")
                    && readout.matches(".* m/s  \\|  -?\\d+\\S+C  \\|  region \\d+ km\".*"), readout);

            h.run("drag 300 150 250 120");
            // The readout still shows the original point, so dragging pans only the map.
            assertTrue(has(h.run("screen"), String.format("%.3f, %.3f  |", 51.5074, -0.1278)), "a drag leaves the region");
            // Escape goes back to the config screen and saves the view: the centre has moved but
            // zoom stays 4.
            assertTrue(String.join("\n", h.run("key escape")).endsWith("screen Dynamic Clouds"));
            JsonObject v1 = saved(h);
            assertNotEquals(-0.1278, d(v1, "realLifeMapCenterLon"));
            assertNotEquals(51.5074, d(v1, "realLifeMapCenterLat"));
            assertEquals(4, d(v1, "realLifeMapZoom"));

            h.click("Open weather map...");
            h.run("scroll 100 80 1");   // zoom in about the pointer: the place under it stays under it
            // This click sets the Real Life point to the place under the pointer, which Done then
            // saves.
            h.run("click 100 80");
            h.click("Real Life: OFF");
            assertTrue(has(h.run("screen"), "\"Real Life: ON\""));
            assertTrue(String.join("\n", h.click("Done")).endsWith("screen Dynamic Clouds"));
            JsonObject v2 = saved(h);
            // Expected point: v1's centre shifted by the pointer's offset from (213.5, 115), that
            // is −113.5 and −35 pixels at zoom 4. The scroll must therefore keep that place under
            // the pointer.
            double lon = MapTiles.pxToLon(MapTiles.lonToPx(d(v1, "realLifeMapCenterLon"), 4) + 100 - (20 + 387 / 2.0), 4);
            double lat = MapTiles.pxToLat(MapTiles.latToPx(d(v1, "realLifeMapCenterLat"), 4) + 80 - (34 + 162 / 2.0), 4);
            assertEquals(lon, d(v2, "realLifeLon"), 1e-6);
            assertEquals(lat, d(v2, "realLifeLat"), 1e-6);
            // One scroll step moves the zoom from 4 to 5.
            assertEquals(5, d(v2, "realLifeMapZoom"));
            assertTrue(v2.get("realLifeWeather").getAsBoolean());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void serverDownFallsBackToInternalWeather() throws Exception {
        HttpServer dead = WebServices.start(0);
        // Stopped before the host starts, so every request to this port fails.
        dead.stop(0);
        try (Host h = host(dir, dead.getAddress().getPort())) {
            h.run("config");
            h.click("Open weather map...");
            List<String> s = await(h, l -> has(l, "No data ("));
            assertTrue(has(s, ") - falls back to internal weather\""), String.join("\n", s));
        }
    }
}
