package mobius.dyclouds.realweather;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import mobius.dyclouds.DynamicClouds;

/**
 * Live current weather on a 5x5 grid spanning the Real Life region, fetched in the background from an
 * Open-Meteo style current-weather API (base URL: system property {@code dyclouds.weather.url}).
 */
public final class RealWeather {
    /** One observation. Wind in m/s, direction it blows from in degrees; {@code wmo} the WMO weather code. */
    public record Sample(float precipMm, float cloudTotal, float windSpeed, float windDir, float tempC, int wmo) {}

    /** A grid around ({@code lat}, {@code lon}): {@code cells} row-major, row 0 the southern edge, west first. */
    public record Snapshot(double lat, double lon, Sample[] cells) {
        public Sample center() {
            return cells[N * N / 2];
        }
    }

    static final int N = 5;
    private static final String DEFAULT_URL = "https://api.open-meteo.com/v1/forecast";
    private static final String FIELDS =
            "cloud_cover,precipitation,wind_speed_10m,wind_direction_10m,temperature_2m,weather_code";
    /** Failed fetches are retried after at most this long. */
    private static final long RETRY_MS = 30_000L;

    private static final ExecutorService WORKER = Http.worker("weather");
    private static final AtomicInteger pending = new AtomicInteger();
    private static volatile Snapshot latest;
    private static volatile String lastError;
    // the last requested grid and when it was asked for (for the TTL / moved checks)
    private static double reqLat = Double.NaN;
    private static double reqLon;
    private static double reqKm;
    private static long reqAtMs;

    private RealWeather() {}

    public static Snapshot latest() {
        return latest;
    }

    public static boolean isFetching() {
        return pending.get() > 0;
    }

    public static String lastError() {
        return lastError;
    }

    /** Fetches when the grid moved or the last fetch is older than {@code ttlMs} (failures: 30 s at most). */
    public static synchronized void requestRefresh(double lat, double lon, double regionKm, long ttlMs) {
        boolean moved = lat != reqLat || lon != reqLon || regionKm != reqKm;
        long wait = lastError != null ? Math.min(ttlMs, RETRY_MS) : ttlMs;
        if (!moved && (isFetching() || System.currentTimeMillis() - reqAtMs < wait)) {
            return;
        }
        forceRefresh(lat, lon, regionKm);
    }

    public static synchronized void forceRefresh(double lat, double lon, double regionKm) {
        reqLat = lat;
        reqLon = lon;
        reqKm = regionKm;
        reqAtMs = System.currentTimeMillis();
        pending.incrementAndGet();
        WORKER.execute(() -> {
            try {
                latest = fetch(lat, lon, regionKm);
                lastError = null;
            } catch (Exception e) {
                latest = null;   // no live data: the game falls back to its internal weather
                lastError = Http.describe(e);
                DynamicClouds.LOGGER.warn("[Dynamic Clouds] Real Life weather fetch failed: {}", lastError);
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    private static Snapshot fetch(double lat, double lon, double regionKm) throws Exception {
        StringBuilder lats = new StringBuilder();
        StringBuilder lons = new StringBuilder();
        double step = regionKm / N;
        for (int j = 0; j < N; j++) {
            for (int i = 0; i < N; i++) {
                double la = Math.max(-89.9, Math.min(89.9, lat + (j - N / 2) * step / 111.32));
                double lo = lon + (i - N / 2) * step / (111.32 * Math.cos(Math.toRadians(lat)));
                lo = ((lo + 540.0) % 360.0) - 180.0;
                lats.append(lats.length() > 0 ? "," : "").append(String.format(Locale.ROOT, "%.4f", la));
                lons.append(lons.length() > 0 ? "," : "").append(String.format(Locale.ROOT, "%.4f", lo));
            }
        }
        String url = System.getProperty("dyclouds.weather.url", DEFAULT_URL) + "?latitude=" + lats
                + "&longitude=" + lons + "&current=" + FIELDS + "&wind_speed_unit=ms";
        JsonElement root = JsonParser.parseString(new String(Http.get(url), StandardCharsets.UTF_8));
        if (root.isJsonObject()) {
            JsonObject o = root.getAsJsonObject();
            if (o.has("reason")) {
                throw new IllegalStateException(o.get("reason").getAsString());
            }
        }
        if (!root.isJsonArray() || root.getAsJsonArray().size() != N * N) {
            throw new IllegalStateException("expected " + N * N + " locations");
        }
        Sample[] cells = new Sample[N * N];
        for (int k = 0; k < cells.length; k++) {
            JsonObject c = root.getAsJsonArray().get(k).getAsJsonObject().getAsJsonObject("current");
            cells[k] = new Sample(c.get("precipitation").getAsFloat(), c.get("cloud_cover").getAsFloat() / 100f,
                    c.get("wind_speed_10m").getAsFloat(), c.get("wind_direction_10m").getAsFloat(),
                    c.get("temperature_2m").getAsFloat(), c.get("weather_code").getAsInt());
        }
        return new Snapshot(lat, lon, cells);
    }
}
