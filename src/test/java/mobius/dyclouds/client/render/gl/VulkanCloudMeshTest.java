/*
 * Runs VulkanCloudRenderer's compute mesher on a VulkanGpuDevice with the GL test's layers, band
 * limits, wind and stuck bodies. It compares the face count with CloudFieldReference summed over
 * two bands, then uploads terrain and satellite coverage to check that they remove or keep the
 * layer. device() installs the device once and requires the Vulkan path to be ready; close() frees
 * the renderer before clearing the device. mesh() packs the extras, meshes one chunk and releases
 * it, and returns only the face count.
 */
package mobius.dyclouds.client.render.gl;

import static mobius.dyclouds.client.render.gl.CloudComputeShaderTest.BAND_HI;
import static mobius.dyclouds.client.render.gl.CloudComputeShaderTest.BAND_LO;
import static mobius.dyclouds.client.render.gl.CloudComputeShaderTest.LAYERS;
import static mobius.dyclouds.client.render.gl.CloudComputeShaderTest.N;
import static mobius.dyclouds.client.render.gl.CloudComputeShaderTest.OX;
import static mobius.dyclouds.client.render.gl.CloudComputeShaderTest.OY;
import static mobius.dyclouds.client.render.gl.CloudComputeShaderTest.OZ;
import static mobius.dyclouds.client.render.gl.CloudComputeShaderTest.SCALE;
import static mobius.dyclouds.client.render.gl.CloudComputeShaderTest.WIND_X;
import static mobius.dyclouds.client.render.gl.CloudComputeShaderTest.WIND_Z;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanGpuDevice;

import java.nio.FloatBuffer;
import java.util.List;

import mobius.dyclouds.client.render.CloudFieldReference;
import mobius.dyclouds.client.render.CloudNoise;
import mobius.dyclouds.client.render.TerrainHeightField;
import mobius.dyclouds.client.render.vk.VkCloudDispatch.Band;
import mobius.dyclouds.realweather.SatelliteClouds;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

/** The Vulkan compute mesher on the stand-in Vulkan backend (lavapipe) against the CloudNoise reference. */
class VulkanCloudMeshTest {
    /**
     * Same two 8-float bodies as the GL test's STUCK, but exactly 16 floats long.
     */
    static final float[] STUCK_VK = {1040, -2960, 30, 5, -3, 1, 0, 0, 1080, -2920, 25, -4, 2, 1, 0.3f, 0};
    /**
     * A full-resolution band plus a coarser one: 20 × 8 × 20 cells of 8 blocks starting 60 higher,
     * covering 160 × 64 × 160 blocks at y 226 to 290.
     */
    static final List<Band> BANDS = List.of(new Band(N, N / 2, N, OX, OY, OZ, SCALE),
            new Band(N / 2, 8, N / 2, OX, OY + 60, OZ, 2 * SCALE));

    @BeforeAll
    static void device() {
        RenderSystem.setDevice(new VulkanGpuDevice());
        assertTrue(VulkanCloudRenderer.ensureReady(), "Vulkan cloud path ready");
    }

    @AfterAll
    static void close() {
        VulkanCloudRenderer.close();
        RenderSystem.setDevice(null);
    }

    static int mesh(int layers, float regionScale, int stuck, float[] terrain, float satMode) {
        // Region scale, band limits, stuck data and count, satellite mode and origin, region
        // half-size 500 and terrain wind, in the order MeshExtras takes them.
        var extras = new VulkanCloudRenderer.MeshExtras(regionScale, BAND_LO, BAND_HI, STUCK_VK, stuck,
                satMode, OX, OZ, 500, WIND_X, WIND_Z);
        var data = VulkanCloudRenderer.meshChunk(BANDS, LAYERS, layers, terrain, extras);
        // The count is read before releaseChunk frees the chunk.
        int faces = data.faceCount;
        VulkanCloudRenderer.releaseChunk(data);
        return faces;
    }

    @Test
    void faceCountMatchesCloudNoiseReference() {
        CloudNoise.setRegion(300f, BAND_LO, BAND_HI);
        CloudNoise.setStuck(STUCK_VK, 2, WIND_X, WIND_Z);
        long expected = 0;
        // The chunk meshes every band, so the reference count is the sum of each band's count at
        // its own origin and scale.
        for (Band b : BANDS) {
            expected += CloudFieldReference.exposedFaces(LAYERS, 6, b.gridX(), b.gridY(), b.gridZ(),
                    b.originX(), b.originY(), b.originZ(), b.scale());
        }
        int gpu = mesh(6, 300f, 2, null, 0f);
        assertTrue(expected > 1000, "the stack makes clouds: " + expected);
        assertEquals(expected, gpu, expected * 0.002, "Vulkan faces vs CloudNoise reference");
    }

    @Test
    void uploadedTerrainAndSatelliteTexturesShapeTheField() {
        // Two floats per texel for a res × res field, all set to 400.
        int res = (int) TerrainHeightField.res();
        FloatBuffer high = MemoryUtil.memAllocFloat(res * res * 2);
        while (high.hasRemaining()) high.put(400f);
        // Flips the buffer so the upload reads from position 0 to the filled limit.
        high.flip();
        VulkanCloudRenderer.updateTerrain(high, 1);
        MemoryUtil.memFree(high);
        assertTrue(VulkanCloudRenderer.terrainReady());
        // Terrain origin, cell size 4, resolution, margin 4, strength 1 and wind: the values the
        // GL test sets as separate uniforms.
        float[] terrain = {OX - 100, OZ - 100, 4, res, 4, 1, WIND_X, WIND_Z};
        // Without terrain the single layer has cells, so the zero below is due only to the
        // 400-high terrain, which lies above the top band's 290.
        assertTrue(mesh(1, 0f, 0, null, 0f) > 0);
        assertEquals(0, mesh(1, 0f, 0, terrain, 0f), "terrain above the band removes every cell");

        float[] cover = new float[128 * 128];
        java.util.Arrays.fill(cover, 1f);
        // Full coverage over a 128 × 128 field anchored at the grid origin.
        VulkanCloudRenderer.updateSatCoverage(new SatelliteClouds.Field(128, cover, OX, OZ, 7L));
        assertTrue(VulkanCloudRenderer.satReady());
        assertTrue(mesh(1, 0f, 0, null, 1f) > 0, "an overcast satellite sky keeps the layer");
        // An all-zero field of the same size, used for the clear-sky case.
        VulkanCloudRenderer.updateSatCoverage(new SatelliteClouds.Field(128, new float[128 * 128], OX, OZ, 8L));
        assertEquals(0, mesh(1, 0f, 0, null, 1f), "a clear satellite sky removes the layer");
    }
}
