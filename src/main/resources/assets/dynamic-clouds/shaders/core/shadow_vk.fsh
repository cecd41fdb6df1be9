#version 450
// Vulkan twin of shadow_apply.fsh (depth in 0..1).
layout(location = 0) in vec2 texCoord;
layout(location = 0) out vec4 fragColor;

layout(set = 0, binding = 0) uniform sampler2D DepthSampler;
layout(set = 0, binding = 1) uniform sampler2D CoverageMap;
layout(std140, set = 0, binding = 2) uniform ShadowUniforms {
    mat4 InvViewProj;
    vec4 CameraPos;
    vec4 SunDir;
    vec4 WindCoverage;  // windX, windZ, coverage origin X, Z
    vec4 Params;        // coverage span, strength, fade end, lowest base
    vec4 LayerBaseY;
    vec4 LayerMidY;
    ivec4 Counts;       // layer count, debug
};

void main() {
    float depth = texture(DepthSampler, texCoord).r;
    if (depth <= 0.0 || depth >= 1.0) { // cleared depth: sky, nothing to shadow
        fragColor = vec4(1.0);
        return;
    }
    vec4 h = InvViewProj * vec4(texCoord * 2.0 - 1.0, depth, 1.0);
    vec3 rel = abs(h.w) < 1e-7 ? normalize(h.xyz) * 1e6 : h.xyz / h.w;
    if (length(rel) > 1e6) rel = normalize(rel) * 1e6;
    vec3 world = rel + CameraPos.xyz;
    vec3 sun = normalize(SunDir.xyz);
    float light = 1.0;
    vec4 seen = vec4(0.0);
    for (int i = 0; i < min(Counts.x, 4); i++) {
        if (world.y > LayerBaseY[i]) continue;
        vec2 hit = world.xz + sun.xz * ((LayerMidY[i] - world.y) / max(sun.y, 0.05)) - WindCoverage.xy;
        vec2 uv = (hit - WindCoverage.zw) / Params.x;
        if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) continue;
        seen[i] = texture(CoverageMap, uv)[i];
        light *= 1.0 - Params.y * seen[i];
    }
    float fade = (1.0 - smoothstep(Params.z * 0.6, Params.z, length(rel)))
            * (1.0 - smoothstep(Params.w - 16.0, Params.w, world.y));
    fragColor = Counts.y > 0 ? vec4(seen.rgb + seen.a, 1.0) : vec4(vec3(mix(1.0, light, fade)), 1.0);
}
