#version 430 core
// Cloud-shadow coverage map: texel (i, j) covers the column at Origin + ((i, j) + 0.5) * TexelSize (cloud
// space); channel l = coverage 0..1 of layer l (< 4, < LayerCount), sampled at the layer's shading height.
layout(local_size_x = 8, local_size_y = 8) in;

uniform vec2 Origin;
uniform float TexelSize;
uniform float LayerData[66];
uniform int LayerCount;
uniform float RegionScale;
uniform float LayerBandLo[6];
uniform float LayerBandHi[6];
uniform vec2 WindOffset;
uniform int StuckCount;
uniform float StuckData[64];

#moj_import <dynamic-clouds:dc_field.glsl>

layout(rgba8, binding = 0) uniform writeonly image2D CoverageOut;

float layerCoverage(int o, float x, float z) {
    float footprint = LayerData[o + 1], coverage = LayerData[o + 2], stretch = LayerData[o + 7];
    int morph = int(floor(LayerData[o + 10] + 0.5));
    float seed = float(o / 11) * 17.0;
    float gate = dc_regionGate(o / 11, x, z);
    if (gate <= 0.002) return 0.0;
    if (morph == 0) return dc_smooth(0.0, 0.25, dc_flatColumn(o, x, z, coverage, gate, WindOffset).x);
    float cov01 = dc_coverage01(coverage) * gate;
    vec3 st = StuckCount > 0 ? dc_stuck(x, z, WindOffset) : vec3(0.0);
    x += st.x;
    z += st.y;
    if (morph == 4) {
        float qx = x / (footprint * stretch), qy = z / footprint;
        qx += 0.6 * snoise(vec3(qx * 0.4, qy * 2.6, seed));
        float d = dc_mix(dc_perlinFBM(vec3(qx, qy, seed)), 0.5, 0.5);
        return 0.5 * dc_smooth(1.0 - max(cov01, 0.22), 1.1 - max(cov01, 0.22), d - st.z);
    }
    float y = LayerData[o] + LayerData[o + 3] * 0.35;
    vec3 p = vec3(x / (footprint * stretch) + seed, y / footprint + seed, z / footprint + seed);
    return dc_smooth(0.02, 0.25, dc_remap(dc_perlinWorley(p), 1.0 - cov01, 1.0, 0.0, 1.0) - st.z);
}

void main() {
    ivec2 t = ivec2(gl_GlobalInvocationID.xy);
    vec2 w = Origin + (vec2(t) + 0.5) * TexelSize;
    vec4 cov = vec4(0.0);
    for (int l = 0; l < min(LayerCount, 4); l++) cov[l] = layerCoverage(l * 11, w.x, w.y);
    imageStore(CoverageOut, t, cov);
}
