/*
 * Builds a vertex array holding one six-vertex quad and draws it with instancing, so one small
 * buffer is reused for every copy; the two GL handles stay allocated until close is called.
 */
package mobius.dyclouds.client.render.gl;

import org.lwjgl.opengl.GL43;

/**
 * A unit quad (two triangles, attribute 0 = vec3 position in -1..1) drawn once
 * per instance; the vertex shader places each instance from its face data.
 */
public final class InstanceableMesh {

    /**
     * Six vertices of three floats, all with x = -1, forming two triangles that cover the y/z
     * square from -1 to 1.
     */
    private static final float[] QUAD = {
            -1, -1, 1, -1, -1, -1, -1, 1, -1,
            -1, -1, 1, -1, 1, -1, -1, 1, 1
    };

    private final int vao;
    private final int vbo;

    private InstanceableMesh(int vao, int vbo) {
        this.vao = vao;
        this.vbo = vbo;
    }

    public static InstanceableMesh quad() {
        int vao = GL43.glGenVertexArrays();
        int vbo = GL43.glGenBuffers();
        GL43.glBindVertexArray(vao);
        GL43.glBindBuffer(GL43.GL_ARRAY_BUFFER, vbo);
        GL43.glBufferData(GL43.GL_ARRAY_BUFFER, QUAD, GL43.GL_STATIC_DRAW);
        GL43.glEnableVertexAttribArray(0);
        // The stride of 12 bytes is 3 floats of 4 bytes each, with offset 0, which matches the
        // tightly packed QUAD array.
        GL43.glVertexAttribPointer(0, 3, GL43.GL_FLOAT, false, 12, 0L);
        GL43.glBindVertexArray(0);
        GL43.glBindBuffer(GL43.GL_ARRAY_BUFFER, 0);
        return new InstanceableMesh(vao, vbo);
    }

    public void drawInstanced(int instances) {
        GL43.glBindVertexArray(vao);
        // Each instance draws 6 vertices.
        GL43.glDrawArraysInstanced(GL43.GL_TRIANGLES, 0, 6, instances);
        GL43.glBindVertexArray(0);
    }

    public void close() {
        GL43.glDeleteVertexArrays(vao);
        GL43.glDeleteBuffers(vbo);
    }
}
