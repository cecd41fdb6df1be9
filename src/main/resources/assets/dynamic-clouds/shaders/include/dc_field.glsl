// Port of CloudNoise.layerCloud and its region / stuck-cloud helpers. Needs LayerData[66], RegionScale,
// LayerBandLo[6], LayerBandHi[6], StuckCount and StuckData[64] declared before the import.
#moj_import <dynamic-clouds:dc_noise.glsl>

float dc_regionGate(int idx, float x, float z) {
    if (RegionScale <= 0.0) return 1.0;
    float lo = LayerBandLo[idx], hi = LayerBandHi[idx];
    if (lo < -8.0 && hi > 8.0) return 1.0;
    float qx = x / RegionScale, qz = z / RegionScale;
    float p = snoise(vec3(qx / 6.0, qz / 6.0, 31.7)) * 0.85 + snoise(vec3(qx, qz, 47.3)) * 0.15;
    return dc_smooth(lo - 0.1, lo + 0.1, p) * (1.0 - dc_smooth(hi - 0.1, hi + 0.1, p));
}

// Stuck bodies (8 floats each): xy = shift, z = evaporation; wind = cloud-space to world offset.
vec3 dc_stuck(float cx, float cz, vec2 wind) {
    vec3 r = vec3(0.0);
    float worldX = cx + wind.x, worldZ = cz + wind.y;
    for (int i = 0; i < StuckCount; i++) {
        int o = i * 8;
        float warpX = StuckData[o + 3], warpZ = StuckData[o + 4];
        float dx = worldX - warpX - StuckData[o], dz = worldZ - warpZ - StuckData[o + 1];
        float rad = StuckData[o + 2];
        if (!((dx * dx + dz * dz) < rad * rad)) continue;
        r.x += warpX * StuckData[o + 5];
        r.y += warpZ * StuckData[o + 5];
        if (StuckData[o + 6] > 0.0) r.z += StuckData[o + 6];
    }
    return r;
}

// CloudNoise.layerCloud, split so the column (x, z) parts can be shared between cells.
// The layer's vertical slab test (first check of layerCloud).
bool dc_inSlab(int o, float wy) {
    float h0 = wy - LayerData[o], thickness = LayerData[o + 3];
    float topPad = int(floor(LayerData[o + 10] + 0.5)) == 5 ? thickness * 0.22 + 300.0 : LayerData[o + 5] + 8.0;
    return !(h0 < -(LayerData[o + 6] + 8.0) || h0 > thickness + topPad);
}

// Morphology 0, column part: (c, shifted x, shifted z, ragged base offset); cloud only where c > 0.
vec4 dc_flatColumn(int o, float wx, float wz, float coverage, float gate, vec2 wind) {
    float footprint = LayerData[o + 1], stretch = LayerData[o + 7];
    float seed = float(o / 11) * 17.0;
    vec3 st = StuckCount > 0 ? dc_stuck(wx, wz, wind) : vec3(0.0);
    float wxs = wx + st.x, wzs = wz + st.y;
    float px = wxs / (footprint * stretch), pz = wzs / footprint;
    float f = snoise(vec3(px, pz, seed)) + 0.4 * snoise(vec3(px * 2.2, pz * 2.2, seed + 7.0));
    float c = f - coverage - (1.0 - gate) * 1.5 - st.z * 3.0;
    float ragged = c > 0.0 ? snoise(vec3(wxs / 40.0, wzs / 40.0, seed + 3.0)) * LayerData[o + 6] : 0.0;
    return vec4(c, wxs, wzs, ragged);
}

// Morphology 0, height part for a column from dc_flatColumn.
bool dc_flatCell(int o, vec4 col, float wy) {
    float c = col.x, thickness = LayerData[o + 3];
    if (c <= 0.0) return false;
    float seed = float(o / 11) * 17.0;
    float h = wy - (LayerData[o] + col.w);
    float th = thickness * min(1.0, sqrt(c * LayerData[o + 4]));
    float edge = dc_smooth(0.0, 0.35, c);
    float botRound = thickness * 0.25 * (1.0 - edge);
    float top = snoise(vec3(col.y / 9.0 + seed, wy / 9.0 + seed, col.z / 9.0 + seed)) * LayerData[o + 5];
    return h >= botRound && h <= th + top;
}

