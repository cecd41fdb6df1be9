// Camera-relative world position of the scene pixel at uv (depth from DepthSampler); far/infinite
// depths give a point 1e6 blocks along the view ray.
vec3 dc_worldRel(vec2 uv, float depth, mat4 invViewProj, bool zeroToOne) {
    vec4 p = invViewProj * vec4(uv * 2.0 - 1.0, zeroToOne ? depth : depth * 2.0 - 1.0, 1.0);
    if (abs(p.w) < 1e-7) return normalize(p.xyz) * 1e6;
    vec3 r = p.xyz / p.w;
    return length(r) > 1e6 ? normalize(r) * 1e6 : r;
}
