#version 450
// Vulkan twin of cloud_draw.vsh: one instanced quad per face (vertex binding 1 = the face records),
// corners from the unit quad's Position.yz. Set 0: 0 TerrainTex, 1 CloudUniforms, 2 StrengthUniforms.
layout(location = 0) in vec3 Position;
layout(location = 1) in int Side;
layout(location = 2) in vec3 Center;
layout(location = 3) in float Brightness;
layout(location = 4) in float HalfMerge;
layout(location = 5) in float HalfOther;
layout(location = 6) in float DeckMid;

layout(set = 0, binding = 0) uniform sampler2D TerrainTex;
layout(std140, set = 0, binding = 1) uniform CloudUniforms {
    mat4 ProjMat;
    mat4 ModelViewMat;
    vec4 SunDir;
    vec4 SunColor;
    vec4 AmbientColor;
    vec4 Grow;
    vec4 WindOffset;
    vec4 Terrain0;
    vec4 Terrain1;
    vec4 Stuck;
    float StuckData[64];
    vec4 Layers;
    vec4 LayerDeckOpacity[6];
    vec4 LayerSun[6];
    vec4 LayerAmbient[6];
};
layout(std140, set = 0, binding = 2) uniform StrengthUniforms {
    vec4 TerrainStrength;
};

layout(location = 0) out vec4 vColor;

void main() {
    int axis = Side / 2;
    vec3 n = vec3(0.0);
    n[axis] = (Side & 1) == 0 ? -1.0 : 1.0;
    vec3 t1 = axis == 0 ? vec3(0, 1, 0) : vec3(1, 0, 0);
    vec3 t2 = axis == 2 ? vec3(0, 1, 0) : vec3(0, 0, 1);
    float depth = min(HalfMerge, HalfOther);
    vec3 cell = Center - n * depth;
    vec2 c = Position.yz;
    float grow = Grow.x;
    vec3 pos = cell + (n * depth + t1 * (c.x * HalfMerge) + t2 * (c.y * HalfOther)) * grow;
    if (TerrainStrength.x > 0.0) {
        vec2 world = cell.xz + WindOffset.xy;
        vec2 uv = ((world - Terrain0.xy) / Terrain0.z + 0.5) / Terrain0.w;
        if (all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0)))) {
            float need = textureLod(TerrainTex, uv, 0.0).r + Terrain1.x - (cell.y - depth);
            float hold = 0.0;
            for (int i = 0; i < int(Stuck.x); i++) {
                vec2 d = world - vec2(StuckData[i * 8 + 3] + StuckData[i * 8], StuckData[i * 8 + 4] + StuckData[i * 8 + 1]);
                if (dot(d, d) < StuckData[i * 8 + 2] * StuckData[i * 8 + 2]) hold = 1.0;
            }
            pos.y += clamp(need, 0.0, Terrain1.y) * TerrainStrength.x * (1.0 - hold);
        }
    }
    int li = 0;
    for (int i = 1; i < int(Layers.x); i++)
        if (abs(LayerDeckOpacity[i].x - DeckMid) < abs(LayerDeckOpacity[li].x - DeckMid)) li = i;
    float side = axis == 1 ? (n.y > 0.0 ? 1.0 : 0.7) : 0.85;
    float lit = clamp(0.35 + 0.65 * max(dot(n, normalize(SunDir.xyz)), 0.0), 0.0, 1.0);
    vColor = vec4(min(mix(LayerAmbient[li].rgb, LayerSun[li].rgb, lit) * Brightness * side, vec3(1.0)),
            LayerDeckOpacity[li].y * clamp(grow, 0.0, 1.0));
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
}
