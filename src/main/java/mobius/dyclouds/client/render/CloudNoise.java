/*
 * Decides, point by point, whether world positions fall inside cloud layers, using 3D simplex
 * noise, Worley distance and blends of the two. Layers arrive as one flat float array with 11
 * values per layer. layerCloud tests a 3D point against one layer, layerFieldC gives the 2D field
 * value for legacy layers, and gradientShade gives vertical shading. setRegion and setStuck store
 * static region bands and stuck-cloud entries that later sampling calls read. The hash helpers
 * write into shared static buffers, and their callers read those buffers straight away.
 */
package mobius.dyclouds.client.render;

import static mobius.dyclouds.config.DynamicCloudsConfig.MORPH_CELLULAR;
import static mobius.dyclouds.config.DynamicCloudsConfig.MORPH_CIRRIFORM;
import static mobius.dyclouds.config.DynamicCloudsConfig.MORPH_CUMULONIMBUS;
import static mobius.dyclouds.config.DynamicCloudsConfig.MORPH_LEGACY;
import static mobius.dyclouds.config.DynamicCloudsConfig.MORPH_STRATIFORM;

import mobius.dyclouds.config.DynamicSkies;

/**
 * 3D simplex noise and the cloud-field helpers built on it.
 */
public final class CloudNoise {
	private CloudNoise() {}

	/**
	 * Wraps x into [0, 289) by subtracting floor(x/289)*289, using a multiply by a precomputed
	 * reciprocal; for example, 300 becomes 11.
	 */
	private static float fract289(float x) {
		return x - (float) Math.floor(x * 0.0034602077f) * 289.0f;
	}

	private static void mod289(float[] v) {
		for (int i = 0; i < v.length; i++) v[i] = fract289(v[i]);
	}

	/**
	 * Polynomial hash ((34x+10)x) mod 289. It covers only the first four entries, whatever the
	 * array length.
	 */
	private static void permute(float[] x) {
		for (int i = 0; i < 4; i++) x[i] = fract289((x[i] * 34.0f + 10.0f) * x[i]);
	}

	/**
	 * Linear approximation of 1/sqrt(r), so gradient lengths are only roughly normalised.
	 */
	private static float taylorInvSqrt(float r) {
		return 1.79284291400159f - 0.85373472095314f * r;
	}

	private static float step(float edge, float x) {
		return x < edge ? 0.0f : 1.0f;
	}

