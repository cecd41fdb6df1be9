/*
 * Wraps one GL buffer used as shader storage: allocate or uploadInts sizes and fills it, bindBase
 * attaches it to its binding point for shaders, readFirstUInt reads back the leading value, and
 * close frees it.
 */
package mobius.dyclouds.client.render.gl;

import org.lwjgl.opengl.GL43;

/** A shader storage buffer attached to a fixed binding point. */
public final class Ssbo {

    private final int binding;
    /**
     * The buffer name is generated during construction, so an Ssbo can only be created while a GL
     * context is current on the calling thread.
     */
    private final int id = GL43.glGenBuffers();

    public Ssbo(int binding) {
        this.binding = binding;
    }

    public void allocate(long bytes, int usage) {
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, id);
        // glBufferData replaces the whole data store, so earlier contents are lost and the new
        // bytes start undefined.
        GL43.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, bytes, usage);
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
    }

    public void uploadInts(int[] data, int usage) {
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, id);
        GL43.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, data, usage);
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
    }

    public void bindBase() {
        GL43.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, binding, id);
    }

    /** The first 4 bytes as an unsigned int, clamped to {@code Integer.MAX_VALUE}. */
    public int readFirstUInt() {
        int[] v = new int[1];
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, id);
        GL43.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, v);
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        // For example, a stored 0xFFFFFFFF reads into Java as -1, becomes 4294967295 as unsigned,
        // and is clamped to 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, Integer.toUnsignedLong(v[0]));
    }

    public int id() {
        return id;
    }

    public void close() {
        GL43.glDeleteBuffers(id);
    }
}
