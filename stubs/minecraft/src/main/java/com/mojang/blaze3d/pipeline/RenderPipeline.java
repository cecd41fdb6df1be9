// Stand-in for blaze3d's RenderPipeline: an immutable description of shaders, bindings and fixed-function state.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
        List<BindGroupLayout> bindGroupLayouts, Map<Integer, VertexFormat> vertexBindings,
        Optional<DepthStencilState> depthStencilState, ColorTargetState colorTargetState, boolean cull,
        PrimitiveTopology topology) {

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasSampler(String name) {
        return bindGroupLayouts.stream().anyMatch(l -> l.samplers().contains(name));
    }

    public boolean hasUniform(String name) {
        return bindGroupLayouts.stream().anyMatch(l -> l.uniforms().containsKey(name));
    }

    public static final class Builder {
        private Identifier location, vertexShader, fragmentShader;
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> bindings = new TreeMap<>();
        private Optional<DepthStencilState> depth = Optional.empty();
        private ColorTargetState color = new ColorTargetState(null);
        private boolean cull = true;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;

        public Builder withLocation(Identifier id) {
            location = id;
            return this;
        }

        public Builder withVertexShader(Identifier id) {
            vertexShader = id;
            return this;
        }

        public Builder withFragmentShader(Identifier id) {
            fragmentShader = id;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            layouts.add(layout);
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            bindings.put(binding, format);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return withDepthStencilState(Optional.of(state));
        }

        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            depth = state;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            color = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public RenderPipeline build() {
            // Only a missing location is rejected here. Minecraft's builder also throws when the
            // vertex or fragment shader is unset.
            if (location == null) throw new IllegalStateException("pipeline without location");
            return new RenderPipeline(location, vertexShader, fragmentShader, List.copyOf(layouts),
                    Map.copyOf(bindings), depth, color, cull, topology);
        }
    }
}
