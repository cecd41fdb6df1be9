/*
 * Checks that the clouds actually reach rendered frames by screenshotting a child client and
 * counting pale pixels, and by reading host.log for renderer messages. Each sky host gets its own
 * subdirectory, so two hosts in one test keep separate configs, logs and screenshots. The pixel
 * thresholds compare a run without the clouds against one with them: fewer than 100 pale pixels
 * counts as none, more than 3000 as clouds drawn.
 */
package mobius.dyclouds.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The voxel clouds (OpenGL, Vulkan) and the Iris shader-pack path, driven through the stand-in host (jobs 11, 12, 15). */
class RenderJobsTest {
    /**
     * Forces the FAIR_CLOUDY stage so there are clouds to see; the leading comma suits
     * HostTest.cfg.
     */
    private static final String CLOUDY = ", \"weatherMode\": \"FAIR_CLOUDY\"";
    @TempDir
    Path dir;

    /** A host in its own game dir looking up at the sky at 3 chunks render distance (vanilla clouds OFF). */
    private Host skyHost(String name, String fields, String... flags) throws Exception {
        Host h = new Host(Files.createDirectories(dir.resolve(name)), HostTest.cfg(CLOUDY + fields), true, flags);
        h.run("renderdistance 3");
        h.run("tp 0 100 0 0 -30");
        h.run("tick 5");
        return h;
    }

    /** Screenshots a frame and counts the grey-white pixels in its top third, where the sky is a saturated blue. */
    private static int cloudPixels(Host h) throws IOException {
        Path png = h.gameDir.resolve("frame.png");
        h.run("screenshot " + png);
        BufferedImage img = ImageIO.read(png.toFile());
        int n = 0;
        for (int y = 0; y < img.getHeight() / 3; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // Red is taken from bits 16 to 23 and blue from the low byte, and green is
                // ignored. A pixel counts when red exceeds 100 and blue exceeds red by less than
                // 40: (200, 200, 230) counts with a gap of 30, while (60, 120, 230) does not.
                int c = img.getRGB(x, y), r = c >> 16 & 255, b = c & 255;
                if (r > 100 && b - r < 40) n++;
            }
        }
        return n;
    }

    private static String log(Host h) throws IOException { return Files.readString(h.gameDir.resolve("host.log")); }

    @Test
    void voxelCloudsDrawnOnOpenGl() throws Exception {
        int without, with;
        // The disabled run comes first and gives the baseline, with vanilla clouds off at 3
        // chunks.
        try (Host h = skyHost("off", ", \"enabled\": false")) {
            without = cloudPixels(h);
        }
        try (Host h = skyHost("on", "")) {
            with = cloudPixels(h);
            String log = log(h);
            assertTrue(log.contains("voxel renderer loaded OK") && !log.contains("init FAILED"), log);
        }
        assertTrue(without < 100 && with > 3000, "cloud pixels without the mod " + without + ", with it " + with);
    }

    @Test
    void voxelCloudsMeshedAndDrawnOnVulkan() throws Exception {
        // [1-9]\d* rejects a count of 0, so the line must report at least one meshed chunk and at
        // least one face.
        Pattern drawn = Pattern.compile("vk diag: .*chunks=[1-9]\\d* .*faces=[1-9]");
        try (Host h = new Host(dir, HostTest.cfg(CLOUDY), true, "--vulkan")) {
            // Allows up to 60 s, ticking 20 at a time and rereading the log, until a diagnostic
            // line with work appears.
            long end = System.nanoTime() + 60_000_000_000L;
            while (!drawn.matcher(log(h)).find() && System.nanoTime() < end) h.run("tick 20");
            String log = log(h);
            assertTrue(drawn.matcher(log).find(), log);
            assertTrue(log.contains("Vulkan compute mesher ready"), log);
            // Lower-casing makes Failed or FAILED anywhere in the log fail the test as well.
            assertFalse(log.toLowerCase().contains("failed"), log);
        }
    }

    @Test
    void shaderPackGetsCloudsOnlyWithShaderSupport() throws Exception {
        // Even with a shader pack present, shaderSupport false must add no pass and leave the sky
        // free of clouds.
        try (Host h = skyHost("off", ", \"shaderSupport\": false", "--shaderpack")) {
            assertTrue(h.status().contains("passes []"), "no dynamic_clouds pass without shader support");
            assertTrue(cloudPixels(h) < 100, "nothing drawn into the pack's buffers or the frame");
        }
        try (Host h = skyHost("on", "", "--shaderpack")) {
            assertTrue(h.status().contains("passes [dynamic_clouds]"));
            assertTrue(cloudPixels(h) > 3000, "clouds reach the frame through the pack's composite");
        }
    }
}
