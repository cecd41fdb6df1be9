#version 450
layout(location = 0) in vec2 vXZ;
layout(location = 0) out vec4 fragColor;

layout(std140, set = 0, binding = 0) uniform CirrusUniforms {
    mat4 ProjMat;
    mat4 ModelViewMat;
    vec4 SunColor;
    vec4 AmbientColor;
    vec4 Plane;
    vec4 Shape;
    vec4 Look;
};

// same wisp field as highcloud.fsh
float hash12(vec2 p) {
    vec3 p3 = fract(vec3(p.xyx) * 0.1031);
    p3 += dot(p3, p3.yzx + 33.33);
    return fract((p3.x + p3.y) * p3.z);
}
float vnoise(vec2 p) {
    vec2 i = floor(p), f = fract(p), u = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash12(i), hash12(i + vec2(1, 0)), u.x), mix(hash12(i + vec2(0, 1)), hash12(i + vec2(1, 1)), u.x), u.y);
}
float wisps(vec2 xz) {
    vec2 q = vec2(xz.x / (Shape.x * Shape.z), xz.y / Shape.x) + Shape.w;
    q.x += 0.6 * vnoise(q * vec2(0.4, 2.6));
    float veil = (0.5 * vnoise(q) + 0.25 * vnoise(q * 2.03 + 11.0) + 0.125 * vnoise(q * 4.01 + 23.0)) / 0.875;
    float fibre = 1.0 - abs(2.0 * vnoise(vec2(q.x * 2.2, q.y * 0.5) + 5.0) - 1.0);
    float cov = max(0.05, min(0.96, 0.62 - 0.72 * Shape.y));
    return smoothstep(1.0 - cov, 1.3 - cov, mix(veil, fibre * fibre, 0.5));
}

void main() {
    float d = wisps(vXZ);
    float fade = 1.0 - smoothstep(Look.z, Look.w, length(vXZ - Plane.xy));
    float a = d * Look.y * fade;
    if (a < 0.003) discard;
    fragColor = vec4(min(mix(AmbientColor.rgb, SunColor.rgb, 0.6 + 0.4 * d) * Look.x, vec3(1.0)), a);
}
