/*
 * Drives StuckClouds.update over and over with a fixed camera and wind offset, then reads its body
 * count and packed uniform data to check capture against the ridge, release when the feature is
 * turned off, and evaporation once the wind turns away. setUp writes the config into a temporary
 * directory and copies the cumulus preset into an 11-float layer row. Each test then starts with
 * the region reset and no stuck bodies. tearDown clears the bodies again and puts back every
 * config field the tests change. One test samples CloudNoise.setStuck directly on cellular
 * morphologies, and one checks when TerrainHeightField rebuilds.
 */
package mobius.dyclouds.client.render;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;

import mobius.dyclouds.TestConfig;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stand-in ridge crest ~y 214 at x 160, z 0; cumulus deck mid y 200. Wind offset (4, 288) puts a maximum at (152, 0). */
class StuckCloudsTest {
    /**
     * Number of update calls each capture test makes before it checks anything; the assertions
     * rely on this many ticks being enough for a capture or release to settle.
     */
    static final int RECHECK_TICKS = 10;
    /**
     * Camera position and wind offset passed unchanged to every update call; the class comment's
     * maximum at x 152 follows from this wind offset.
     */
    static final double CAM_X = 160, CAM_Z = 0, WIND_X = 4, WIND_Z = 288;
    @TempDir
    static Path dir;
    /**
     * A fresh level per test instance; the height-field test checks that a different ClientLevel
     * instance forces a rebuild.
     */
    final ClientLevel world = new ClientLevel();
    DynamicCloudsConfig cfg;
    float[] layer;

    @BeforeEach
    void setUp() {
        // TestConfig.in installs a Platform whose config directory is the temp dir, so the config
        // is read from there and not from a real game directory.
        cfg = TestConfig.in(dir);
        cfg.stuckClouds = true;
        // Chained assignment sets both flags to false, so the wind stays fixed at the speed and
        // angle set below and captured bodies are not let go on their own.
        cfg.releaseStuckClouds = cfg.dynamicWind = false;
        cfg.windSpeed = 10f;
        cfg.windAngle = 0f;   // blowing east, into the ridge
        var p = cfg.cumulus;   // laid out as VoxelCloudRenderer.writeLayer does
        // Slot order matters because the tests index it directly: 0 is base, 3 is thickness and 10
        // is morphology.
        layer = new float[] {p.base, p.footprint, p.coverage, p.thickness, p.plumpness, p.detail, p.baseRagged,
                p.stretch, p.gradient, p.brightness, p.morphology};
        // Region scale 0 with no band limits, so no region state set by another test class leaks
        // into the cloud sampling.
        CloudNoise.setRegion(0f, null, null);
        StuckClouds.clear();
    }

    @AfterEach
    void tearDown() {
        StuckClouds.clear();
        cfg.stuckClouds = false;
        cfg.releaseStuckClouds = cfg.dynamicWind = true;
        cfg.windSpeed = 1.5f;
        cfg.windAngle = 45f;
        cfg.terrainMaxLiftAngle = 40f;
    }

    /**
     * Each call is one StuckClouds tick with a single layer.
     */
    void update(int n) {
        for (int i = 0; i < n; i++) {
            StuckClouds.update(world, CAM_X, CAM_Z, WIND_X, WIND_Z, layer, 1, false);
        }
    }

    @Test
    void windIntoTheRidgeCapturesTheBody() {
        update(RECHECK_TICKS);
        assertEquals(1, StuckClouds.count());
        // The first eight floats are one body record: x 152 is the wind maximum named in the class
        // comment, and slot 6 stays 0 while the body is freshly captured; the evaporation test
        // reads that same slot.
        assertArrayEquals(new float[] {152, 0, 96, 0, 0, 1, 0, 0}, Arrays.copyOf(StuckClouds.uniformData(), 8));
        // Turning the feature off removes every body on the very next tick.
        cfg.stuckClouds = false;
        update(1);
        assertEquals(0, StuckClouds.count());
    }

    @Test
    void aClimbableRidgeCapturesNothing() {
        // With a 90° lift limit no slope is too steep for the wind to climb, so the same ridge
        // captures nothing.
        cfg.terrainMaxLiftAngle = 90f;
        update(RECHECK_TICKS);
        assertEquals(0, StuckClouds.count());
    }

