package mobius.dyclouds.client.render;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;

import mobius.dyclouds.TestConfig;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stand-in ridge crest ~y 214 at x 160, z 0; cumulus deck mid y 200. Wind offset (4, 288) puts a maximum at (152, 0). */
class StuckCloudsTest {
    static final int RECHECK_TICKS = 10;
    static final double CAM_X = 160, CAM_Z = 0, WIND_X = 4, WIND_Z = 288;
    @TempDir
    static Path dir;
    final ClientLevel world = new ClientLevel();
    DynamicCloudsConfig cfg;
    float[] layer;

    @BeforeEach
    void setUp() {
        cfg = TestConfig.in(dir);
        cfg.stuckClouds = true;
        cfg.releaseStuckClouds = cfg.dynamicWind = false;
        cfg.windSpeed = 10f;
        cfg.windAngle = 0f;   // blowing east, into the ridge
        var p = cfg.cumulus;   // laid out as VoxelCloudRenderer.writeLayer does
        layer = new float[] {p.base, p.footprint, p.coverage, p.thickness, p.plumpness, p.detail, p.baseRagged,
                p.stretch, p.gradient, p.brightness, p.morphology};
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

    void update(int n) {
        for (int i = 0; i < n; i++) {
            StuckClouds.update(world, CAM_X, CAM_Z, WIND_X, WIND_Z, layer, 1, false);
        }
    }

    @Test
    void windIntoTheRidgeCapturesTheBody() {
        update(RECHECK_TICKS);
        assertEquals(1, StuckClouds.count());
        assertArrayEquals(new float[] {152, 0, 96, 0, 0, 1, 0, 0}, Arrays.copyOf(StuckClouds.uniformData(), 8));
        cfg.stuckClouds = false;
        update(1);
        assertEquals(0, StuckClouds.count());
    }

    @Test
    void aClimbableRidgeCapturesNothing() {
        cfg.terrainMaxLiftAngle = 90f;
        update(RECHECK_TICKS);
        assertEquals(0, StuckClouds.count());
    }

    @Test
    void windTurningAwayEvaporatesTheBody() throws InterruptedException {
        update(RECHECK_TICKS);
        cfg.windAngle = 180f;   // now blowing west, away from the crest: a flat ray escapes
        update(RECHECK_TICKS);
        float evap = StuckClouds.uniformData()[6];
        assertTrue(evap > 0f, "evaporating");
        Thread.sleep(50);
        update(3);
        assertTrue(StuckClouds.uniformData()[6] > evap);
        assertEquals(152, StuckClouds.uniformData()[0]);
    }
}
