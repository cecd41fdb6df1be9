// Stand-in for Minecraft's LevelRenderer: plain terrain (one colour by height) and vanilla's flat cloud layer, on OpenGL.
package net.minecraft.client.renderer;

import static org.lwjgl.opengl.GL45C.*;

import java.util.List;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LevelRenderer {
    public static final float CLOUD_HEIGHT = 192.33f;
    private static final int STEP = 4;
    private ClientLevel level;
    private LevelTargetBundle targets = new LevelTargetBundle();
    private List<String> lastPasses = List.of();
    private int program, terrainVao, terrainVbo, terrainVerts, cloudVao, cloudVbo;
    private long terrainKey = Long.MIN_VALUE;
    private float light = 1;
    private int radius = 192;
    private Matrix4f projection = new Matrix4f();

    public void setLevel(ClientLevel level) { this.level = level; }

    /** The passes the last frame's graph ran, in order. */
    public List<String> lastPasses() { return lastPasses; }

    private static boolean gl() { return RenderSystem.getDevice() instanceof GlDevice; }

    /** Renders one frame of the level into {@code main}: terrain first, then the frame graph with the clouds pass. */
    public void renderLevel(RenderTarget main, Vec3 cam, Matrix4f projection, Matrix4f modelView, CloudStatus clouds,
                            int renderDistance, float partialTick) {
        this.projection = projection;
        // Terrain here reaches at most 256 blocks, whatever the render distance, rounded down to
        // 4-block steps: 12 chunks gives 192, and 20 chunks gives 320, which is capped to 256.
        radius = Math.min(256, renderDistance * 16) / STEP * STEP;
        float t = (level.getOverworldClockTime() % 24000) / 24000f - 0.25f;
        // One brightness factor is used for the whole frame, where vanilla uses a lightmap
        // texture: at day time 6000, t is 0, the cosine term gives 2.5 and light is capped at 1;
        // full rain then scales it to 0.6.
        light = Math.max(0.15f, Math.min(1, (float) Math.cos(t * 2 * Math.PI) * 2 + 0.5f)) * (1 - 0.4f * level.getRainLevel(partialTick));
        // Vanilla builds terrain, sky and weather as frame-graph passes from chunk meshes; here
        // terrain is one heightmap mesh drawn straight into main before the graph, the graph holds
        // only the clouds pass, and nothing is drawn on a non-OpenGL device.
        if (gl()) drawTerrain(main, cam, modelView);
        FrameGraphBuilder graph = new FrameGraphBuilder();
        targets.main = graph.importExternal("main", main);
        addCloudsPass(graph, clouds, cam, level.getGameTime(), partialTick, 0xCCFFFFFF, CLOUD_HEIGHT, modelView);
        graph.execute();
        lastPasses = graph.passNames();
    }

    /** Vanilla's clouds pass: a flat layer of 12-block cells drifting with time (nothing when clouds are OFF). */
    public void addCloudsPass(FrameGraphBuilder graph, CloudStatus status, Vec3 cam, long ticks, float tickDelta,
                              int color, float cloudHeight, Matrix4f modelView) {
        if (status == CloudStatus.OFF) return;
        FramePass pass = graph.addPass("clouds");
        targets.main = pass.readsAndWrites(targets.main);
        RenderTarget target = targets.main.get();
        pass.executes(() -> {
            if (gl()) drawClouds(target, cam, ticks + tickDelta, color, cloudHeight, modelView);
        });
    }

    private void drawClouds(RenderTarget target, Vec3 cam, float time, int color, float height, Matrix4f modelView) {
        double drift = time * 0.03;
        int r = radius / 12 + 1, n = 0;
        float[] v = new float[(2 * r) * (2 * r) * 6 * 7];
        float a = (color >>> 24) / 255f, cr = (color >> 16 & 255) / 255f, cg = (color >> 8 & 255) / 255f, cb = (color & 255) / 255f;
        int bx = (int) Math.floor((cam.x() + drift) / 12), bz = (int) Math.floor(cam.z() / 12);
        for (int i = bx - r; i < bx + r; i++) {
            for (int k = bz - r; k < bz + r; k++) {
                // Vanilla reads cloud cells from its clouds texture and builds 4-block-tall boxes
                // in fancy mode; here a hash of the cell keeps about three cells in five, and
                // every cell is one flat quad whatever the status.
                if (Math.floorMod(i * 73856093 ^ k * 19349663, 5) < 2) continue;
                float x0 = (float) (i * 12 - drift - cam.x()), z0 = (float) (k * 12 - cam.z()), y = (float) (height - cam.y());
                n = quad(v, n, x0, y, z0, x0 + 12, y, z0 + 12, y, y, cr, cg, cb, a);
            }
        }
        draw(target, cloudVao(), cloudVbo, v, n, new Matrix4f(projection).mul(modelView), true);
    }

    private int cloudVao() {
        if (cloudVao == 0) {
            cloudVbo = glCreateBuffers();
            cloudVao = vao(cloudVbo);
        }
        return cloudVao;
    }

    private void drawTerrain(RenderTarget main, Vec3 cam, Matrix4f modelView) {
        int ox = (int) Math.floor(cam.x() / 64) * 64, oz = (int) Math.floor(cam.z() / 64) * 64;
        long key = ((long) ox * 31 + oz) * 1024 + radius;
        if (program == 0) {
            program = program();
            terrainVbo = glCreateBuffers();
            terrainVao = vao(terrainVbo);
        }
        if (key != terrainKey) {
            terrainKey = key;
            int cells = 2 * radius / STEP;
            float[] v = new float[cells * cells * 6 * 7];
            int n = 0;
            for (int i = 0; i < cells; i++) {
                for (int k = 0; k < cells; k++) {
                    int x = ox - radius + i * STEP, z = oz - radius + k * STEP;
                    float h00 = h(x, z), h10 = h(x + STEP, z), h01 = h(x, z + STEP), h11 = h(x + STEP, z + STEP);
                    float[] c = colour(ClientLevel.surfaceY(x, z));
                    n = quad(v, n, x - ox, h00, z - oz, x - ox + STEP, h10, z - oz + STEP, h01, h11, c[0], c[1], c[2], 1);
                }
            }
            glNamedBufferData(terrainVbo, java.util.Arrays.copyOf(v, n), GL_STATIC_DRAW);
            terrainVerts = n / 7;
        }
        glBindFramebuffer(GL_FRAMEBUFFER, main.glFramebuffer());
        glViewport(0, 0, main.width, main.height);
        float rain = level.getRainLevel(0);
        glClearColor(0.47f * light, (0.65f - 0.1f * rain) * light, (1f - 0.35f * rain) * light, 1);
        glClearDepth(1);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        Matrix4f mvp = new Matrix4f(projection).mul(modelView).translate((float) (ox - cam.x()), (float) -cam.y(), (float) (oz - cam.z()));
        draw(main, terrainVao, 0, null, terrainVerts * 7, mvp, false);
    }

    private static float h(int x, int z) { return Math.max(ClientLevel.surfaceY(x, z), ClientLevel.SEA_LEVEL) + 1; }

    private static float[] colour(int y) {
        if (y <= ClientLevel.SEA_LEVEL) return new float[] {0.15f, 0.3f, 0.75f};
        if (y > 180) return new float[] {0.92f, 0.92f, 0.95f};
        if (y > 120) return new float[] {0.5f, 0.48f, 0.46f};
        float g = (y - 62) / 58f;
        return new float[] {0.25f + 0.2f * g, 0.55f - 0.15f * g, 0.2f};
    }

    /** Two triangles x0..x1, z0..z1 with corner heights (y00 at x0 z0, y10, y01, y11). */
    private static int quad(float[] v, int n, float x0, float y00, float z0, float x1, float y10, float z1, float y01, float y11,
                            float r, float g, float b, float a) {
        float[][] p = {{x0, y00, z0}, {x1, y10, z0}, {x1, y11, z1}, {x0, y00, z0}, {x1, y11, z1}, {x0, y01, z1}};
        for (float[] q : p) {
            v[n++] = q[0]; v[n++] = q[1]; v[n++] = q[2]; v[n++] = r; v[n++] = g; v[n++] = b; v[n++] = a;
        }
        return n;
    }

    private void draw(RenderTarget target, int vao, int vbo, float[] data, int floats, Matrix4f mvp, boolean blend) {
        if (program == 0) program = program();
        if (data != null) glNamedBufferData(vbo, java.util.Arrays.copyOf(data, floats), GL_STREAM_DRAW);
        glBindFramebuffer(GL_FRAMEBUFFER, target.glFramebuffer());
        glViewport(0, 0, target.width, target.height);
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LEQUAL);
        glDepthMask(true);
        glDisable(GL_CULL_FACE);
        if (blend) {
            glEnable(GL_BLEND);
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        }
        glUseProgram(program);
        glUniformMatrix4fv(glGetUniformLocation(program, "MVP"), false, mvp.get(new float[16]));
        glUniform1f(glGetUniformLocation(program, "Light"), light);
        glBindVertexArray(vao);
        glDrawArrays(GL_TRIANGLES, 0, floats / 7);
        glBindVertexArray(0);
        glUseProgram(0);
        glDisable(GL_BLEND);
        glDisable(GL_DEPTH_TEST);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    private static int vao(int vbo) {
        int vao = glCreateVertexArrays();
        glVertexArrayVertexBuffer(vao, 0, vbo, 0, 28);
        glVertexArrayAttribFormat(vao, 0, 3, GL_FLOAT, false, 0);
        glVertexArrayAttribFormat(vao, 1, 4, GL_FLOAT, false, 12);
        for (int i = 0; i < 2; i++) {
            glVertexArrayAttribBinding(vao, i, 0);
            glEnableVertexArrayAttrib(vao, i);
        }
        return vao;
    }

    private static int program() {
        int p = glCreateProgram();
        String[] src = {"#version 450 core\nlayout(location=0) in vec3 Pos; layout(location=1) in vec4 Col; uniform mat4 MVP;"
                + " out vec4 c; void main() { gl_Position = MVP * vec4(Pos, 1); c = Col; }",
                "#version 450 core\nin vec4 c; uniform float Light; out vec4 o; void main() { o = vec4(c.rgb * Light, c.a); }"};
        int[] types = {GL_VERTEX_SHADER, GL_FRAGMENT_SHADER};
        for (int i = 0; i < 2; i++) {
            int s = glCreateShader(types[i]);
            glShaderSource(s, src[i]);
            glCompileShader(s);
            if (glGetShaderi(s, GL_COMPILE_STATUS) == 0) throw new IllegalStateException(glGetShaderInfoLog(s));
            glAttachShader(p, s);
        }
        glLinkProgram(p);
        if (glGetProgrami(p, GL_LINK_STATUS) == 0) throw new IllegalStateException(glGetProgramInfoLog(p));
        return p;
    }
}
