/*
 * Compiles cloud_compute.comp on a hidden GLFW window with a GL 4.5 core context, dispatches it
 * over a 40 × 20 × 40 grid, and compares the face count it writes against CloudFieldReference's
 * CPU count under the same region and stuck-cloud state. context() builds the window, shader,
 * buffers and stuck-body data once for the class, and close() frees them in reverse order. mesh()
 * resets the counter, binds both storage buffers and sets every uniform before each dispatch.
 * flatTexture feeds a uniform terrain or satellite value on the texture unit the shader samples.
 * The constants are static and VulkanCloudMeshTest imports them too, so changing them changes both
 * tests.
 */
package mobius.dyclouds.client.render.gl;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Optional;

import mobius.dyclouds.client.render.CloudFieldReference;
import mobius.dyclouds.client.render.CloudNoise;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL43;

/** cloud_compute.comp on a hidden GL 4.5 context against the CPU reference of CloudNoise. */
class CloudComputeShaderTest {
    // base, footprint, coverage, thickness, plumpness, detail, ragged, stretch, gradient, brightness, morphology 0..5
    static final float[] LAYERS = {
            180, 160, 0.31f, 40, 2.2f, 4.5f, 3.5f, 1.0f, 0.35f, 1f, 0,
            190, 90, 0.1f, 30, 4, 3, 3, 1.5f, 0.15f, 0.9f, 1,
            175, 120, -0.2f, 20, 28, 2.5f, 2, 2f, 0.35f, 1f, 2,
            200, 80, 0.0f, 30, 40, 4, 2.5f, 1f, 0.15f, 1f, 3,
            215, 60, 0.2f, 10, 9, 0, 1.5f, 4f, 0f, 1f, 4,
            170, 100, -0.3f, 60, 2.4f, 8, 10, 1.3f, 0.7f, 0.8f, 5};
    /**
     * One entry per layer, sent both to CloudNoise.setRegion and to the shader so the CPU and GPU
     * apply the same limits; only layer 0's low bound and layer 1's high bound differ from the
     * wide ±9 entries.
     */
    static final float[] BAND_LO = {-0.3f, -9, -9, -9, -9, -9}, BAND_HI = {9, 0.2f, 9, 9, 9, 9};
    /**
     * Sized for the shader's uniform array; context() fills the first 16 floats with two 8-float
     * body records, matching a stuck count of 2.
     */
    static final float[] STUCK = new float[64];
    /**
     * N is the grid edge in cells; MAX caps the face buffer at 200,000 records of 32 bytes, which
     * is 6.4 MB.
     */
    static final int N = 40, MAX = 200_000;
    /**
     * With scale 4 the grid spans 160 blocks in x and z and 80 in y, so it covers y 166 to 246.
     */
    static final float SCALE = 4, OX = 1000, OY = 166, OZ = -3000, WIND_X = 7, WIND_Z = -5;

    static long window;
    static ComputeShader compute;
    static Ssbo faces, counter;

