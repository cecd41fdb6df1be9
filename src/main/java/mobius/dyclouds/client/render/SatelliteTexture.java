package mobius.dyclouds.client.render;

import com.mojang.blaze3d.opengl.GlStateManager;

import java.nio.FloatBuffer;

import mobius.dyclouds.realweather.SatelliteClouds;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Uploads the latest {@link SatelliteClouds.Field} coverage to a square single-channel float (R32F) texture. A new fetch
 * carries a new {@code fetchedAtMs}, which becomes the new {@link #version()}; while it is unchanged
 * {@link #update()} does nothing.
 */
public final class SatelliteTexture {
    private SatelliteTexture() {}

    private static int tex = -1;
    private static FloatBuffer buffer;
    private static long uploadedAtMs = -1L;
    private static int res;
    private static double originX;
    private static double originZ;

    public static int texId() { return tex; }

    /**
     * uploadedAtMs starts at -1, so the texture is not ready until the first upload, even though
     * it already exists.
     */
    public static boolean ready() { return tex >= 0 && uploadedAtMs > 0; }

    /** Fetch time of the snapshot the texture currently holds — changes on each fresh fetch. */
    public static long version() { return uploadedAtMs; }

    /** World X/Z of the uploaded snapshot's centre. */
    public static double originX() { return originX; }
    public static double originZ() { return originZ; }

    /** Push the newest snapshot if it has changed since last upload. Cheap no-op most frames. */
    public static void update() {
        SatelliteClouds.Field f = SatelliteClouds.latest();
        // The fetch time is the only change test: a snapshot whose fetchedAtMs equals the uploaded
        // one is never re-sent, even if its coverage differs.
        if (f == null || f.fetchedAtMs() == uploadedAtMs) {
            return;
        }
        originX = f.centerWorldX();
        originZ = f.centerWorldZ();
        if (tex < 0) {
            create(f.res());
        }
        // create() sets res to its argument, so this runs only when a later snapshot arrives with
        // a different resolution; the old texture and buffer are then freed.
        if (res != f.res()) {
            recreate(f.res());
        }
        buffer.clear();
        // The buffer holds exactly res*res floats, so a cover array longer than that throws
        // BufferOverflowException here.
        buffer.put(f.cover());
        buffer.flip();
        // The previous binding is saved and restored so the texture bound for other rendering is
        // left unchanged.
        int prev = GL30.glGetInteger(GL30.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(tex);
        // Row length 0 means rows are packed at exactly res floats, and 4-byte alignment always
        // fits float rows, so stale unpack state set elsewhere cannot skew the upload.
        GL30.glPixelStorei(GL30.GL_UNPACK_ROW_LENGTH, 0);
        GL30.glPixelStorei(GL30.GL_UNPACK_ALIGNMENT, 4);
        GL30.glTexSubImage2D(GL30.GL_TEXTURE_2D, 0, 0, 0, res, res, GL30.GL_RED, GL30.GL_FLOAT, buffer);
        GlStateManager._bindTexture(prev);
        uploadedAtMs = f.fetchedAtMs();
    }

    private static void create(int r) {
        res = r;
        tex = GL30.glGenTextures();
        int prev = GL30.glGetInteger(GL30.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(tex);
        GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_R32F, res, res, 0, GL30.GL_RED, GL30.GL_FLOAT, (FloatBuffer) null);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        GlStateManager._bindTexture(prev);
        buffer = MemoryUtil.memAllocFloat(res * res);
    }

    private static void recreate(int r) {
        if (tex >= 0) {
            GL30.glDeleteTextures(tex);
        }
        if (buffer != null) {
            MemoryUtil.memFree(buffer);
        }
        tex = -1;
        create(r);
    }

    public static void bind(int unit) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(tex);
        // Only the requested unit keeps this texture; unit 0 is made active again for callers that
        // assume it.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }
}
