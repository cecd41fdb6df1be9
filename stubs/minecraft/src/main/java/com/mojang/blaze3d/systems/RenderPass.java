// Stand-in for blaze3d's RenderPass: checks and keeps the pipeline, bindings and draws handed to it, without rasterising.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.HashMap;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    private final String label;
    private RenderPipeline pipeline;
    private final Map<String, Object> bound = new HashMap<>();
    private final Map<Integer, GpuBufferSlice> vertexBuffers = new HashMap<>();
    private boolean closed;

    public RenderPass(String label, GpuTextureView color, GpuTextureView depth) {
        if (color == null || color.isClosed() || (depth != null && depth.isClosed())) {
            throw new IllegalStateException(label + ": missing or closed attachment");
        }
        this.label = label;
    }

    private void open() {
        if (closed) throw new IllegalStateException(label + " is closed");
    }

    public void setPipeline(RenderPipeline pipeline) {
        open();
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        open();
        if (buffer == null || buffer.isClosed()) throw new IllegalArgumentException(label + ": uniform " + name + " has no buffer");
        bound.put(name, buffer);
    }

    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
        open();
        if (view == null || view.isClosed() || sampler == null) throw new IllegalArgumentException(label + ": bad texture " + name);
        // The sampler is only null-checked and then dropped, so check() sees the view but no
        // sampler state, unlike Minecraft's pass, which binds both.
        bound.put(name, view);
    }

    public void setVertexBuffer(int binding, GpuBufferSlice slice) {
        open();
        vertexBuffers.put(binding, slice);
    }

    /**
     * The four counts are never read: this stub only runs check(), whereas Minecraft's RenderPass
     * issues a draw with them.
     */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        check();
    }

    public void drawIndirect(GpuBufferSlice commands, int drawCount) {
        check();
        if (commands.length() < drawCount * 16L) throw new IllegalArgumentException(label + ": indirect buffer too small");
    }

    /** A draw needs a pipeline and everything that pipeline binds. */
    private void check() {
        open();
        if (pipeline == null) throw new IllegalStateException(label + ": draw without pipeline");
        for (BindGroupLayout l : pipeline.bindGroupLayouts()) {
            for (String s : l.samplers()) require(bound.get(s) instanceof GpuTextureView, s);
            for (String u : l.uniforms().keySet()) require(bound.get(u) instanceof GpuBuffer, u);
        }
        for (Integer b : pipeline.vertexBindings().keySet()) {
            GpuBufferSlice s = vertexBuffers.get(b);
            require(s != null && !s.buffer().isClosed(), "vertex buffer " + b);
        }
    }

    private void require(boolean ok, String what) {
        if (!ok) throw new IllegalStateException(label + ": " + pipeline.location() + " needs " + what);
    }

    @Override
    public void close() {
        closed = true;
    }
}