	/**
	 * Skews the point onto a simplex lattice and finds the four corners of the tetrahedron that
	 * contains it. It hashes each corner to a gradient and sums the falloff-weighted dot products;
	 * the 105 factor keeps results near -1..1.
	 */
	public static float snoise(float vx, float vy, float vz) {
		final float Cx = 1.0f / 6.0f, Cy = 1.0f / 3.0f;
		float dotYYY = (vx + vy + vz) * Cy;
		float ix = (float) Math.floor(vx + dotYYY);
		float iy = (float) Math.floor(vy + dotYYY);
		float iz = (float) Math.floor(vz + dotYYY);

		float dotXXX = (ix + iy + iz) * Cx;
		float x0x = vx - ix + dotXXX, x0y = vy - iy + dotXXX, x0z = vz - iz + dotXXX;

		// Ranks the components of x0 so that i1 and i2 are the unit offsets of the second and
		// third corners. For x0=(0.5,0.3,0.1), g=(1,1,0) and l=(0,0,1), which gives i1=(1,0,0) and
		// i2=(1,1,0).
		float gx = step(x0y, x0x), gy = step(x0z, x0y), gz = step(x0x, x0z);
		float lx = 1.0f - gx, ly = 1.0f - gy, lz = 1.0f - gz;
		float i1x = Math.min(gx, lz), i1y = Math.min(gy, lx), i1z = Math.min(gz, ly);
		float i2x = Math.max(gx, lz), i2y = Math.max(gy, lx), i2z = Math.max(gz, ly);

		float x1x = x0x - i1x + Cx, x1y = x0y - i1y + Cx, x1z = x0z - i1z + Cx;
		float x2x = x0x - i2x + Cy, x2y = x0y - i2y + Cy, x2z = x0z - i2z + Cy;
		// The last corner is offset by (1,1,1), and its unskew term 3*(1/6) equals 0.5.
		float x3x = x0x - 0.5f, x3y = x0y - 0.5f, x3z = x0z - 0.5f;

		// Lattice coordinates are wrapped before hashing so that the permute inputs stay bounded.
		float[] iv = {ix, iy, iz};
		mod289(iv);
		ix = iv[0]; iy = iv[1]; iz = iv[2];

		// Hashes z, then adds y and hashes, then adds x and hashes, giving one value in [0,289)
		// per corner.
		float[] p = {iz + 0.0f, iz + i1z, iz + i2z, iz + 1.0f};
		permute(p);
		for (int k = 0; k < 4; k++) p[k] += iy + (new float[] {0.0f, i1y, i2y, 1.0f})[k];
		permute(p);
		for (int k = 0; k < 4; k++) p[k] += ix + (new float[] {0.0f, i1x, i2x, 1.0f})[k];
		permute(p);

		float n_ = 1.0f / 7.0f;
		float nsx = 2.0f * n_, nsy = 0.5f * n_ - 1.0f, nsz = (1.0f / 7.0f);

		float[] j = new float[4];
		for (int k = 0; k < 4; k++) {
			// nsz*nsz is 1/49, so this is p mod 49, which selects one of 49 gradient cells.
			j[k] = p[k] - 49.0f * (float) Math.floor(p[k] * nsz * nsz);
		}
		float[] xq = new float[4], yq = new float[4];
		for (int k = 0; k < 4; k++) {
			// Splits j into a 7x7 grid, with x_ and y_ each 0..6. They are mapped to about
			// -0.93..0.79, and h = 1-|x|-|y| supplies the third gradient component.
			float x_ = (float) Math.floor(j[k] * nsz);
			float y_ = (float) Math.floor(j[k] - 7.0f * x_);
			xq[k] = x_ * nsx + nsy;
			yq[k] = y_ * nsx + nsy;
		}
		float[] h = new float[4];
		for (int k = 0; k < 4; k++) h[k] = 1.0f - Math.abs(xq[k]) - Math.abs(yq[k]);

		float b0x = xq[0], b0y = xq[1], b0z = yq[0], b0w = yq[1];
		float b1x = xq[2], b1y = xq[3], b1z = yq[2], b1w = yq[3];
		// The value is +1 where the component is at least 0 and -1 where it is negative. sh is -1
		// where h <= 0 and 0 otherwise, so only corners with h <= 0 get their x and y folded.
		float s0x = (float) Math.floor(b0x) * 2.0f + 1.0f, s0y = (float) Math.floor(b0y) * 2.0f + 1.0f,
				s0z = (float) Math.floor(b0z) * 2.0f + 1.0f, s0w = (float) Math.floor(b0w) * 2.0f + 1.0f;
		float s1x = (float) Math.floor(b1x) * 2.0f + 1.0f, s1y = (float) Math.floor(b1y) * 2.0f + 1.0f,
				s1z = (float) Math.floor(b1z) * 2.0f + 1.0f, s1w = (float) Math.floor(b1w) * 2.0f + 1.0f;
		float sh0 = -step(h[0], 0.0f), sh1 = -step(h[1], 0.0f), sh2 = -step(h[2], 0.0f), sh3 = -step(h[3], 0.0f);

		float a0x = b0x + s0x * sh0, a0y = b0z + s0z * sh0, a0z = b0y + s0y * sh1, a0w = b0w + s0w * sh1;
		float a1x = b1x + s1x * sh2, a1y = b1z + s1z * sh2, a1z = b1y + s1y * sh3, a1w = b1w + s1w * sh3;

		float p0x = a0x, p0y = a0y, p0z = h[0];
		float p1x = a0z, p1y = a0w, p1z = h[1];
		float p2x = a1x, p2y = a1y, p2z = h[2];
		float p3x = a1z, p3y = a1w, p3z = h[3];
		float n0 = taylorInvSqrt(p0x * p0x + p0y * p0y + p0z * p0z);
		float n1 = taylorInvSqrt(p1x * p1x + p1y * p1y + p1z * p1z);
		float n2 = taylorInvSqrt(p2x * p2x + p2y * p2y + p2z * p2z);
		float n3 = taylorInvSqrt(p3x * p3x + p3y * p3y + p3z * p3z);
		p0x *= n0; p0y *= n0; p0z *= n0; p1x *= n1; p1y *= n1; p1z *= n1;
		p2x *= n2; p2y *= n2; p2z *= n2; p3x *= n3; p3y *= n3; p3z *= n3;

		// Each corner contributes (0.5 - r²)⁴. It contributes nothing once its squared distance
		// reaches 0.5.
		float m0 = Math.max(0.5f - (x0x * x0x + x0y * x0y + x0z * x0z), 0.0f);
		float m1 = Math.max(0.5f - (x1x * x1x + x1y * x1y + x1z * x1z), 0.0f);
		float m2 = Math.max(0.5f - (x2x * x2x + x2y * x2y + x2z * x2z), 0.0f);
		float m3 = Math.max(0.5f - (x3x * x3x + x3y * x3y + x3z * x3z), 0.0f);
		m0 *= m0; m1 *= m1; m2 *= m2; m3 *= m3;
		float d0 = p0x * x0x + p0y * x0y + p0z * x0z;
		float d1 = p1x * x1x + p1y * x1y + p1z * x1z;
		float d2 = p2x * x2x + p2y * x2y + p2z * x2z;
		float d3 = p3x * x3x + p3y * x3y + p3z * x3z;
		return 105.0f * (m0 * m0 * d0 + m1 * m1 * d1 + m2 * m2 * d2 + m3 * m3 * d3);
	}

