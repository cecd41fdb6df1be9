package mobius.dyclouds.realweather;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import mobius.dyclouds.DynamicClouds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Web-Mercator slippy-map tiles (256 px, {@code z/x/y.png} below the base URL in system property
 * {@code dyclouds.tiles.url}). Tiles download and decode in the background and become textures on the
 * thread that asks for them (the render thread); failed tiles wait before being asked for again.
 */
public final class MapTiles {
    private static final String DEFAULT_URL = "https://tile.openstreetmap.org";
    private static final long RETRY_MS = 30_000L;
    private static final ExecutorService WORKER = Http.worker("map tiles");

    /** A tile's state: decoded image waiting for its texture, the registered texture's id, or a failure time. */
    private static final class Tile {
        volatile NativeImage image;
        volatile Identifier id;
        volatile long failedAtMs;
        volatile boolean loading;
    }

    private static final Map<String, Tile> TILES = new ConcurrentHashMap<>();

    private MapTiles() {}

    private static double worldPx(int z) {
        return 256.0 * (1L << z);
    }

    public static double lonToPx(double lon, int z) {
        return (lon + 180.0) / 360.0 * worldPx(z);
    }

    public static double latToPx(double lat, int z) {
        double r = Math.toRadians(lat);
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * worldPx(z);
    }

    public static double pxToLon(double px, int z) {
        return px / worldPx(z) * 360.0 - 180.0;
    }

    public static double pxToLat(double py, int z) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * py / worldPx(z)))));
    }

    /** The texture of tile (z, x, y), or null while it loads, after a failure, or when x/y are off the map. */
    public static Identifier tile(int z, int x, int y) {
        if (z < 0 || z > 19 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
            return null;
        }
        String key = z + "/" + x + "/" + y;
        Tile t = TILES.computeIfAbsent(key, k -> new Tile());
        if (t.id != null) {
            return t.id;
        }
        NativeImage img = t.image;
        if (img != null) {
            Identifier id = DynamicClouds.id("map_tile/" + key);
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "map tile " + key, img));
            t.image = null;
            t.id = id;
            return id;
        }
        if (!t.loading && System.currentTimeMillis() - t.failedAtMs >= RETRY_MS) {
            t.loading = true;
            WORKER.execute(() -> {
                try {
                    byte[] png = Http.get(System.getProperty("dyclouds.tiles.url", DEFAULT_URL) + "/" + key + ".png");
                    t.image = NativeImage.read(new ByteArrayInputStream(png));
                } catch (Exception e) {
                    t.failedAtMs = System.currentTimeMillis();
                    DynamicClouds.LOGGER.warn("[Dynamic Clouds] map tile {} failed: {}", key, Http.describe(e));
                } finally {
                    t.loading = false;
                }
            });
        }
        return null;
    }
}