    @Test
    void windTurningAwayEvaporatesTheBody() throws InterruptedException {
        update(RECHECK_TICKS);
        cfg.windAngle = 180f;   // now blowing west, away from the crest: a flat ray escapes
        update(RECHECK_TICKS);
        // Slot 6 is the evaporation value; once the wind blows away from the crest it must already
        // be above zero.
        float evap = StuckClouds.uniformData()[6];
        assertTrue(evap > 0f, "evaporating");
        // The sleep lets wall-clock time pass before three more ticks, and the next assertion
        // expects evaporation to have grown.
        Thread.sleep(50);
        update(3);
        assertTrue(StuckClouds.uniformData()[6] > evap);
        // The evaporating body keeps its captured x of 152; it fades in place and does not drift.
        assertEquals(152, StuckClouds.uniformData()[0]);
    }

    @Test
    void stuckBodiesShiftAndEvaporateCellularLayers() {
        // Sample height sits 40% of the way up the layer: base + thickness × 0.4.
        float shiftX = 37, shiftZ = -23, y = layer[0] + layer[3] * 0.4f;
        try {
            for (int morph : new int[] {2, 4}) {   // round cells and wisps
                layer[10] = morph;
                int clouds = 0, moved = 0;
                for (int x = 0; x < 640; x += 8) {
                    for (int z = 0; z < 640; z += 8) {
                        // No stuck bodies, which gives the unshifted baseline at (x, z) and at the
                        // shifted point.
                        CloudNoise.setStuck(null, 0, 0, 0);
                        boolean at = CloudNoise.layerCloud(layer, 0, x, y, z);
                        boolean there = CloudNoise.layerCloud(layer, 0, x + shiftX, y, z + shiftZ);
                        // An 8-float body record with the shift in slots 3 and 4 and slot 6 at 0:
                        // the cloud at (x, z) must equal the unshifted cloud at (x + 37, z − 23).
                        CloudNoise.setStuck(new float[] {0, 0, 1e5f, shiftX, shiftZ, 1, 0, 0}, 1, 0, 0);
                        assertEquals(there, CloudNoise.layerCloud(layer, 0, x, y, z), "shifted at " + x + ", " + z);
                        // The same body with slot 6 set to 1 must leave no cloud at all at this
                        // point.
                        CloudNoise.setStuck(new float[] {0, 0, 1e5f, shiftX, shiftZ, 1, 1, 0}, 1, 0, 0);
                        assertFalse(CloudNoise.layerCloud(layer, 0, x, y, z), "evaporated");
                        if (there) clouds++;
                        if (at != there) moved++;
                    }
                }
                // Both counters must be non-zero, otherwise the equality checks above could pass
                // trivially on an empty or uniform field.
                assertTrue(clouds > 0 && moved > 0, "morphology " + morph + ": " + clouds + " clouds, " + moved + " moved");
            }
        } finally {
            // Clears the stuck bodies even when an assertion fails, so later tests sample
            // CloudNoise without them.
            CloudNoise.setStuck(null, 0, 0, 0);
        }
    }

    @Test
    void heightFieldRebuildsWhenChunksLoadOrTheLevelChanges() {
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer();
        // Render distance 2 keeps the window's corner chunk unloaded for the first rebuild.
        mc.options.renderDistance().set(2);
        try {
            // The first call always rebuilds; the unloaded corner cell then holds -64.
            assertTrue(TerrainHeightField.updateData(world, 0, 0));
            assertEquals(-64f, TerrainHeightField.data().get(0), "the window's corner chunk is not loaded");
            // Same level and a nearby position with nothing newly loaded: no rebuild.
            assertFalse(TerrainHeightField.updateData(world, 1, 1));
            // Raising the render distance to 12 brings the corner chunk into range, so the next
            // call rebuilds and cell 0 becomes the block top at (-128, -128) plus 1.
            mc.options.renderDistance().set(12);
            assertTrue(TerrainHeightField.updateData(world, 1, 1), "its chunks loaded");
            assertEquals(ClientLevel.topY(-128, -128) + 1, TerrainHeightField.data().get(0));
            // Nothing changed since the rebuild before, so no new rebuild.
            assertFalse(TerrainHeightField.updateData(world, 1, 1));
            assertTrue(TerrainHeightField.updateData(new ClientLevel(), 1, 1), "another level");
        } finally {
            // Puts the shared Minecraft singleton back the way other tests expect it.
            mc.player = null;
            mc.options.renderDistance().set(12);
        }
    }
}
