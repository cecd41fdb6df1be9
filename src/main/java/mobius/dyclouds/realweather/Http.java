/*
 * Shared web plumbing for the realweather classes: worker() gives each caller its own
 * single-thread daemon executor, get() performs a blocking GET on the one shared client and
 * returns the body bytes or throws IOException, and describe() turns a failure into short
 * player-facing text.
 */
package mobius.dyclouds.realweather;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The web access shared by the Real Life classes: one background thread each and a plain GET. */
final class Http {
    /**
     * Connecting may take up to 8 s; redirects are followed except from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build();

    private Http() {}

    static ExecutorService worker(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Dynamic Clouds " + name);
            // Daemon threads let the JVM exit even while a fetch is queued or running.
            t.setDaemon(true);
            return t;
        });
    }

    static byte[] get(String url) throws IOException {
        URI uri = URI.create(url);
        // This 20 s limit bounds the wait for the response, on top of the connect timeout.
        HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20))
                .header("User-Agent", "DynamicClouds-mod").GET().build();
        try {
            HttpResponse<byte[]> res = CLIENT.send(req, HttpResponse.BodyHandlers.ofByteArray());
            // Any status but 200, including other 2xx codes, becomes an IOException.
            if (res.statusCode() != 200) {
                throw new IOException("HTTP " + res.statusCode());
            }
            return res.body();
        } catch (ConnectException e) {
            throw new IOException("cannot reach " + uri.getAuthority(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the worker thread still sees it after the
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
    }

    /** A short text for an error shown to the player. */
    static String describe(Throwable e) {
        // Returns the first non-blank message along the cause chain, such as the "cannot reach
        // host" text wrapped above, and otherwise the outer exception's simple class name.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isBlank()) {
                return t.getMessage();
            }
        }
        return e.getClass().getSimpleName();
    }
}
