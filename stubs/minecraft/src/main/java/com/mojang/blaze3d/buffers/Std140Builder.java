// Stand-in for blaze3d's Std140Builder: writes values into a ByteBuffer with std140 alignment.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import org.joml.Matrix4fc;

public final class Std140Builder {
    private final ByteBuffer buf;
    private final int start;

    private Std140Builder(ByteBuffer buf) {
        this.buf = buf;
        this.start = buf.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buf) {
        return new Std140Builder(buf);
    }

    private void align(int a) {
        while ((buf.position() - start) % a != 0) buf.put((byte) 0);
    }

    public Std140Builder putMat4f(Matrix4fc m) {
        align(16);
        for (float f : m.get(new float[16])) buf.putFloat(f);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buf.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putIVec4(int x, int y, int z, int w) {
        align(16);
        buf.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }
}