	/**
	 * Divisor for the 3D top-detail noise in the legacy branch; BASE_SCALE is the divisor for base
	 * raggedness.
	 */
	private static final float DETAIL_SCALE = 9.0f;
	private static final float BASE_SCALE = 40.0f;
	private static float smoothstep(float e0, float e1, float x) {
		float t = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
		return t * t * (3f - 2f * t);
	}

	// cellular noise helpers
	private static float fract(float x) { return x - (float) Math.floor(x); }
	private static float clamp01(float x) { return Math.max(0f, Math.min(1f, x)); }
	private static float mixf(float a, float b, float t) { return a + (b - a) * t; }
	/**
	 * Clamps v between a and b, then maps a to c and b to d. This works even when a > b. Example:
	 * v=0.7, a=0.4, b=1, c=0, d=1 gives 0.5.
	 */
	private static float dcremap(float v, float a, float b, float c, float d) {
		float lo = Math.min(a, b), hi = Math.max(a, b);
		return c + (Math.max(lo, Math.min(hi, v)) - a) / (b - a) * (d - c);
	}

	/**
	 * Three octaves, with offsets that decorrelate them, are shifted from about -1..1 into [0,1]
	 * and clamped.
	 */
	private static float dcperlinFBM(float x, float y, float z) {
		float f = 0.5333f * snoise(x, y, z)
				+ 0.2667f * snoise(x * 2.03f + 11.0f, y * 2.03f + 11.0f, z * 2.03f + 11.0f)
				+ 0.1333f * snoise(x * 4.01f + 23.0f, y * 4.01f + 23.0f, z * 4.01f + 23.0f);
		return clamp01(f * 0.5f + 0.5f);
	}

	private static float dcperlinWorley(float x, float y, float z) {
		float perlin = dcperlinFBM(x, y, z);
		float worley = 1f - dcworley3(x, y, z);
		// The lower bound is minus the Worley distance, giving (perlin + dist)/(1 + dist). At a
		// feature point, perlin is unchanged; with dist 0.5, perlin 0.5 becomes 0.667.
		return clamp01(dcremap(perlin, worley - 1f, 1f, 0f, 1f));
	}