// Morphologies 1-5 (1 billow, 2 round, 3 cumulus, 4 wisp, 5 anvil) at a point inside the slab.
bool dc_cellular(int o, float wx, float wy, float wz, float coverage, float gate, vec2 wind) {
    float base = LayerData[o], footprint = LayerData[o + 1], thickness = LayerData[o + 3];
    float stretch = LayerData[o + 7];
    int morph = int(floor(LayerData[o + 10] + 0.5));
    float seed = float(o / 11) * 17.0;
    float hn = (wy - base) / max(thickness, 1.0);
    float cov01 = dc_coverage01(coverage) * gate;
    vec3 st = StuckCount > 0 ? dc_stuck(wx, wz, wind) : vec3(0.0);
    wx += st.x;
    wz += st.y;
    if (morph == 4) {
        if (hn < 0.0 || hn > 1.0) return false;
        float qx = wx / (footprint * stretch), qy = wz / footprint;
        qx += 0.6 * snoise(vec3(qx * 0.4, qy * 2.6, seed));
        float veil = dc_perlinFBM(vec3(qx, qy, seed));
        float fibre = dc_clamp01(1.0 - abs(dc_fbm2(qx * 2.2, qy * 0.5, seed)));
        fibre *= fibre;
        return dc_mix(veil, fibre, 0.5) - st.z > 1.0 - max(cov01, 0.22);
    }
    // dccloudDensity with the vertical envelope of the morphology
    vec3 p = vec3(wx / (footprint * stretch) + seed, wy / footprint + seed, wz / footprint + seed);
    float dens = 0.0;
    float c = dc_remap(dc_perlinWorley(p), 1.0 - cov01, 1.0, 0.0, 1.0);
    if (c > 0.0) {
        float env;
        if (morph == 2) env = dc_smooth(0.0, 0.08, hn) * (1.0 - dc_smooth(0.82, 1.03, hn));
        else if (morph == 3) {
            float top = 0.28 + c * 0.45;
            env = dc_smooth(0.0, 0.06, hn) * (1.0 - dc_smooth(top - 0.22, top, hn));
        } else if (morph == 5) {
            float top = 0.30 + c * 0.85;
            env = dc_smooth(0.0, 0.05, hn) * (1.0 - dc_smooth(top - 0.30, top, hn));
        } else {
            float top = 0.22 + c * 0.85;
            env = dc_smooth(0.0, 0.05, hn) * (1.0 - dc_smooth(top - 0.28, top, hn));
        }
        if (env > 0.0) {
            float er = dc_perlinFBM(vec3(p.x * 3.3 + 7.0, p.y * 3.3 + 7.0, p.z * 3.3 + 7.0));
            dens = dc_clamp01(c * env - er * 0.12);
        }
    }
    if (morph == 5) {
        float anvilH = dc_smooth(0.72, 0.86, hn) * (1.0 - dc_smooth(1.02, 1.18, hn));
        float anvil = dc_remap(dc_perlinWorley(vec3(wx / (footprint * 2.4), (base + thickness) / (footprint * 2.4),
                wz / (footprint * 2.4))), 1.0 - cov01 * 1.5, 1.0, 0.0, 1.0);
        dens = max(dens, anvil * anvilH);
    }
    return dens - st.z > 0.04;
}

float dc_gradientShade(int o, float wy) {
    float h = max(0.0, min(1.0, (wy - LayerData[o]) / max(LayerData[o + 3], 1.0)));
    float ss = dc_smooth(0.0, 1.0, h);
    return (1.0 - LayerData[o + 8]) * (1.0 - ss) + 1.0 * ss;
}
