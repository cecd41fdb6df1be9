// Stand-in for the public current-weather API (Open-Meteo style), the satellite WMS and the map-tile server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * One HTTP server on 127.0.0.1: {@code /v1/forecast} (current observations per requested point), {@code /wms}
 * (GetMap: a cloud image of the box, dark ground under white cloud) and {@code /tiles/z/x/y.png} (a map tile:
 * land and sea with a graticule). Every answer is computed from the request and the clock by one smooth weather
 * function of position and time.
 */
public final class WebServices {
    private WebServices() {}

    public static void main(String[] args) throws IOException {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        System.out.println("Stand-in web services on " + base + "; start the client with:\n  -Ddyclouds.weather.url="
                + base + "/v1/forecast -Ddyclouds.satellite.url=" + base + "/wms -Ddyclouds.tiles.url=" + base + "/tiles");
    }

    /** Starts the server on the port (0: any free port); stop it with {@code stop(0)}. */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/v1/forecast", ex -> handle(ex, () -> forecast(query(ex))));
        s.createContext("/wms", ex -> handle(ex, () -> wms(query(ex))));
        s.createContext("/tiles/", ex -> handle(ex, () -> tile(ex.getRequestURI().getPath().substring(7))));
        s.start();
        return s;
    }

    // --- the weather function (degrees, hours since the epoch) ---

    /** Cloud cover 0..1: drifting waves from synoptic (~20 deg) down to a few km. */
    public static double cloud(double lat, double lon, double h) {
        // Weather here is a smooth synthetic function of latitude, longitude and hours since the
        // epoch, not model data as the real API serves, so it gives the same values for the same
        // place and time.
        double v = 0.5 + 0.35 * Math.sin(0.31 * lon - 0.08 * h) * Math.cos(0.27 * lat + 0.05 * h)
                + 0.2 * Math.sin(1.3 * lon + 0.9 * lat + 0.3 * h)
                + 0.12 * Math.sin(4.1 * lon - 3.3 * lat - 0.7 * h) * Math.sin(3.7 * lat + 2.9 * lon)
                + 0.08 * Math.sin(17 * lon + 13 * lat + h) * Math.cos(19 * lat - 11 * lon)
                + 0.05 * Math.sin(71 * lon - 53 * lat + 2 * h) * Math.cos(67 * lat + 59 * lon);
        return Math.max(0, Math.min(1, v));
    }

    static double precip(double cloud) {
        return Math.max(0, cloud - 0.7) * 25;
    }

    static double wind(double lat, double lon, double h, double precip) {
        return 2 + 10 * (0.5 + 0.5 * Math.sin(0.2 * lon + 0.35 * lat - 0.04 * h)) + 2.5 * precip;
    }

    static double temp(double lat, double lon, double h, double cloud) {
        return 32 - 0.5 * Math.abs(lat) + 6 * Math.sin(2 * Math.PI * h / 24 + Math.toRadians(lon)) - 4 * cloud;
    }

    /** The WMO code of the observation: thunder with heavy rain and wind, rain or snow by amount, else by cover. */
    static int wmo(double cloud, double precip, double wind, double temp) {
        if (precip > 4 && wind > 14) {
            return precip > 6.5 ? 99 : precip > 5.5 ? 96 : 95;
        }
        if (precip > 0.1) {
            return (temp < 0 ? 71 : 61) + (precip < 1 ? 0 : precip < 3 ? 2 : 4);
        }
        return cloud < 0.1 ? 0 : cloud < 0.3 ? 1 : cloud < 0.7 ? 2 : 3;
    }

    static double hours() {
        return System.currentTimeMillis() / 3_600_000.0;
    }

    static boolean land(double lat, double lon) {
        double a = Math.toRadians(lat);
        double o = Math.toRadians(lon);
        return Math.sin(2 * o + 0.5) * Math.cos(2.5 * a) + 0.5 * Math.sin(5 * o - 3 * a + 1)
                + 0.25 * Math.sin(0.3 * lon + 0.4 * lat) + 0.12 * Math.sin(1.7 * lon - 1.3 * lat) > 0.2;
    }

    // --- handlers ---

    private static byte[] forecast(Map<String, String> q) {
        String[] lats = need(q, "latitude").split(",");
        String[] lons = need(q, "longitude").split(",");
        if (lats.length != lons.length) {
            throw new IllegalArgumentException("Parameter 'latitude' and 'longitude' must have the same number of elements");
        }
        String[] vars = need(q, "current").split(",");
        // Any wind_speed_unit other than ms gives km/h here, while Open-Meteo also accepts mph and
        // kn.
        double toUnit = "ms".equals(q.get("wind_speed_unit")) ? 1 : 3.6;
        double h = hours();
        String time = Instant.now().truncatedTo(ChronoUnit.MINUTES).toString().replace(":00Z", "");
        StringBuilder out = new StringBuilder(lats.length > 1 ? "[" : "");
        for (int k = 0; k < lats.length; k++) {
            double lat = Double.parseDouble(lats[k]);
            double lon = Double.parseDouble(lons[k]);
            double c = cloud(lat, lon, h);
            double p = precip(c);
            double w = wind(lat, lon, h, p);
            double t = temp(lat, lon, h, c);
            // Each point echoes its requested coordinates and carries only current, unlike
            // Open-Meteo, which snaps to its grid and adds fields such as current_units, timezone
            // and elevation.
            out.append(k > 0 ? "," : "").append(String.format(Locale.ROOT,
                    "{\"latitude\":%.4f,\"longitude\":%.4f,\"current\":{\"time\":\"%s\",\"interval\":900", lat, lon, time));
            for (String v : vars) {
                Object val = switch (v) {
                    case "cloud_cover" -> Math.round(c * 100);
                    case "precipitation" -> Math.round(p * 10) / 10.0;
                    case "wind_speed_10m" -> Math.round(w * toUnit * 10) / 10.0;
                    case "wind_direction_10m" -> Math.round((610 + 70 * Math.sin(0.15 * lon - 0.1 * lat + 0.03 * h)) % 360);
                    case "temperature_2m" -> Math.round(t * 10) / 10.0;
                    case "weather_code" -> wmo(c, p, w, t);
                    default -> throw new IllegalArgumentException("Cannot initialize current variable from invalid String value " + v);
                };
                out.append(",\"").append(v).append("\":").append(val);
            }
            out.append("}}");
        }
        return out.append(lats.length > 1 ? "]" : "").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] wms(Map<String, String> q) throws IOException {
        // Only the WMS 1.1.1 form is read, with SRS and a lon,lat BBOX; VERSION, SERVICE, LAYERS
        // and STYLES are ignored, and CRS as in WMS 1.3.0 is refused as a missing SRS. Errors come
        // back as JSON with status 400, not as an OGC service exception.
        if (!"GetMap".equalsIgnoreCase(need(q, "REQUEST")) || !"EPSG:4326".equals(need(q, "SRS"))
                || !"image/png".equals(need(q, "FORMAT"))) {
            throw new IllegalArgumentException("only GetMap in EPSG:4326 as image/png");
        }
        String[] b = need(q, "BBOX").split(",");
        double minLon = Double.parseDouble(b[0]), minLat = Double.parseDouble(b[1]);
        double maxLon = Double.parseDouble(b[2]), maxLat = Double.parseDouble(b[3]);
        int w = Integer.parseInt(need(q, "WIDTH"));
        int hgt = Integer.parseInt(need(q, "HEIGHT"));
        if (w < 1 || hgt < 1 || w > 4096 || hgt > 4096) {
            throw new IllegalArgumentException("bad WIDTH/HEIGHT");
        }
        double h = hours();
        BufferedImage img = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < hgt; y++) {
            double lat = maxLat - (y + 0.5) / hgt * (maxLat - minLat);
            for (int x = 0; x < w; x++) {
                int g = (int) Math.round(64 + 191 * cloud(lat, minLon + (x + 0.5) / w * (maxLon - minLon), h));
                img.setRGB(x, y, g << 16 | g << 8 | g);
            }
        }
        return png(img);
    }

    private static byte[] tile(String zxy) throws IOException {
        String[] p = zxy.replace(".png", "").split("/");
        int z = Integer.parseInt(p[0]), tx = Integer.parseInt(p[1]), ty = Integer.parseInt(p[2]);
        if (z < 0 || z > 19 || tx < 0 || ty < 0 || tx >= 1 << z || ty >= 1 << z) {
            return null;
        }
        double world = 256.0 * (1L << z);
        double step = z <= 2 ? 30 : z <= 4 ? 10 : z <= 6 ? 5 : z <= 8 ? 1 : z <= 10 ? 0.25 : 0.05;
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++) {
            double lat0 = lat((ty * 256 + y) / world), lat1 = lat((ty * 256 + y + 1) / world);
            boolean latLine = Math.floor(lat0 / step) != Math.floor(lat1 / step);
            for (int x = 0; x < 256; x++) {
                double lon0 = (tx * 256 + x) / world * 360 - 180, lon1 = (tx * 256 + x + 1) / world * 360 - 180;
                boolean line = latLine || Math.floor(lon0 / step) != Math.floor(lon1 / step);
                img.setRGB(x, y, line ? 0xC8C8C8 : land((lat0 + lat1) / 2, (lon0 + lon1) / 2) ? 0x6A9A52 : 0x4A78B0);
            }
        }
        return png(img);
    }

    private static double lat(double yFrac) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * yFrac))));
    }

    // --- plumbing ---

    private interface Body {
        byte[] get() throws IOException;
    }

    private static void handle(HttpExchange ex, Body body) throws IOException {
        int code = 200;
        byte[] out;
        try {
            out = body.get();
            if (out == null) {
                code = 404;
                out = "no such tile".getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            code = 400;
            out = String.format("{\"error\":true,\"reason\":\"%s\"}", String.valueOf(e.getMessage()).replace('"', '\'')).getBytes(StandardCharsets.UTF_8);
        }
        boolean image = code == 200 && !ex.getRequestURI().getPath().startsWith("/v1/");
        ex.getResponseHeaders().set("Content-Type", image ? "image/png" : "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) {
            throw new IllegalArgumentException("missing parameter " + key);
        }
        return v;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
