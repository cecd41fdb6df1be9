#version 430 core
// Cloud shadows: multiplies the scene by 1 - ShadowStrength * coverage of each layer above the pixel,
// sampled where the sun ray from the pixel meets the layer's LayerMidY (none above a layer's LayerBaseY),
// faded out toward FadeEnd. Debug > 0 shows the sampled coverage (layers 0-2 in RGB) instead.
in vec2 texCoord;
out vec4 fragColor;

uniform sampler2D DepthSampler;
uniform float DepthZeroToOne;
uniform sampler2D CoverageMap;
uniform mat4 InvViewProj;
uniform vec3 CameraPos;
uniform vec2 WindOffset;
uniform vec2 CoverageOrigin;
uniform float CoverageSpan;
uniform vec3 SunDir;
uniform float ShadowStrength;
uniform float FadeEnd;
uniform int LayerCount;
uniform float LayerBaseY[4];
uniform float LayerMidY[4];
uniform float LowestBase;
uniform int Debug;

#moj_import <dynamic-clouds:dc_depth.glsl>

void main() {
    float depth = texture(DepthSampler, texCoord).r;
    if (depth <= 0.0 || depth >= 1.0) { // cleared depth: sky, nothing to shadow
        fragColor = vec4(1.0);
        return;
    }
    vec3 rel = dc_worldRel(texCoord, depth, InvViewProj, DepthZeroToOne > 0.5);
    vec3 world = rel + CameraPos;
    vec3 sun = normalize(SunDir);
    float light = 1.0;
    vec4 seen = vec4(0.0);
    for (int i = 0; i < min(LayerCount, 4); i++) {
        if (world.y > LayerBaseY[i]) continue;
        vec2 hit = world.xz + sun.xz * ((LayerMidY[i] - world.y) / max(sun.y, 0.05)) - WindOffset;
        vec2 uv = (hit - CoverageOrigin) / CoverageSpan;
        if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) continue;
        seen[i] = texture(CoverageMap, uv)[i];
        light *= 1.0 - ShadowStrength * seen[i];
    }
    float fade = (1.0 - smoothstep(FadeEnd * 0.6, FadeEnd, length(rel)))
            * (1.0 - smoothstep(LowestBase - 16.0, LowestBase, world.y));
    if (Debug > 0) {
        fragColor = vec4(seen.rgb + seen.a, 1.0);
        return;
    }
    fragColor = vec4(vec3(mix(1.0, light, fade)), 1.0);
}
