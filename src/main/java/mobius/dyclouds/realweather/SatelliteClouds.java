package mobius.dyclouds.realweather;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

import mobius.dyclouds.DynamicClouds;

/**
 * Live cloud coverage of the Real Life region from a satellite-imagery WMS (GetMap of a cloud layer as PNG,
 * base URL in system property {@code dyclouds.satellite.url}). Brightness above the dark ground becomes
 * coverage 0..1, resampled to a {@value #RES}x{@value #RES} grid.
 */
public final class SatelliteClouds {
    /** Coverage grid, row 0 the northern edge; the centre sits at world (centerWorldX, centerWorldZ). */
    public record Field(int res, float[] cover, double centerWorldX, double centerWorldZ, long fetchedAtMs) {}

    static final int RES = 128;
    /** Brightness of cloud-free ground; pixels at or below count as clear, white as full cover. */
    static final float GROUND = 0.25f;
    private static final int IMAGE_PX = 256;
    private static final String DEFAULT_URL = "https://gibs.earthdata.nasa.gov/wms/epsg4326/best/wms.cgi";
    private static final String LAYER = "VIIRS_SNPP_CorrectedReflectance_TrueColor";
    private static final ExecutorService WORKER = Http.worker("satellite");

    private static volatile Field latest;
    private static volatile boolean fetching;
    private static long requestedAtMs;
    private static int generation;

    private SatelliteClouds() {}

    public static Field latest() {
        return latest;
    }

    /** Drops the field and any fetch in flight (the region was re-anchored). */
    public static synchronized void clear() {
        latest = null;
        generation++;
        requestedAtMs = 0L;
    }

    /** Fetches the region unless a fetch is running or the last one began less than {@code ttlMs} ago. */
    public static synchronized void requestRefresh(double lat, double lon, double regionKm,
                                                   double camWX, double camWZ, long ttlMs) {
        long now = System.currentTimeMillis();
        if (fetching || now - requestedAtMs < ttlMs) {
            return;
        }
        fetching = true;
        requestedAtMs = now;
        int gen = generation;
        WORKER.execute(() -> {
            try {
                float[] cover = fetch(lat, lon, regionKm);
                synchronized (SatelliteClouds.class) {
                    if (gen == generation) {
                        long prev = latest != null ? latest.fetchedAtMs() : 0L;
                        latest = new Field(RES, cover, camWX, camWZ, Math.max(System.currentTimeMillis(), prev + 1));
                        double mean = 0;
                        for (float c : cover) {
                            mean += c / cover.length;
                        }
                        DynamicClouds.LOGGER.info(String.format(Locale.ROOT,
                                "[Dynamic Clouds] satellite clouds: %.1f km around %.3f, %.3f: %.0f%% cover",
                                regionKm, lat, lon, mean * 100));
                    }
                }
            } catch (Exception e) {
                DynamicClouds.LOGGER.warn("[Dynamic Clouds] satellite clouds fetch failed: {}", Http.describe(e));
            } finally {
                fetching = false;
            }
        });
    }

    private static float[] fetch(double lat, double lon, double regionKm) throws IOException {
        double la = Math.max(-85.0, Math.min(85.0, lat));
        double dLat = regionKm / 2.0 / 111.32;
        double dLon = dLat / Math.cos(Math.toRadians(la));
        String url = System.getProperty("dyclouds.satellite.url", DEFAULT_URL) + String.format(Locale.ROOT,
                "?SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=%s&STYLES=&SRS=EPSG:4326"
                        + "&BBOX=%.5f,%.5f,%.5f,%.5f&WIDTH=%d&HEIGHT=%d&FORMAT=image/png",
                LAYER, lon - dLon, la - dLat, lon + dLon, la + dLat, IMAGE_PX, IMAGE_PX);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Http.get(url)));
        if (img == null) {
            throw new IOException("not an image");
        }
        float[] cover = new float[RES * RES];
        for (int y = 0; y < RES; y++) {
            for (int x = 0; x < RES; x++) {
                float b = bilinear(img, (x + 0.5f) * img.getWidth() / RES - 0.5f,
                        (y + 0.5f) * img.getHeight() / RES - 0.5f);
                cover[y * RES + x] = Math.max(0f, Math.min(1f, (b - GROUND) / (1f - GROUND)));
            }
        }
        return cover;
    }

    private static float bilinear(BufferedImage img, float fx, float fy) {
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        float tx = fx - x0;
        float ty = fy - y0;
        float top = brightness(img, x0, y0) * (1 - tx) + brightness(img, x0 + 1, y0) * tx;
        float bottom = brightness(img, x0, y0 + 1) * (1 - tx) + brightness(img, x0 + 1, y0 + 1) * tx;
        return top * (1 - ty) + bottom * ty;
    }

    /** Luma 0..1 of a pixel, coordinates clamped to the image. */
    private static float brightness(BufferedImage img, int x, int y) {
        int rgb = img.getRGB(Math.max(0, Math.min(img.getWidth() - 1, x)), Math.max(0, Math.min(img.getHeight() - 1, y)));
        return (0.299f * (rgb >> 16 & 255) + 0.587f * (rgb >> 8 & 255) + 0.114f * (rgb & 255)) / 255f;
    }
}