	/**
	 * Vertical envelope over normalised height h. Kind 0 has a fixed top, while kinds 1 and 3 and
	 * the default rounded kind raise the top with density c. For kind 1 with c=0.5, the top is
	 * 0.505 and the fade starts at 0.285.
	 */
	private static float dcvertEnv(int gradKind, float h, float c) {
		if (gradKind == 0) { // linear
			return smoothstep(0f, 0.08f, h) * (1f - smoothstep(0.82f, 1.03f, h));
		}
		if (gradKind == 1) { // flat-base: smooth base, flat top
			float top = 0.28f + c * 0.45f;
			return smoothstep(0f, 0.06f, h) * (1f - smoothstep(top - 0.22f, top, h));
		}
		if (gradKind == 3) { // towering
			float top = 0.30f + c * 0.85f;
			return smoothstep(0f, 0.05f, h) * (1f - smoothstep(top - 0.30f, top, h));
		}
		float top = 0.22f + c * 0.85f; // rounded
		return smoothstep(0f, 0.05f, h) * (1f - smoothstep(top - 0.28f, top, h));
	}

	private static float dccloudDensity(float wx, float wy, float wz, float footprint, float stretch,
			float coverage01, int gradKind, float h, float seed, float erodeAmt) {
		float px = wx / (footprint * stretch) + seed;
		float py = wy / footprint + seed;
		float pz = wz / footprint + seed;
		// Only values above 1-coverage01 count. With coverage01=0.4, a sample of 0.8 maps to
		// (0.8-0.6)/0.4=0.5.
		float c = dcremap(dcperlinWorley(px, py, pz), 1f - coverage01, 1f, 0f, 1f);
		if (c <= 0f) return 0f;
		float env = dcvertEnv(gradKind, h, c);
		if (env <= 0f) return 0f;
		// Reached only when density and envelope are both positive. It subtracts a 3.3x-frequency
		// erosion noise scaled by erodeAmt.
		float er = dcperlinFBM(px * 3.3f + 7f, py * 3.3f + 7f, pz * 3.3f + 7f);
		return clamp01(c * env - er * erodeAmt);
	}

	private static float dcCoverage01(float legacyCoverage) {
		// Inverts the legacy threshold (a higher value means fewer clouds) into a fraction clamped
		// to 0.05..0.96. Legacy 0 gives 0.62, 0.5 gives 0.26, and -0.5 clamps to 0.96.
		return Math.max(0.05f, Math.min(0.96f, 0.62f - 0.72f * legacyCoverage));
	}

	/**
	 * Output buffer for dchash33. Each call overwrites it, so callers read all three values before
	 * hashing again; dchash22 uses H2 the same way.
	 */
	private static final float[] H3 = new float[3];
	private static void dchash33(float x, float y, float z) {
		x = fract(x * .1031f); y = fract(y * .1030f); z = fract(z * .0973f);
		float d = x * (y + 33.33f) + y * (x + 33.33f) + z * (z + 33.33f);
		x += d; y += d; z += d;
		H3[0] = fract((x + y) * z); H3[1] = fract((x + x) * y); H3[2] = fract((y + x) * x);
	}

	private static final float[] H2 = new float[2];
	private static void dchash22(float px, float py) {
		float x = fract(px * .1031f), y = fract(py * .1030f), z = fract(px * .0973f);
		float d = x * (y + 33.33f) + y * (z + 33.33f) + z * (x + 33.33f);
		x += d; y += d; z += d;
		H2[0] = fract((x + y) * z); H2[1] = fract((x + z) * y);
	}

