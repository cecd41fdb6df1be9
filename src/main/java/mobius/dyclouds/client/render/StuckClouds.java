package mobius.dyclouds.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mobius.dyclouds.client.weather.WindController;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A small pool of <b>stuck cloud bodies</b>: cloud blobs whose downwind path runs into terrain they cannot climb over
 * are held in place and later evaporate. Each body is packed into a uniform array for the cloud shader.
 *
 * <p>Every {@link #RECHECK_TICKS} updates the field around the camera is probed for new bodies and each hanging body's
 * escape angle is re-derived. A body starts a slow (~6 s) evaporation once its escape angle is at or below
 * {@code terrainMaxLiftAngle}, or once its optional release deadline (2–10 min after capture) has passed. Without a
 * world, or with the feature toggled off, the pool is cleared.
 */
public final class StuckClouds {
    public static final int MAX_STUCK = 8;
    /** Two vec4 rows per body. */
    public static final int FLOATS_PER = 8;

    // Detection / hysteresis tuning.
    private static final float DETECT_RANGE = 120f;       // horizontal probe radius around the camera (m)
    private static final float DETECT_STEP = 8f;          // probe grid spacing (m)
    private static final float RAY_REACH = 20f;           // max escape-ray length (m)
    private static final float RELEASE_OVER_ANGLE = 70f;
    private static final int RECHECK_TICKS = 10;           // detect / re-trace cadence in updates
    /** Ray-march step; kept small so thin terrain features are not skipped. */
    private static final float MARCH_STEP = 0.5f;

    private StuckClouds() {}

    private static final Random R = new Random();

    /** One stuck body: a horizontal anchor, the wind at capture, and a release ramp. */
    private static final class Stuck {
        float anchorX, anchorZ;  // world XZ of the hanging body
        float midY;              // mid-height of the cloud deck
        float radius;            // horizontal influence radius (m)
        double windAtStopX, windAtStopZ; // wind offset when captured
        long releaseAt;          // auto-release deadline (epoch ms; 0 = never)
        float evap = 0f;         // 0 = attached, 0→1 = evaporating toward invisibility
        boolean evaporating;     // true once the body has been let go
    }

    private static final List<Stuck> stuck = new ArrayList<>();
    private static int tickCounter;
    private static long lastNanos;

    private static final float[] uniformData = new float[MAX_STUCK * FLOATS_PER];
    private static int uniformCount;

    public static float[] uniformData() { return uniformData; }
    public static int count() { return uniformCount; }

    /** Shape hash of the packed bodies: changes when an anchor moves by a probe cell or the evaporation advances. */
    public static long meshKey() {
        // Anchors are bucketed to the 8 m probe grid and evaporation to steps of 1/8, so small
        // drifts and fade steps leave the key unchanged.
        long k = uniformCount;
        for (int i = 0; i < uniformCount; i++) {
            int o = i * FLOATS_PER;
            k = k * 31 + (long) Math.floor(uniformData[o] / 8.0f);
            k = k * 31 + (long) Math.floor(uniformData[o + 1] / 8.0f);
            k = k * 31 + (long) (uniformData[o + 6] * 8.0f);
        }
        return k;
    }

    public static void clear() {
        stuck.clear();
        uniformCount = 0;
    }

    // Drops all captures when the cloud field changes.
    public static void notifyFieldChanged() { clear(); }

    /** Advances the pool with the current field and wind offset, then packs the shader data. */
    public static void update(ClientLevel world, double camX, double camZ,
                              double windX, double windZ, float[] layerData, int layerCount, boolean paused) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        long nowNanos = System.nanoTime();
        // The first update assumes 16 ms. Later steps are capped at 0.1 s, so a stall advances a 6
        // s fade by at most about 1.7%.
        float dt = lastNanos == 0L ? 0.016f : Math.min(0.1f, (nowNanos - lastNanos) / 1_000_000_000f);
        lastNanos = nowNanos;

        // Strict off-switch: the toggle, the terrain master, or the sticking sub-toggle — or no world — clears the pool.
        if (world == null || !cfg.enabled || !cfg.terrainInteraction || !cfg.stuckClouds) {
            clear();
            return;
        }

        if (paused) {
            // Push each deadline back by the frame time so paused time does not count, and keep the shader fed.
            // No detect / recheck / ramp advance.
            long dtMs = (long) (dt * 1000f);
            for (Stuck s : stuck) {
                if (s.releaseAt > 0) s.releaseAt += dtMs;
            }
            pack(windX, windZ, camX, camZ);
            return;
        }

        // Detection and the release check run together every tenth update. A body captured here
        // has an escape angle above the limit, so in the same pass it can be released only by its
        // deadline.
        if (++tickCounter >= RECHECK_TICKS) {
            tickCounter = 0;
            detect(world, camX, camZ, windX, windZ, layerData, layerCount, cfg);
            recheck(world, cfg, windX, windZ);
        }
        advanceRamps(dt);
        pack(windX, windZ, camX, camZ);
    }

    /**
     * Probe the field around the camera for cloud maxima whose downwind path hits solid terrain and whose escape angle
     * is above {@code terrainMaxLiftAngle}; large enough ones are captured as new bodies.
     */
    private static void detect(ClientLevel world, double camX, double camZ, double windX, double windZ,
                               float[] layerData, int layerCount, DynamicCloudsConfig cfg) {
        if (stuck.size() >= MAX_STUCK) return;
        float windAngle = WindController.angle();
        double dirX = Math.cos(Math.toRadians(windAngle));
        double dirZ = Math.sin(Math.toRadians(windAngle));
        for (int layer = 0; layer < layerCount; layer++) {
            int o = layer * 11;
            // Each layer record is 11 floats. The probe height is offset 0 plus half of offset 3.
            float deckMid = layerData[o] + layerData[o + 3] * 0.5f;
            // With 120 m reach and 8 m steps, each axis has 31 probes, giving 961 per layer.
            for (float x = (float) (camX - DETECT_RANGE); x <= camX + DETECT_RANGE; x += DETECT_STEP) {
                for (float z = (float) (camZ - DETECT_RANGE); z <= camZ + DETECT_RANGE; z += DETECT_STEP) {
                    // Subtracting the wind offset samples the field in its own drifting frame.
                    // Every field lookup in this class uses the same shift, so positions stay
                    // consistent.
                    float c = CloudNoise.layerFieldC(layerData, o, (float) (x - windX), (float) (z - windZ));
                    if (c <= 0.05f) continue;                          // not a cloud here
                    if (isLocalMax(layerData, o, x, z, windX, windZ, c) && !coveredByExisting(x, z)) {
                        // The lookahead grows with wind speed: 2 m when calm, 5 m at speed 4, and
                        // a cap of 10 m from speed ≈10.7.
                        float lookahead = Math.min(10.0f, 2.0f + WindController.speed() * 0.75f);
                        if (!pathHitsSolid(world, x, deckMid, z, dirX, dirZ, lookahead)) continue; // downwind path is clear → not stuck
                        float escape = escapeAngle(world, x, deckMid, z, dirX, dirZ);
                        if (escape <= cfg.terrainMaxLiftAngle) continue;     // cloud CAN climb over within wind limits → not stuck
                        float rad = blobRadius(layerData, o, x, z, windX, windZ);
                        if (rad < 16f) continue;                           // too small to matter
                        Stuck s = new Stuck();
                        s.anchorX = x;
                        s.anchorZ = z;
                        s.midY = deckMid;
                        s.radius = rad;
                        s.windAtStopX = windX;
                        s.windAtStopZ = windZ;
                        // Optional deadline 2–10 min out, jittered; 0 = never expire here.
                        s.releaseAt = cfg.releaseStuckClouds
                                ? System.currentTimeMillis() + (120000L + R.nextInt(480000))
                                : 0L;
                        stuck.add(s);
                        // Detection stops as soon as the pool is full, so later layers and cells
                        // are not probed.
                        if (stuck.size() >= MAX_STUCK) return;
                    }
                }
            }
        }
    }

    /** True when none of the four axis neighbours one probe cell away has a stronger field value. */
    private static boolean isLocalMax(float[] layerData, int o, float x, float z, double windX, double windZ, float c) {
        for (int d = 0; d < 4; d++) {
            float nx = x + (d == 0 ? DETECT_STEP : d == 1 ? -DETECT_STEP : 0f);
            float nz = z + (d == 2 ? DETECT_STEP : d == 3 ? -DETECT_STEP : 0f);
            if (CloudNoise.layerFieldC(layerData, o, (float) (nx - windX), (float) (nz - windZ)) > c) return false;
        }
        return true;
    }

    private static boolean coveredByExisting(float x, float z) {
        for (Stuck s : stuck) {
            float dx = x - s.anchorX, dz = z - s.anchorZ;
            // The 24 m margin beyond the radius keeps nearby maxima of the same blob from becoming
            // a second body.
            float r = s.radius + DETECT_STEP * 3f;
            if (dx * dx + dz * dz < r * r) return true;
        }
        return false;
    }

    private static float blobRadius(float[] layerData, int o, float x, float z, double windX, double windZ) {
        // The radius is the farthest first-empty distance over four directions, from 12 m to 96 m.
        // It exceeds 12 only if some direction is still cloud one step out, and detect rejects
        // anything under 16.
        float max = 12f;
        for (int d = 0; d < 4; d++) {
            float sx = d == 0 ? 1f : d == 1 ? -1f : 0f;
            float sz = d == 2 ? 1f : d == 3 ? -1f : 0f;
            for (float r = DETECT_STEP; r <= 96f; r += DETECT_STEP) {
                if (CloudNoise.layerFieldC(layerData, o, (float) (x + sx * r - windX), (float) (z + sz * r - windZ)) <= 0f) {
                    max = Math.max(max, r);
                    break;
                }
                // The field stays positive out to 96 m, so the radius takes the 96 m maximum.
                if (r >= 96f) max = 96f;
            }
        }
        return max;
    }

    // ─── Escape-clearance (the signal that drives release) ──────────────────────

    /**
     * The smallest ray angle above horizontal (in 5° steps) at which a downwind ray from the point stays clear of
     * terrain for {@link #RAY_REACH}. Returns 0 when even a horizontal ray is clear, or 91 when no angle up to 90° is.
     * {@link #recheck} releases the cloud once this is at or below the wind-safety limit.
     */
    private static float escapeAngle(ClientLevel world, float x, float y, float z, double dirX, double dirZ) {
        // Up to 19 angles times 40 samples gives as many as 760 block lookups per call.
        for (int e = 0; e <= 90; e += 5) {
            double cosE = Math.cos(Math.toRadians(e));
            double sinE = Math.sin(Math.toRadians(e));
            boolean clear = true;
            for (float t = MARCH_STEP; t <= RAY_REACH; t += MARCH_STEP) {
                // Scaling the horizontal part by cosE keeps t measured along the tilted ray, so
                // every angle reaches RAY_REACH.
                double px = x + dirX * cosE * t, py = y + sinE * t, pz = z + dirZ * cosE * t;
                if (isSolid(world, px, py, pz)) { clear = false; break; }
            }
            if (clear) return e;
        }
        // 91 is above any angle tried, so a fully blocked body is never wind-cleared unless the
        // limit is set to 91 or more.
        return 91f;
    }

    /** Does the downwind path within {@code lookahead} hit solid terrain within ±2 blocks of the deck height? */
    private static boolean pathHitsSolid(ClientLevel world, float x, float y, float z, double dirX, double dirZ, float lookahead) {
        // t starts at 0, so a solid block at the body itself counts. Each step checks five
        // heights, from 2 below to 2 above.
        for (float t = 0f; t <= lookahead; t += MARCH_STEP) {
            double px = x + dirX * t;
            double pz = z + dirZ * t;
            for (int dy = -2; dy <= 2; dy++) {
                if (isSolid(world, px, y + dy, pz)) return true;
            }
        }
        return false;
    }

    private static boolean isSolid(ClientLevel world, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockState state = world.getBlockState(pos);
        if (state.isAir()) return false;
        if (!state.getFluidState().isEmpty()) return false;
        // Air, fluids, leaves and logs all count as open, both for capture and for release.
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) return false; // wind passes through loose vegetation
        return true;
    }

    /**
     * Re-derives each hanging body's escape angle; a body starts evaporating once that angle is at or below the
     * wind-safety limit, or once its release deadline has passed.
     */
    private static void recheck(ClientLevel world, DynamicCloudsConfig cfg, double windX, double windZ) {
        float windAngle = WindController.angle();
        double dirX = Math.cos(Math.toRadians(windAngle));
        double dirZ = Math.sin(Math.toRadians(windAngle));
        long now = System.currentTimeMillis();
        for (Stuck s : stuck) {
            // Evaporation is one-way: a body already letting go is never reattached.
            if (s.evaporating) continue;
            float escape = escapeAngle(world, s.anchorX, s.midY, s.anchorZ, dirX, dirZ);
            boolean windCleared = escape <= cfg.terrainMaxLiftAngle;
            boolean timedOut = s.releaseAt > 0 && now >= s.releaseAt;
            if (!windCleared && !timedOut) continue;
            s.evaporating = true;            // begin the smooth dissolve
        }
    }

    /** Run each evaporating body's fade-out toward invisibility, then drop it from the pool. */
    private static void advanceRamps(float dt) {
        // The loop runs backwards so that remove(i) does not skip the next body.
        for (int i = stuck.size() - 1; i >= 0; i--) {
            Stuck s = stuck.get(i);
            if (!s.evaporating) continue;
            s.evap += dt / 6.0f;             // ~6 s to fully invisible
            if (s.evap >= 1.0f) stuck.remove(i);
        }
    }

    // ─── Shader upload ─────────────────────────────────────────────────────────

    // Per body: anchor X, anchor Z, radius, wind delta X/Z since capture, weight (1), evaporation, unused.
    // Bodies farther than 300 m from the camera are dropped first.
    private static void pack(double windX, double windZ, double camX, double camZ) {
        // This cull also runs while paused, and culled bodies are gone for good, not hidden.
        stuck.removeIf(s -> {
            double dx = s.anchorX - camX;
            double dz = s.anchorZ - camZ;
            return dx * dx + dz * dz > 300.0 * 300.0;
        });
        // Capping the count at MAX_STUCK keeps writes inside uniformData even if the list outgrows
        // it.
        uniformCount = Math.min(stuck.size(), MAX_STUCK);
        for (int i = 0; i < uniformCount; i++) {
            Stuck s = stuck.get(i);
            int o = i * FLOATS_PER;
            uniformData[o]     = s.anchorX;
            uniformData[o + 1] = s.anchorZ;
            uniformData[o + 2] = s.radius;
            uniformData[o + 3] = (float) (windX - s.windAtStopX);   // wind delta since capture
            uniformData[o + 4] = (float) (windZ - s.windAtStopZ);
            uniformData[o + 5] = 1.0f;           // weight
            uniformData[o + 6] = s.evap;         // evaporation: 0 attached → 1 gone
            uniformData[o + 7] = 0f;
        }
    }
}
