/*
 * Checks MapTiles' conversions between degrees and pixels at a zoom level, and the fetching of one
 * tile into a texture. The expected values follow 256-pixel tiles that double per zoom level. At
 * zoom 0, longitude 0 is pixel 128; at zoom 3 the equator is at 128 × 8 = 1024; and latitude
 * 85.05112878 is pixel 0, the top edge.
 */
package mobius.dyclouds.realweather;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import standin.WebServices;

class MapTilesTest {
    @Test
    void pixelsAndDegreesRoundTrip() {
        assertEquals(128.0, MapTiles.lonToPx(0, 0), 1e-9);
        assertEquals(128.0 * 8, MapTiles.latToPx(0, 3), 1e-9);
        assertEquals(0.0, MapTiles.latToPx(85.05112878, 0), 1e-4);
        for (int z : new int[] {2, 7, 12}) {
            for (double d : new double[] {-84.9, -0.1278, 51.5074, 84.9}) {
                assertEquals(d, MapTiles.pxToLat(MapTiles.latToPx(d, z), z), 1e-9);
                // Doubling d reaches ±169.8 of longitude, while latitude stays at ±84.9, inside
                // the mapped range.
                assertEquals(d * 2, MapTiles.pxToLon(MapTiles.lonToPx(d * 2, z), z), 1e-9);
            }
        }
    }

    @Test
    void fetchedTileBecomesATextureAndOffMapTilesAreNull() throws Exception {
        // Zoom 2 has 4 tiles per row, numbered 0 to 3, so x = 4 and y = −1 are off the map and
        // give null.
        assertNull(MapTiles.tile(2, 4, 0));
        assertNull(MapTiles.tile(2, 0, -1));
        HttpServer server = WebServices.start(0);
        System.setProperty("dyclouds.tiles.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/tiles");
        try {
            Identifier id = null;
            // tile returns null until its fetch completes, so the loop polls for up to 10 s.
            for (int i = 0; i < 1000 && (id = MapTiles.tile(3, 4, 2)) == null; i++) {
                Thread.sleep(10);
            }
            assertNotNull(id);
            DynamicTexture tex = (DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(id);
            assertEquals(256, tex.getPixels().getWidth());
            assertEquals(256, tex.getPixels().getHeight());
            // A second request for the same tile returns the same Identifier, not a new texture.
            assertSame(id, MapTiles.tile(3, 4, 2));
        } finally {
            server.stop(0);
        }
    }
}
