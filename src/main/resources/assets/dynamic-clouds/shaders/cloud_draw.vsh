#version 430 core
// One quad per face of SideInfoBuffer (instance = face); corners from the unit quad's Position.yz.
layout(location = 0) in vec3 Position;
struct Face { int side; float cx, cy, cz, bright, halfMerge, halfOther, deckMid; };
layout(std430, binding = 0) readonly buffer SideInfoBuffer { Face faces[]; };

uniform mat4 ProjMat;
uniform mat4 ModelViewMat;
uniform vec3 SunDir;
uniform int LayerCount;
uniform float LayerDeck[6];
uniform float LayerSun[18];
uniform float LayerAmbient[18];
uniform float LayerOpacity[6];
uniform vec3 WindOffset;
uniform vec3 TerrainOrigin;
uniform float TerrainCell;
uniform float TerrainRes;
uniform float TerrainMargin;
uniform float TerrainMaxPush;
uniform float TerrainStrength;
uniform int StuckCount;
uniform float StuckData[64];
uniform sampler2D TerrainTex;
uniform float GrowFactor;

out vec4 vColor;

void main() {
    Face f = faces[gl_InstanceID];
    int axis = f.side / 2;
    vec3 n = vec3(0.0);
    n[axis] = (f.side & 1) == 0 ? -1.0 : 1.0;
    vec3 t1 = axis == 0 ? vec3(0, 1, 0) : vec3(1, 0, 0);
    vec3 t2 = axis == 2 ? vec3(0, 1, 0) : vec3(0, 0, 1);
    float depth = min(f.halfMerge, f.halfOther);
    vec3 cell = vec3(f.cx, f.cy, f.cz) - n * depth;
    vec2 c = Position.yz;
    vec3 pos = cell + (n * depth + t1 * (c.x * f.halfMerge) + t2 * (c.y * f.halfOther)) * GrowFactor;
    // terrain push: lift faces whose cell bottom is under the ground + margin (held stuck bodies stay)
    if (TerrainStrength > 0.0) {
        vec2 world = cell.xz + WindOffset.xz;
        vec2 uv = ((world - TerrainOrigin.xz) / TerrainCell + 0.5) / TerrainRes;
        if (all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0)))) {
            float need = textureLod(TerrainTex, uv, 0.0).r + TerrainMargin - (cell.y - depth);
            float hold = 0.0;
            for (int i = 0; i < StuckCount; i++) {
                vec2 d = world - vec2(StuckData[i * 8 + 3] + StuckData[i * 8], StuckData[i * 8 + 4] + StuckData[i * 8 + 1]);
                if (dot(d, d) < StuckData[i * 8 + 2] * StuckData[i * 8 + 2]) hold = 1.0;
            }
            pos.y += clamp(need, 0.0, TerrainMaxPush) * TerrainStrength * (1.0 - hold);
        }
    }
    // the layer whose deck height matches the face's DeckMid
    int li = 0;
    for (int i = 1; i < LayerCount; i++)
        if (abs(LayerDeck[i] - f.deckMid) < abs(LayerDeck[li] - f.deckMid)) li = i;
    vec3 sun = vec3(LayerSun[li * 3], LayerSun[li * 3 + 1], LayerSun[li * 3 + 2]);
    vec3 amb = vec3(LayerAmbient[li * 3], LayerAmbient[li * 3 + 1], LayerAmbient[li * 3 + 2]);
    float side = axis == 1 ? (n.y > 0.0 ? 1.0 : 0.7) : 0.85;
    float lit = clamp(0.35 + 0.65 * max(dot(n, normalize(SunDir)), 0.0), 0.0, 1.0);
    vColor = vec4(min(mix(amb, sun, lit) * f.bright * side, vec3(1.0)), LayerOpacity[li] * clamp(GrowFactor, 0.0, 1.0));
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
}
