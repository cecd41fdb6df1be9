#version 430 core
// Cloud mesher: one invocation per cell of the GridSize grid.
// Rule (shared with the CPU reference in the tests): cell (i,j,k) sits at GridOrigin + (ijk + 0.5) * Scale
// (cloud space = world minus the wind). It is cloud when some layer l < LayerCount holds there, the first
// such l being the holding layer: CloudNoise.layerCloud(LayerData, 11 * l, x, y, z), with, when enabled,
//  - satellite (SatMode > 0.5): layer 0's coverage taken from SatCoverageTex at the world position
//    (cell + TerrainWind) over SatOrigin +- RegionHalfBlocks: coverage = 1.2 - 1.6 * s, none where s < 0.03;
//  - terrain (TerrainStrength > 0, inside the TerrainTex window, sampled at cell + TerrainWind):
//    no cloud when the cell's bottom (y - Scale/2) is below surface R + TerrainMargin * TerrainStrength;
//    otherwise each layer is sampled lifted: y - TerrainStrength * clamp(G + TerrainMargin - base, 0, 32).
// Stuck clouds use TerrainWind as the cloud-to-world offset. For each of the 6 sides whose neighbour cell
// (ijk +- 1, through the same rule even outside the grid) is not cloud, one 32-byte face is appended.
// Sides: 0 -X, 1 +X, 2 -Y, 3 +Y, 4 -Z, 5 +Z; Center = face centre; HalfMerge = HalfOther = Scale / 2;
// Brightness = layer brightness * gradient shade at the cell; DeckMid = base + thickness / 2.
// The (x, z)-only parts (terrain, gate, coverage, the morphology-0 column) are computed once per column
// of the 4 x 4 x 4 work group and its one-cell halo, in shared memory.
layout(local_size_x = 4, local_size_y = 4, local_size_z = 4) in;

uniform ivec3 GridSize;
uniform vec3 GridOrigin;
uniform float Scale;
uniform vec2 TerrainOrigin;
uniform float TerrainCell;
uniform float TerrainRes;
uniform float TerrainMargin;
uniform float TerrainStrength;
uniform vec2 TerrainWind;
uniform int MaxFaces;
uniform int LayerCount;
uniform int StuckCount;
uniform float RegionScale;
uniform float SatMode;
uniform float RegionHalfBlocks;
uniform vec2 SatOrigin;
uniform float LayerData[66];
uniform float LayerBandLo[6];
uniform float LayerBandHi[6];
uniform float StuckData[64];
uniform sampler2D TerrainTex;
uniform sampler2D SatCoverageTex;

#moj_import <dynamic-clouds:dc_field.glsl>

struct Face { int side; float cx, cy, cz, bright, halfMerge, halfOther, deckMid; };
layout(std430, binding = 0) buffer SideInfoBuffer { Face faces[]; };
layout(std430, binding = 1) buffer FaceCounter { uint faceCount; };

const ivec3 DIRS[6] = ivec3[6](ivec3(-1, 0, 0), ivec3(1, 0, 0), ivec3(0, -1, 0), ivec3(0, 1, 0),
        ivec3(0, 0, -1), ivec3(0, 0, 1));

// Column (x, z) values shared by the work group: its 4 x 4 columns plus a one-cell halo (6 x 6).
shared vec3 sTerrain[36];      // x = 1 inside the terrain window, y = surface, z = clearance + margin
shared vec2 sGate[6 * 36];     // x = region gate (0 = layer off here), y = coverage
shared vec4 sFlat[6 * 36];     // dc_flatColumn for morphology-0 layers

vec3 cellCentre(ivec3 c) { return GridOrigin + (vec3(c) + 0.5) * Scale; }

void fillColumn(int k, ivec3 cell) {
    vec3 p = cellCentre(cell);
    vec2 world = p.xz + TerrainWind;
    sTerrain[k] = vec3(0.0);
    if (TerrainStrength > 0.0) {
        vec2 uv = ((world - TerrainOrigin) / TerrainCell + 0.5) / TerrainRes;
        if (all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0)))) {
            vec2 t = textureLod(TerrainTex, uv, 0.0).rg;
            sTerrain[k] = vec3(1.0, t.r, t.g + TerrainMargin);
        }
    }
    for (int l = 0; l < LayerCount; l++) {
        int o = l * 11;
        float cov = LayerData[o + 2];
        float gate = dc_regionGate(l, p.x, p.z);
        if (SatMode > 0.5 && l == 0) {
            float s = textureLod(SatCoverageTex, (world - SatOrigin) / (2.0 * RegionHalfBlocks) + 0.5, 0.0).r;
            if (s < 0.03) gate = 0.0;
            cov = 1.2 - 1.6 * s;
        }
        sGate[l * 36 + k] = vec2(gate, cov);
        bool isFlat = int(floor(LayerData[o + 10] + 0.5)) == 0;
        sFlat[l * 36 + k] = isFlat && gate > 0.002 ? dc_flatColumn(o, p.x, p.z, cov, gate, TerrainWind) : vec4(0.0);
    }
}

// Holding layer of the cell (within the work group's columns + halo), or -1.
int cellLayer(ivec3 cell) {
    ivec3 base = ivec3(gl_WorkGroupID) * 4;
    int k = (cell.z - base.z + 1) * 6 + (cell.x - base.x + 1);
    vec3 p = cellCentre(cell);
    vec3 t = sTerrain[k];
    if (t.x > 0.5 && p.y - 0.5 * Scale < t.y + TerrainMargin * TerrainStrength) return -1;
    for (int l = 0; l < LayerCount; l++) {
        int o = l * 11;
        float y = t.x > 0.5 ? p.y - TerrainStrength * clamp(t.z - LayerData[o], 0.0, 32.0) : p.y;
        vec2 g = sGate[l * 36 + k];
        if (!dc_inSlab(o, y) || g.x <= 0.002) continue;
        if (int(floor(LayerData[o + 10] + 0.5)) == 0 ? dc_flatCell(o, sFlat[l * 36 + k], y)
                : dc_cellular(o, p.x, y, p.z, g.y, g.x, TerrainWind)) return l;
    }
    return -1;
}

void main() {
    int li = int(gl_LocalInvocationIndex);
    if (li < 36) fillColumn(li, ivec3(gl_WorkGroupID) * 4 + ivec3(li % 6 - 1, 0, li / 6 - 1));
    memoryBarrierShared();
    barrier();
    ivec3 c = ivec3(gl_GlobalInvocationID);
    if (any(greaterThanEqual(c, GridSize))) return;
    int l = cellLayer(c);
    if (l < 0) return;
    vec3 p = cellCentre(c);
    int o = l * 11;
    float hs = Scale * 0.5;
    float bright = LayerData[o + 9] * dc_gradientShade(o, p.y);
    float deck = LayerData[o] + LayerData[o + 3] * 0.5;
    for (int s = 0; s < 6; s++) {
        if (cellLayer(c + DIRS[s]) >= 0) continue;
        uint idx = atomicAdd(faceCount, 1u);
        if (idx >= uint(MaxFaces)) continue;
        vec3 f = p + vec3(DIRS[s]) * hs;
        faces[idx] = Face(s, f.x, f.y, f.z, bright, hs, hs, deck);
    }
}