	/**
	 * Distance to the nearest jittered feature point among the 3x3 surrounding cells. Because d
	 * starts at 1, the result is capped at 1.
	 */
	private static float dcworley2(float px, float py) {
		float ix = (float) Math.floor(px), iy = (float) Math.floor(py), fx = px - ix, fy = py - iy;
		float d = 1f;
		for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) {
			dchash22(ix + x, iy + y);
			float rx = (x + H2[0]) - fx, ry = (y + H2[1]) - fy;
			d = Math.min(d, rx * rx + ry * ry);
		}
		return (float) Math.sqrt(d);
	}

	/**
	 * 3D version that checks 27 cells. It is called twice per dcbillow3 sample and once per
	 * dcperlinWorley sample.
	 */
	private static float dcworley3(float px, float py, float pz) {
		float ix = (float) Math.floor(px), iy = (float) Math.floor(py), iz = (float) Math.floor(pz);
		float fx = px - ix, fy = py - iy, fz = pz - iz;
		float d = 1f;
		for (int z = -1; z <= 1; z++)
		for (int y = -1; y <= 1; y++)
		for (int x = -1; x <= 1; x++) {
			dchash33(ix + x, iy + y, iz + z);
			float rx = (x + H3[0]) - fx, ry = (y + H3[1]) - fy, rz = (z + H3[2]) - fz;
			d = Math.min(d, rx * rx + ry * ry + rz * rz);
		}
		return (float) Math.sqrt(d);
	}

	private static float dcbillow3(float px, float py, float pz) {
		float f = 0.5f * (1f - dcworley3(px, py, pz));
		f += 0.25f * (1f - dcworley3(px * 2.03f + 19f, py * 2.03f + 19f, pz * 2.03f + 19f));
		// Divides by the octave weight sum 0.75 so the result stays at or below 1.
		return f / 0.75f;
	}

	private static float dcfbm2(float px, float py, float seed) {
		// seed is used as the third snoise coordinate, so it selects an independent 2D slice.
		return 0.5f * snoise(px, py, seed) + 0.25f * snoise(px * 2.02f, py * 2.02f, seed + 11f);
	}

	// region weather bands per layer; -9 / 9 = unbounded
	private static float regionScale;
	private static final float[] bandLo = new float[6];
	private static final float[] bandHi = new float[6];

	/**
	 * Six layer slots. Missing or null entries become -UNGATED and +UNGATED; regionGate treats any
	 * band with lo below -8 and hi above 8 as unbounded.
	 */
	public static void setRegion(float scale, float[] lo, float[] hi) {
		regionScale = scale;
		for (int i = 0; i < 6; i++) {
			bandLo[i] = (lo != null && i < lo.length) ? lo[i] : -DynamicSkies.UNGATED;
			bandHi[i] = (hi != null && i < hi.length) ? hi[i] : DynamicSkies.UNGATED;
		}
	}

	public static float weatherPotential(float x, float z) {
		float qx = x / regionScale, qz = z / regionScale;
		// A broad octave at one sixth of the frequency, weighted 0.85, is added to a finer one
		// weighted 0.15. The fixed z values pick separate slices from the cloud noise.
		return snoise(qx / 6f, qz / 6f, 31.7f) * 0.85f + snoise(qx, qz, 47.3f) * 0.15f;
	}

	private static float regionGate(int idx, float x, float z) {
		if (regionScale <= 0f) return 1f;
		float lo = bandLo[idx], hi = bandHi[idx];
		if (lo < -8f && hi > 8f) return 1f;
		float p = weatherPotential(x, z);
		// Smooth window that is 1 inside [lo+0.1, hi-0.1] and 0 outside [lo-0.1, hi+0.1]. Example:
		// lo=0, hi=0.5, p=0.05 gives 0.84375 * (1-0) = 0.84375.
		return smoothstep(lo - 0.1f, lo + 0.1f, p) * (1f - smoothstep(hi - 0.1f, hi + 0.1f, p));
	}

	// stuck-cloud entries, 8 floats each
	private static float[] stuckData;
	private static int stuckCount;
	private static float stuckWindX;
	private static float stuckWindZ;

	/**
	 * Keeps the array as given. count must not exceed data.length/8, because stuckSample indexes
	 * i*8 up to i*8+6.
	 */
	public static void setStuck(float[] data, int count, float windX, float windZ) {
		stuckData = data;
		stuckCount = count;
		stuckWindX = windX;
		stuckWindZ = windZ;
	}

	/**
	 * The sample point is offset by the stuck wind. An entry matches when the point lies inside
	 * its disc, whose centre is displaced by the entry's warp; the weight is a hard 0 or 1. Every
	 * matching entry adds warp*factor to the shift and any positive evaporation, so overlapping
	 * entries sum. The result is {shiftX, shiftZ, evap}.
	 */
	private static float[] stuckSample(float cx, float cz) {
		float shiftX = 0, shiftZ = 0, evap = 0;
		float worldX = cx + stuckWindX, worldZ = cz + stuckWindZ;
		for (int i = 0; i < stuckCount; i++) {
			int o = i * 8;
			float warpX = stuckData[o + 3], warpZ = stuckData[o + 4];
			float dx = worldX - warpX - stuckData[o], dz = worldZ - warpZ - stuckData[o + 1];
			float r = stuckData[o + 2];
			float w = (dx * dx + dz * dz) < r * r ? 1f : 0f;
			if (w <= 0f) continue;
			shiftX += w * warpX * stuckData[o + 5];
			shiftZ += w * warpZ * stuckData[o + 5];
			if (stuckData[o + 6] > 0f) evap += w * stuckData[o + 6];
		}
		return new float[] {shiftX, shiftZ, evap};
	}

	/** Flat-layer field value. L = 11 floats per layer; o = offset. > 0 = cloud, -1 = not a flat layer or gated out. */
	public static float layerFieldC(float[] L, int o, float wx, float wz) {
		// The layout is 0 base, 1 footprint, 2 coverage, 3 thickness, 4 plumpness, 5 detail, 6
		// base raggedness, 7 stretch, 8 gradient, 10 morph. The layer index o/11 gives the seed
		// and the region band, so with gating on it must be below 6.
		if (Math.round(L[o + 10]) != MORPH_LEGACY) return -1f;
		float footprint = L[o + 1], coverage = L[o + 2], stretch = L[o + 7];
		float seed = (o / 11) * 17f;
		float gate = regionGate(o / 11, wx, wz);
		if (gate <= 0.002f) return -1f;
		float px = wx / (footprint * stretch), pz = wz / footprint;
		float f = snoise(px, pz, seed) + 0.4f * snoise(px * 2.2f, pz * 2.2f, seed + 7f);
		// A fully gated-out point has 1.5 subtracted, and points near a band edge fade toward it.
		return f - coverage - (1f - gate) * 1.5f;
	}

	/** True when the point lies inside a cloud of the layer at offset o. */
	public static boolean layerCloud(float[] L, int o, float wx, float wy, float wz) {
		float base = L[o], footprint = L[o + 1], coverage = L[o + 2], thickness = L[o + 3];
		float plumpness = L[o + 4], detail = L[o + 5], baseRagged = L[o + 6], stretch = L[o + 7];
		int morph = Math.round(L[o + 10]);
		float seed = (o / 11) * 17f;

		float h0 = wy - base;
		// Skips points outside a slab that covers ragged bases and top noise. Cumulonimbus gets
		// thickness*0.22+300 of headroom for its anvil, which is 388 for thickness 400. Other
		// morphs get detail+8.
		float topPad = morph == MORPH_CUMULONIMBUS ? thickness * 0.22f + 300f : detail + 8f;
		if (h0 < -(baseRagged + 8f) || h0 > thickness + topPad) return false;

		float gate = regionGate(o / 11, wx, wz);
		if (gate <= 0.002f) return false;

		// stuck-cloud shift and evaporation
		float swx = 0f, swz = 0f, sevap = 0f;
		// Stuck entries shift the sample point horizontally, and their evaporation lowers density
		// in every branch.
		if (stuckCount > 0) {
			float[] sw = stuckSample(wx, wz);
			swx = sw[0]; swz = sw[1]; sevap = sw[2];
		}
		float wxs = wx + swx, wzs = wz + swz;

		if (morph == MORPH_LEGACY) {
			float px = wxs / (footprint * stretch), pz = wzs / footprint;
			float f = snoise(px, pz, seed) + 0.4f * snoise(px * 2.2f, pz * 2.2f, seed + 7f);
			float c = f - coverage - (1f - gate) * 1.5f - sevap * 3.0f;
			if (c <= 0f) return false;
			float ragged = snoise(wxs / BASE_SCALE, wzs / BASE_SCALE, seed + 3f) * baseRagged;
			float h = wy - (base + ragged);
			// Thin coverage shortens the column: c=0.2 with plumpness 2 gives sqrt(0.4)=0.632 of
			// thickness. botRound lifts the base near edges, by 0.25*thickness at c=0 and by
			// nothing once c reaches 0.35.
			float th = thickness * Math.min(1f, (float) Math.sqrt(c * plumpness));
			float edge = smoothstep(0f, 0.35f, c);
			float botRound = thickness * 0.25f * (1f - edge);
			float top = snoise(wxs / DETAIL_SCALE + seed, wy / DETAIL_SCALE + seed, wzs / DETAIL_SCALE + seed) * detail;
			return h >= botRound && h <= th + top;
		}

		// cellular + stratus (1=billow 2=round 3=cumulus 4=wisp 5=anvil)
		float hn = h0 / Math.max(thickness, 1f);
		float cov01 = dcCoverage01(coverage) * gate;
		if (morph == MORPH_CIRRIFORM) {
			if (hn < 0f || hn > 1f) return false;
			float qx = wxs / (footprint * stretch), qy = wzs / footprint;
			qx += 0.6f * snoise(qx * 0.4f, qy * 2.6f, seed);
			float veil = dcperlinFBM(qx, qy, seed);
			float fibre = clamp01(1f - Math.abs(dcfbm2(qx * 2.2f, qy * 0.5f, seed)));
			fibre *= fibre;
			float d = mixf(veil, fibre, 0.5f);
			// The threshold never drops below 1-0.22, so cirrus shows even at low coverage. With
			// cov01=0.5, d-sevap must exceed 0.5.
			return d - sevap > 1f - Math.max(cov01, 0.22f);
		}
		// Stratiform maps to the linear envelope, cellular to flat-base and cumulonimbus to
		// towering. Any other morph that reaches this line gets the rounded envelope.
		int gradKind = morph == MORPH_STRATIFORM ? 0 : morph == MORPH_CELLULAR ? 1 : morph == MORPH_CUMULONIMBUS ? 3 : 2;
		float dens = dccloudDensity(wxs, wy, wzs, footprint, stretch, cov01, gradKind, hn, seed, 0.12f);
		if (morph == MORPH_CUMULONIMBUS) { // anvil add-on
			float anvilH = smoothstep(0.72f, 0.86f, hn) * (1f - smoothstep(1.02f, 1.18f, hn));
			// Samples at the fixed height of the layer top, so the anvil footprint is the same
			// across its band hn 0.72..1.18. The wider scale and the cov01*1.5 threshold let it
			// spread beyond the core.
			float anvil = dcremap(dcperlinWorley(wxs / (footprint * 2.4f), (base + thickness) / (footprint * 2.4f),
					wzs / (footprint * 2.4f)), 1f - cov01 * 1.5f, 1f, 0f, 1f);
			dens = Math.max(dens, anvil * anvilH);
		}
		return dens - sevap > 0.04f;
	}

	/** Shade from (1 - gradient) at the layer base up to 1 at its top. */
	public static float gradientShade(float[] L, int o, float wy) {
		float base = L[o], thickness = L[o + 3], gradient = L[o + 8];
		float h = Math.max(0f, Math.min(1f, (wy - base) / Math.max(thickness, 1f)));
		float ss = smoothstep(0f, 1f, h);
		// Blends from 1-gradient at the base to 1 at the top. With gradient 0.6 it gives 0.4 at
		// the base and 0.7 at mid-height.
		return (1f - gradient) * (1f - ss) + 1f * ss;
	}
}
