package mobius.dyclouds.client.render.gl;

import java.io.IOException;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL43;

/**
 * A compute program from one resource; {@code defines} become {@code #define}
 * lines after {@code #version}. Imports and uniforms work as in {@link GlShader}.
 */
public final class ComputeShader extends GlShader {

    public ComputeShader(ResourceManager rm, Identifier comp, Map<String, String> defines) throws IOException {
        super(link(compile(GL43.GL_COMPUTE_SHADER, source(rm, comp, defines), comp)));
    }

    public void setIVec3(String name, int x, int y, int z) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform3i(glId(), l, x, y, z);
    }

    /** Runs the bound program and makes its buffer writes visible to reads, copies and indirect draws. */
    public void dispatch(int x, int y, int z) {
        GL43.glDispatchCompute(x, y, z);
        GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT | GL43.GL_BUFFER_UPDATE_BARRIER_BIT
                | GL43.GL_COMMAND_BARRIER_BIT);
    }
}
