package mobius.dyclouds.client.render;

import com.mojang.blaze3d.opengl.GlStateManager;

import java.nio.FloatBuffer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A camera-centred terrain heightfield for the cloud shader: {@link #RES}² texels spaced {@link #CELL} apart, RG32F
 * ({@code R} = surface Y, {@code G} = 5x5 cone-blurred "clearance" Y). It is rebuilt when the camera has moved
 * {@link #REBUILD_DIST} or more from the last centre, the level changes, or chunks under it load or unload.
 */
public final class TerrainHeightField {
    public static final int RES = 128;
    /** World units between heightfield texels. */
    public static final float CELL = 2f;
    private static final float SPAN = RES * CELL;
    /** Rebuild when the camera has drifted at least this far in X or Z. */
    private static final float REBUILD_DIST = 24f;
    private static final float DEFAULT_Y = -64f;       // height reported where there is no usable column

    private static int tex = -1;
    private static FloatBuffer buffer;                 // interleaved R = surface Y, G = clearance Y
    private static final float[] heights = new float[RES * RES];
    private static final float[] clearance = new float[RES * RES];

    /**
     * A NaN centre forces a rebuild on the first call.
     */
    private static double centerX = Double.NaN, centerZ;
    private static float originX, originZ;            // world XZ of texel (0,0)
    private static int version;                        // bumped on rebuild, for key-hashing
    private static ClientLevel builtFrom;              // level of the last rebuild
    private static int builtMissing;                   // chunks of the window that were not loaded then

    private TerrainHeightField() {}

    public static int texId() { return tex; }
    public static float originX() { return originX; }
    public static float originZ() { return originZ; }
    public static float cell() { return CELL; }
    public static float res() { return RES; }
    public static int version() { return version; }
    public static FloatBuffer data() { return buffer; }

    /** Refresh the map under the camera if it has drifted, uploading a fresh texture when it changes. Call on the render
     *  thread. */
    public static void update(ClientLevel world, double camX, double camZ) {
        if (world == null) return;
        if (tex < 0) create();
        if (updateData(world, camX, camZ)) upload();
    }

    /** CPU-only rebuild (world scan + clearance blur): refreshes {@link #data} when the camera drifted past
     *  {@link #REBUILD_DIST} (or the level or its loaded chunks changed), returning whether it changed. */
    public static boolean updateData(ClientLevel world, double camX, double camZ) {
        if (world == null) return false;
        // The buffer is allocated here so the CPU rebuild works before any GL texture exists.
        if (buffer == null) buffer = MemoryUtil.memAllocFloat(RES * RES * 2);
        // The map is reused while the camera stays under 24 m in both axes on the same level. If
        // every chunk was loaded at the last build, the chunk scan is skipped; otherwise a changed
        // missing count forces a rebuild.
        if (!Double.isNaN(centerX) && Math.abs(camX - centerX) < REBUILD_DIST && Math.abs(camZ - centerZ) < REBUILD_DIST
                && world == builtFrom && (builtMissing == 0 || missingChunks(world) == builtMissing)) {
            return false;                              // still valid
        }
        builtFrom = world;
        centerX = camX;
        centerZ = camZ;
        // Snap the window origin to the heightfield grid, centred on the camera.
        originX = (float) (Math.floor((camX - SPAN * 0.5f) / CELL) * CELL);
        originZ = (float) (Math.floor((camZ - SPAN * 0.5f) / CELL) * CELL);
        sample(world);
        // The count is taken right after sampling, so it matches the chunks this build actually
        // saw.
        builtMissing = missingChunks(world);
        buildClearance();
        buffer.clear();
        for (int k = 0; k < RES * RES; k++) {
            // R and G are interleaved per texel, matching the GL_RG upload.
            buffer.put(heights[k]).put(clearance[k]);
        }
        buffer.flip();
        version++;
        return true;
    }

    private static void create() {
        tex = GL30.glGenTextures();
        int prev = GL30.glGetInteger(GL30.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(tex);
        GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RG32F, RES, RES, 0, GL30.GL_RG, GL30.GL_FLOAT, (FloatBuffer) null);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
        // CLAMP, not REPEAT: out-of-range UVs take the edge texel instead of wrapping to the opposite side.
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        GlStateManager._bindTexture(prev);
        if (buffer == null) buffer = MemoryUtil.memAllocFloat(RES * RES * 2);
    }

    /** Surface heights for every texel. */
    private static void sample(ClientLevel world) {
        int minY = world.getMinY();
        for (int j = 0; j < RES; j++) {
            int wz = Mth.floor(originZ + j * CELL);
            for (int i = 0; i < RES; i++) {
                int wx = Mth.floor(originX + i * CELL);
                heights[j * RES + i] = sampleHeight(world, wx, wz, minY);
            }
        }
    }

    /** Chunks under the window that are not loaded. */
    private static int missingChunks(ClientLevel world) {
        int n = 0;
        // Chunk indices run from the origin's chunk to the chunk of the last texel, so 17 chunks
        // per axis unless the origin is 16-aligned, when it is 16.
        for (int cz = Mth.floor(originZ) >> 4; cz <= Mth.floor(originZ + SPAN - CELL) >> 4; cz++) {
            for (int cx = Mth.floor(originX) >> 4; cx <= Mth.floor(originX + SPAN - CELL) >> 4; cx++) {
                if (world.getChunk(cx, cz, ChunkStatus.FULL, false) == null) n++;
            }
        }
        return n;
    }

    /** 5x5 cone-weighted blur of the heights; texels outside the grid are left out of the weighting. */
    private static void buildClearance() {
        for (int j = 0; j < RES; j++) {
            for (int i = 0; i < RES; i++) {
                float sum = 0, wsum = 0;
                for (int dj = -2; dj <= 2; dj++) {
                    for (int di = -2; di <= 2; di++) {
                        int ii = i + di, jj = j + dj;
                        if (ii < 0 || jj < 0 || ii >= RES || jj >= RES) continue;
                        // The weights are (3-|di|)*(3-|dj|): 9 at the centre, 1 at the corners, 81
                        // in total inside the grid. Near the edges wsum shrinks but never reaches
                        // 0, because the centre is always included.
                        float w = (3 - Math.abs(di)) * (3 - Math.abs(dj));
                        sum += heights[jj * RES + ii] * w;
                        wsum += w;
                    }
                }
                clearance[j * RES + i] = sum / wsum;
            }
        }
    }

    private static void upload() {
        int prev = GL30.glGetInteger(GL30.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(tex);
        // All unpack state is reset so settings left by other uploads cannot shift or stride these
        // rows.
        GL30.glPixelStorei(GL30.GL_UNPACK_ALIGNMENT, 4);
        GL30.glPixelStorei(GL30.GL_UNPACK_ROW_LENGTH, 0);
        GL30.glPixelStorei(GL30.GL_UNPACK_SKIP_ROWS, 0);
        GL30.glPixelStorei(GL30.GL_UNPACK_SKIP_PIXELS, 0);
        GL30.glTexSubImage2D(GL30.GL_TEXTURE_2D, 0, 0, 0, RES, RES, GL30.GL_RG, GL30.GL_FLOAT, buffer);
        GlStateManager._bindTexture(prev);
    }

    /** World Y of the terrain surface at (wx,wz), or {@link #DEFAULT_Y} where there is no loaded chunk. */
    private static float sampleHeight(ClientLevel world, int wx, int wz, int minY) {
        ChunkAccess chunk = world.getChunk(wx >> 4, wz >> 4, ChunkStatus.FULL, false);
        if (chunk == null) return DEFAULT_Y;
        int h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, wx & 15, wz & 15);
        // A column at or below the level minimum is treated as unloaded and reported as DEFAULT_Y.
        return h <= minY ? DEFAULT_Y : h;              // empty column reports the bottom — treat like no chunk
    }
}