    @BeforeAll
    static void context() throws Exception {
        // Forces the X11 backend, which needs a display; the assertion message points to xvfb-run
        // for headless machines.
        glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_X11);
        assertTrue(glfwInit(), "GLFW init (run under xvfb-run)");
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 4);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 5);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        window = glfwCreateWindow(16, 16, "compute test", 0, 0);
        assertNotEquals(0L, window);
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        ClassLoader cl = CloudComputeShaderTest.class.getClassLoader();
        // Resolves an identifier to the classpath entry assets/<namespace>/<path>, returning empty
        // when it is missing, so the shader loads straight from test resources.
        ResourceManager rm = id -> Optional.ofNullable(cl.getResource("assets/" + id.getNamespace() + "/" + id.getPath()))
                .map(url -> (Resource) url::openStream);
        compute = new ComputeShader(rm, Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/cloud_compute.comp"), Map.of());
        // Binding points 0 and 1: face records and the face counter.
        faces = new Ssbo(0);
        faces.allocate(32L * MAX, GL43.GL_DYNAMIC_DRAW);
        counter = new Ssbo(1);
        // Two bodies at (1040, -2960) and (1080, -2920), that is 40 and 80 blocks inside the
        // grid's x and z extent.
        float[] s = {1040, -2960, 30, 5, -3, 1, 0, 0, 1080, -2920, 25, -4, 2, 1, 0.3f, 0};
        System.arraycopy(s, 0, STUCK, 0, s.length);
    }

    @AfterAll
    static void close() {
        compute.close();
        faces.close();
        counter.close();
        glfwDestroyWindow(window);
        glfwTerminate();
    }

    /** Meshes the N x N/2 x N grid the way VoxelCloudRenderer does; returns the face count. */
    static int mesh(int layerCount, float regionScale, int stuckCount, float terrainStrength, float satMode) {
        // The counter must be reset to 0 before every dispatch; otherwise counts from the previous
        // call would add up.
        counter.uploadInts(new int[] {0}, GL43.GL_DYNAMIC_DRAW);
        faces.bindBase();
        counter.bindBase();
        compute.bind();
        compute.setFloatArray("LayerData", LAYERS);
        compute.setInt("LayerCount", layerCount);
        compute.setInt("MaxFaces", MAX);
        compute.setFloat("RegionScale", regionScale);
        compute.setFloatArray("LayerBandLo", BAND_LO);
        compute.setFloatArray("LayerBandHi", BAND_HI);
        compute.setInt("StuckCount", stuckCount);
        compute.setFloatArray("StuckData", STUCK);
        compute.setVec2("TerrainWind", WIND_X, WIND_Z);
        compute.setFloat("SatMode", satMode);
        compute.setFloat("RegionHalfBlocks", 500);
        compute.setVec2("SatOrigin", OX, OZ);
        compute.setInt("SatCoverageTex", 4);
        compute.setFloat("TerrainStrength", terrainStrength);
        // Terrain field starts 100 blocks before the grid corner; 128 cells of 4 blocks give 512
        // blocks, which covers the grid's 100 to 260 range on both axes.
        compute.setVec2("TerrainOrigin", OX - 100, OZ - 100);
        compute.setFloat("TerrainCell", 4);
        compute.setFloat("TerrainRes", 128);
        compute.setFloat("TerrainMargin", 4);
        compute.setInt("TerrainTex", 3);
        compute.setFloat("Scale", SCALE);
        compute.setIVec3("GridSize", N, N / 2, N);
        compute.setVec3("GridOrigin", OX, OY, OZ);
        // 10 × 5 × 10 workgroups; dividing the 40 × 20 × 40 grid by these gives 4 cells per group
        // on each axis.
        compute.dispatch(N / 4, N / 8, N / 4);
        GL43.glUseProgram(0);
        // The counter's first uint after the dispatch is the number of faces written.
        return counter.readFirstUInt();
    }

    /** A 1x1 float texture holding {@code v} in every channel, bound to {@code unit}. */
    static int flatTexture(int unit, float v) {
        int tex = GL43.glGenTextures();
        GL43.glActiveTexture(GL43.GL_TEXTURE0 + unit);
        GL43.glBindTexture(GL43.GL_TEXTURE_2D, tex);
        // Two-channel RG32F with the same value in both, read through the sampler unit passed in.
        GL43.glTexImage2D(GL43.GL_TEXTURE_2D, 0, GL43.GL_RG32F, 1, 1, 0, GL43.GL_RG, GL43.GL_FLOAT, new float[] {v, v});
        // The default minification filter uses mipmaps, which a single-level texture lacks, so
        // without NEAREST the texture would be incomplete and sample as zero.
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_MIN_FILTER, GL43.GL_NEAREST);
        // Restores unit 0 so later binds in the test do not land on the terrain or satellite unit.
        GL43.glActiveTexture(GL43.GL_TEXTURE0);
        return tex;
    }

    @Test
    void faceCountMatchesCloudNoiseReference() {
        // The CPU reference reads region and stuck-body state from CloudNoise, so it must be set
        // to the same values mesh() gives the shader.
        CloudNoise.setRegion(300f, BAND_LO, BAND_HI);
        CloudNoise.setStuck(STUCK, 2, WIND_X, WIND_Z);
        long expected = CloudFieldReference.exposedFaces(LAYERS, 6, N, N / 2, N, OX, OY, OZ, SCALE);
        // Terrain strength 0 and satellite mode 0 match the reference, which models neither.
        int gpu = mesh(6, 300f, 2, 0f, 0f);
        assertTrue(expected > 1000, "the stack makes clouds: " + expected);
        // A tolerance of 0.2% of the expected count (10 faces on 5,000) absorbs cells where GPU
        // and CPU floating point differ at the cloud threshold.
        assertEquals(expected, gpu, expected * 0.002, "GPU faces vs CloudNoise reference");

        // Reads back exactly gpu face records of 32 bytes each.
        ByteBuffer bb = ByteBuffer.allocateDirect(32 * gpu).order(ByteOrder.nativeOrder());
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, faces.id());
        GL43.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, bb);
        for (int i = 0; i < gpu; i++) {
            int side = bb.getInt(i * 32);
            // Record layout: an int side 0–5 at byte 0, with two sides per axis, and the face
            // centre at bytes 4, 8 and 12; side / 2 picks the axis, hence byte offset 4 × (1 +
            // axis).
            float c = bb.getFloat(i * 32 + 4 * (1 + side / 2)), origin = new float[] {OX, OY, OZ}[side / 2];
            assertTrue(side >= 0 && side < 6);
            // Along the face's own axis the centre must sit a whole number of 4-block cells from
            // the grid origin.
            assertEquals(0f, (c - origin) % SCALE, 1e-3f, "face centre on a cell boundary");
            // Byte 20 holds half the cell size, here 2.
            assertEquals(SCALE / 2, bb.getFloat(i * 32 + 20));
            float deck = bb.getFloat(i * 32 + 28);
            boolean known = false;
            // Byte 28 must equal some layer's base + thickness × 0.5; for layer 0 that is 180 + 40
            // × 0.5 = 200.
            for (int l = 0; l < 6; l++) known |= deck == LAYERS[l * 11] + LAYERS[l * 11 + 3] * 0.5f;
            assertTrue(known, "DeckMid is a layer's base + thickness / 2");
        }
    }

    @Test
    void terrainAboveTheBandRemovesEveryCell() {
        // Unit 3 is the TerrainTex unit; a height of 400 lies above the grid top at 246.
        int tex = flatTexture(3, 400f);
        try {
            // Same single layer with terrain strength 0 still yields faces, so the empty result
            // below comes from the terrain alone.
            assertTrue(mesh(1, 0f, 0, 0f, 0f) > 0);
            assertEquals(0, mesh(1, 0f, 0, 1f, 0f));
        } finally {
            GL43.glDeleteTextures(tex);
        }
    }

    @Test
    void clearSatelliteSkyRemovesTheLayer() {
        // Unit 4 is SatCoverageTex; zero coverage with satellite mode 1 must leave no cells.
        int tex = flatTexture(4, 0f);
        try {
            assertEquals(0, mesh(1, 0f, 0, 0f, 1f));
        } finally {
            GL43.glDeleteTextures(tex);
        }
    }
}
