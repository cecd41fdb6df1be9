// Float-exact port of CloudNoise's noise helpers (same operation order as the Java, no dot/mix/smoothstep built-ins).
float dc_f289(float x) { return x - floor(x * 0.0034602077) * 289.0; }
vec4 dc_f289(vec4 x) { return x - floor(x * 0.0034602077) * 289.0; }
vec4 dc_permute(vec4 x) { return dc_f289((x * 34.0 + 10.0) * x); }
float dc_dot(vec3 a, vec3 b) { return a.x * b.x + a.y * b.y + a.z * b.z; }
float dc_fract(float x) { return x - floor(x); }
float dc_clamp01(float x) { return max(0.0, min(1.0, x)); }
float dc_mix(float a, float b, float t) { return a + (b - a) * t; }
float dc_smooth(float e0, float e1, float x) {
    float t = max(0.0, min(1.0, (x - e0) / (e1 - e0)));
    return t * t * (3.0 - 2.0 * t);
}
float dc_remap(float v, float a, float b, float c, float d) {
    float lo = min(a, b), hi = max(a, b);
    return c + (max(lo, min(hi, v)) - a) / (b - a) * (d - c);
}

float snoise(vec3 v) {
    const float Cx = 1.0 / 6.0, Cy = 1.0 / 3.0;
    vec3 i = floor(v + (v.x + v.y + v.z) * Cy);
    vec3 x0 = v - i + (i.x + i.y + i.z) * Cx;
    vec3 g = step(x0.yzx, x0.xyz);
    vec3 l = 1.0 - g;
    vec3 i1 = min(g, l.zxy), i2 = max(g, l.zxy);
    vec3 x1 = x0 - i1 + Cx, x2 = x0 - i2 + Cy, x3 = x0 - 0.5;
    i = vec3(dc_f289(i.x), dc_f289(i.y), dc_f289(i.z));
    vec4 p = dc_permute(i.z + vec4(0.0, i1.z, i2.z, 1.0));
    p = dc_permute(p + (i.y + vec4(0.0, i1.y, i2.y, 1.0)));
    p = dc_permute(p + (i.x + vec4(0.0, i1.x, i2.x, 1.0)));
    const float n_ = 1.0 / 7.0;
    float nsx = 2.0 * n_, nsy = 0.5 * n_ - 1.0, nsz = 1.0 / 7.0;
    vec4 j = p - 49.0 * floor(p * nsz * nsz);
    vec4 x_ = floor(j * nsz), y_ = floor(j - 7.0 * x_);
    vec4 xq = x_ * nsx + nsy, yq = y_ * nsx + nsy;
    vec4 h = 1.0 - abs(xq) - abs(yq);
    vec4 b0 = vec4(xq.xy, yq.xy), b1 = vec4(xq.zw, yq.zw);
    vec4 s0 = floor(b0) * 2.0 + 1.0, s1 = floor(b1) * 2.0 + 1.0;
    vec4 sh = -step(h, vec4(0.0));
    vec4 a0 = b0.xzyw + s0.xzyw * sh.xxyy, a1 = b1.xzyw + s1.xzyw * sh.zzww;
    vec3 p0 = vec3(a0.xy, h.x), p1 = vec3(a0.zw, h.y), p2 = vec3(a1.xy, h.z), p3 = vec3(a1.zw, h.w);
    p0 *= 1.79284291400159 - 0.85373472095314 * dc_dot(p0, p0);
    p1 *= 1.79284291400159 - 0.85373472095314 * dc_dot(p1, p1);
    p2 *= 1.79284291400159 - 0.85373472095314 * dc_dot(p2, p2);
    p3 *= 1.79284291400159 - 0.85373472095314 * dc_dot(p3, p3);
    vec4 m = max(0.5 - vec4(dc_dot(x0, x0), dc_dot(x1, x1), dc_dot(x2, x2), dc_dot(x3, x3)), 0.0);
    m *= m;
    return 105.0 * (m.x * m.x * dc_dot(p0, x0) + m.y * m.y * dc_dot(p1, x1)
            + m.z * m.z * dc_dot(p2, x2) + m.w * m.w * dc_dot(p3, x3));
}

vec3 dc_hash33(vec3 q) {
    float x = dc_fract(q.x * .1031), y = dc_fract(q.y * .1030), z = dc_fract(q.z * .0973);
    float d = x * (y + 33.33) + y * (x + 33.33) + z * (z + 33.33);
    x += d; y += d; z += d;
    return vec3(dc_fract((x + y) * z), dc_fract((x + x) * y), dc_fract((y + x) * x));
}

float dc_worley3(vec3 p) {
    vec3 i = floor(p), f = p - i;
    float d = 1.0;
    for (int z = -1; z <= 1; z++)
    for (int y = -1; y <= 1; y++)
    for (int x = -1; x <= 1; x++) {
        vec3 h = dc_hash33(vec3(i.x + float(x), i.y + float(y), i.z + float(z)));
        vec3 r = (vec3(float(x), float(y), float(z)) + h) - f;
        d = min(d, r.x * r.x + r.y * r.y + r.z * r.z);
    }
    return sqrt(d);
}

float dc_perlinFBM(vec3 p) {
    float f = 0.5333 * snoise(p) + 0.2667 * snoise(p * 2.03 + 11.0) + 0.1333 * snoise(p * 4.01 + 23.0);
    return dc_clamp01(f * 0.5 + 0.5);
}

float dc_perlinWorley(vec3 p) {
    float perlin = dc_perlinFBM(p);
    float worley = 1.0 - dc_worley3(p);
    return dc_clamp01(dc_remap(perlin, worley - 1.0, 1.0, 0.0, 1.0));
}

float dc_fbm2(float px, float py, float seed) {
    return 0.5 * snoise(vec3(px, py, seed)) + 0.25 * snoise(vec3(px * 2.02, py * 2.02, seed + 11.0));
}

float dc_coverage01(float legacy) { return max(0.05, min(0.96, 0.62 - 0.72 * legacy)); }
