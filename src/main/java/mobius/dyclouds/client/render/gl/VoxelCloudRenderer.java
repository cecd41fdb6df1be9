/*
 * Renders a voxel cloud field around the camera each frame, together with a flat cirrus plane, a
 * cloud-shadow pass, under-deck fog, a fullscreen weather-fog overlay and lightning flashes.
 * Render hooks store the projection, view, camera and partial tick in static fields;
 * renderFromEvent consumes that capture once and calls render. render resolves the layer stack
 * into flat float arrays, derives vertical bands, advances the wind drift, lets updateChunks mesh
 * a few absent or stale chunks, then hands over to drawChunks. Chunks live in a map keyed by LOD
 * ring and chunk coordinates in cloud space (world minus wind), so the wind moves only the draw. A
 * change of layer parameters or band layout retires the current chunks into a second map, which
 * stays drawn or fades out until the new field is ready; on a non-OpenGL backend meshing, coverage
 * and drawing go through VulkanCloudRenderer instead of the GL objects held here.
 */
package mobius.dyclouds.client.render.gl;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.client.render.CloudNoise;
import mobius.dyclouds.client.render.SatelliteTexture;
import mobius.dyclouds.client.render.StuckClouds;
import mobius.dyclouds.client.render.TerrainHeightField;
import mobius.dyclouds.client.render.vk.VkChunkData;
import mobius.dyclouds.client.render.vk.VkCloudDispatch;
import mobius.dyclouds.client.weather.LightningController;
import mobius.dyclouds.client.weather.WeatherController;
import mobius.dyclouds.client.weather.WindController;
import mobius.dyclouds.compat.IrisCompat;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.DynamicSkies;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.realweather.SatelliteClouds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL43;

/**
 * Voxel cloud renderer: the cloud field is split into world-aligned chunks
 * per LOD ring, meshed on the GPU by a compute shader (or by
 * {@link VulkanCloudRenderer} on non-OpenGL backends) and drawn as one
 * instanced quad per exposed face.
 */
public final class VoxelCloudRenderer {
    /**
     * Storage-buffer binding index shared by the scratch buffer, every chunk's face buffer and the
     * draw shader's SideInfoBuffer block; the draw reads whichever buffer was bound there last, so
     * each chunk binds its own buffer right before it is drawn.
     */
    private static final int SIDE_BINDING = 0;
    private static final int COUNTER_BINDING = 1;
    // must match cloud_compute.comp's packed face (32 bytes)
    private static final int BYTES_PER_FACE = 32;

    /** Voxels per side of a generation chunk. */
    private static final int CHUNK_VOX = 128;
    /** Compute workgroup size per axis. */
    private static final int LOCAL_X = 4;
    private static final int LOCAL_Y = 4;
    private static final int LOCAL_Z = 4;
    /** Vertical grid cap per dispatch; taller bands are split into several. */
    private static final int MAX_GRID_Y = 224;
    /** Chunks generated per frame at most, nearest first. */
    private static final int GEN_BUDGET = 8;
    /** Face capacity of the scratch buffer per chunk. */
    private static final int SCRATCH_FACES = 3_000_000;

    /** Cloud layer slots. */
    private static final int MAX_LAYERS = 6;
    /** Floats per layer: base, footprint, coverage, thickness, plumpness,
     *  detail, baseRagged, stretch, gradient, brightness, morphology. */
    static final int LAYER_FLOATS = 11;

    /** Cell size per LOD level. */
    private static final int[] LOD_SCALE = {1, 2, 4, 8, 16, 32, 64, 128};

    /** 1 when the device maps depth to [0,1], else 0 (1 if the device can't be queried). */
    private static float depthZeroToOne() {
        // Any failure while querying the device answers 1, the same as a [0,1] depth range; the
        // result goes to the fullscreen depth-reading passes as DepthZeroToOne.
        try {
            GpuDevice d = RenderSystem.tryGetDevice();
            return d != null && d.getDeviceInfo().isZZeroToOne() ? 1f : 0f;
        } catch (Throwable t) {
            return 1f;
        }
    }

    /** Moon phase brightness factor for the night floor (index = day % 8). */
    private static final float[] MOON_PHASE_BRIGHTNESS = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    /**
     * GL resources created together by ensureLoaded and released by close; in Vulkan mode
     * ensureLoaded returns before creating them.
     */
    private static GlShader shader;
    private static ComputeShader compute;
    private static InstanceableMesh mesh;
    /**
     * Shared output of every GL compute dispatch; the faces are copied out into a per-chunk buffer
     * right after each chunk is meshed, so it only has to hold one chunk at a time.
     */
    private static Ssbo scratch;
    /**
     * Single unsigned face counter that the compute shader increments; reset to zero before each
     * chunk and read back afterwards to learn how many faces the scratch buffer holds.
     */
    private static Ssbo counter;
    /**
     * Live field keyed by key(lod, cx, cz). The map owns its chunks: replacing, evicting or
     * clearing one closes it, while moving them into outgoing hands ownership to that map.
     */
    private static final Map<Long, CloudChunk> chunks = new HashMap<>();
    /** The field being faded OUT during a transition; torn down when done. */
    private static final Map<Long, CloudChunk> outgoing = new HashMap<>();
    /**
     * Start of the current fade, from System.nanoTime; only read while outgoing is non-empty.
     */
    private static long transitionStartNanos;
    /**
     * True while outgoing holds the previous band layout rather than a faded stage: the old chunks
     * are drawn at full strength and the new ones stay hidden until updateChunks has nothing left
     * to generate or four seconds have passed.
     */
    private static boolean lodRebuild;
    private static long lodRebuildStart;
    /**
     * Stage of the previous frame; a parameter change only counts as a stage change when the new
     * stage differs from this one.
     */
    private static WeatherState lastStage;
    /**
     * Set when GL initialisation throws; render then returns at once until close clears it.
     */
    private static boolean failed;

    /** Non-OpenGL backend: rendering goes through VulkanCloudRenderer. */
    private static boolean vulkanMode;
    /**
     * Timestamps throttling the two Vulkan diagnostic log lines to one every five seconds each.
     */
    private static long vkDiagNanos;
    private static long vkDrawDiagNanos;

    // Weather fog: fullscreen overlay blended over the rendered scene.
    private static GlShader fogShader;
    /**
     * Vertex array shared by every fullscreen pass and by the cirrus plane; -1 until created and
     * after close.
     */
    private static int fogVao = -1;
    /**
     * Current overlay fog alpha, eased toward its target by updateFog; render also uses it to pull
     * in the dynamic cloud distance.
     */
    private static float fogAlpha;
    private static float fogR = 1, fogG = 1, fogB = 1;
    /**
     * Time of the previous updateFog call; zero means there was none, which makes the first easing
     * step zero.
     */
    private static long fogLastNanos;

    /** Cirrus deck, drawn as a single plane. */
    private static GlShader highCloudShader;
    /**
     * Set by captureCirrus when the stack contains a cirrus layer and reset at the start of each
     * render call, so a stack without cirrus drops the plane.
     */
    private static boolean cirrusActive;
    private static float cirrusBase, cirrusFootprint, cirrusCoverage,
            cirrusStretch, cirrusBright, cirrusSeed;
    /** Cloud-space camera position and reach for the current frame. */
    private static double frameCloudCamX, frameCloudCamZ, frameReach;
    /**
     * True when the dynamic distance has pulled reach below 98 percent of the full distance; only
     * shown in the periodic log line.
     */
    private static boolean frameDynActive;
    /** Smoothed dynamic cloud distance. */
    private static double dynDistCur = -1.0;
    /**
     * Smallest reach, in blocks, that the dynamic cloud distance pulls down to.
     */
    private static final double DYN_MIN_DIST = 700.0;

    // Cloud-shadow coverage map: a world-aligned texture the shadow pass
    // samples to darken the scene under the clouds.
    private static final int COVERAGE_SIZE = 1024;
    private static final float COVERAGE_SPAN = 6144f; // 6 blocks / texel
    /**
     * Only the first four layers feed the coverage map and the shadow passes, whose per-layer
     * arrays have this length.
     */
    private static final int COVERAGE_MAX_LAYERS = 4;
    /**
     * GL texture name of the coverage map, -1 until createCoverageTexture runs and after close.
     */
    private static int coverageTex = -1;
    private static ComputeShader coverageCompute;
    /** World-space (minus wind) corner of the current coverage map; follows
     *  the camera and snaps to whole texels so it does not swim. */
    private static float coverageOriginX, coverageOriginZ;
    /**
     * The lastParams array the coverage map was last built from, compared by identity, so any
     * replacement of lastParams triggers a rebuild; null forces the first build.
     */
    private static float[] coverageParams;
    private static GlShader shadowApplyShader;
    private static GlShader underDeckFogShader;

    // Frame data captured by the render hooks.
    private static volatile Vec3 frameCameraPos;
    private static volatile ClientLevel frameWorld;
    private static volatile float frameTickDelta;
    /**
     * Set by captureFrame and cleared by renderFromEvent, so each capture yields at most one draw.
     */
    private static volatile boolean frameValid;
    /** Projection captured for the current frame. */
    private static volatile Matrix4f frameProjection;
    /** Pure (non-bobbed) projection for the current frame. */
    private static volatile Matrix4f frameProjectionPure;
    /** Wind offset applied this frame. */
    private static double frameWindX, frameWindZ;

    /** Whether terrain nudging runs for the current frame (texture bound). */
    private static boolean drawTerrain;

    /** Broad Y-extent of everything drawn this frame, for chunk frustum cull. */
    private static float cullYMin = 150f, cullYMax = 400f;
    /** Last band layout (flattened); a change rebuilds the chunks. */
    private static int[] lastBandsSig;
    /**
     * Frame counter for the GL stats log line, written on every 200th frame.
     */
    private static int logThrottle;

    /** Iris shader pack active this frame. */
    private static boolean shadersActive;

    /** This frame draws the satellite-driven cloud field. */
    private static boolean frameSatMode;

    /** Satellite region half-size, as a multiple of the render radius. */
    private static final double SAT_OVERSCAN = 1.6;

    /** The satellite sky is tied to the picked location: the first
     *  satellite frame maps the picked coordinate to the player's current
     *  position. */
    private static boolean satAnchorSet;
    /**
     * Camera position at the moment the picked location was applied; later camera offsets from it
     * are turned into latitude and longitude offsets for refresh requests.
     */
    private static double satAnchorWorldX, satAnchorWorldZ;
    /**
     * NaN compares unequal to every configured coordinate, so the comparison in render also forces
     * the first anchoring.
     */
    private static double satPickedLat = Double.NaN, satPickedLon = Double.NaN;

    // Ambient wind drift, integrated over wall-clock time and frozen while
    // the game is paused.
    private static double windOffX, windOffZ;
    /**
     * Time of the previous windOffset call; zero means the drift has not started, so the first
     * call only records the time.
     */
    private static long windLastNanos;

    private VoxelCloudRenderer() {
    }
    /**
     * Stores a copy of the captured projection so later changes to the caller's matrix cannot
     * alter this frame; render skips every frame until one has been captured.
     */
    public static void captureProjection(Matrix4f projection) {
        frameProjection = new Matrix4f(projection);
    }

    /**
     * Stores a copy of the projection without the extra view transforms; render extends this one's
     * far plane and re-applies the difference to reach the captured projection.
     */
    public static void captureProjectionPure(Matrix4f projection) {
        frameProjectionPure = new Matrix4f(projection);
    }
    /**
     * Stores a copy of the model-view matrix; render falls back to the render system's model-view
     * when none was captured, and the shadow and fog passes skip while it is null.
     */
    public static void captureView(Matrix4f view) {
        frameView = new Matrix4f(view);
    }

    /** The frame's model-view matrix. */
    private static volatile Matrix4f frameView;

    /** Captures the camera, level and partial tick for the next
     *  {@link #renderFromEvent()}. */
    public static void captureFrame(
            Vec3 cameraPos,
            ClientLevel world,
            float tickDelta) {
        // frameValid is written last, after the other volatile fields, so a reader that sees it
        // set also finds the camera, level and partial tick of the same capture.
        frameCameraPos = cameraPos;
        frameWorld = world;
        frameTickDelta = tickDelta;
        frameValid = true;
    }

    /**
     * Draws the voxel clouds for the frame captured by {@link #captureFrame}.
     */
    public static void renderFromEvent() {
        if (!frameValid) return;
        var camPos = frameCameraPos;
        // Cleared right after reading the position, so the config and shader-pack returns below
        // still use up this capture; a second call without a new captureFrame does nothing.
        frameValid = false;
        if (camPos == null) return;
        var cfg = DynamicCloudsConfig.get();
        if (!cfg.enabled) return;
        // Iris shader packs: only drawn when shader support is on
        var iris = IrisCompat.instance();
        // Kept for the rest of the frame: it selects opaque instead of blended cloud drawing and
        // skips the coverage map, cloud shadows and under-deck fog on the GL path.
        shadersActive = iris.isShadersEnabled();
        if (shadersActive) {
            if (!cfg.shaderSupport) return;
            // skip the shader pack's shadow pass
            if (iris.isRenderingShadowPass()) return;
        }
        render(camPos);
    }

    /** True when an Iris shader pack is active and shader support is on. */
    public static boolean wantsCloudsPassDraw() {
        // Same gate as renderFromEvent's shader-pack branch but without the shadow-pass check, so
        // callers can ask whether the clouds pass should draw.
        var cfg = DynamicCloudsConfig.get();
        if (!cfg.enabled) return false;
        return cfg.shaderSupport && IrisCompat.instance().isShadersEnabled();
    }

    /**
     * Per-frame driver. The layer arrays must be filled before the snapshot, bands and noise
     * region are derived from them; the wind offset must exist before updateChunks works in cloud
     * space; the fog must be eased before drawChunks reads its alpha. Returns early after an init
     * failure, with no captured projection, or when resources cannot be created.
     */
    private static void render(Vec3 cameraPos) {
        if (failed) return;
        var proj = frameProjection;
        if (proj == null) return;
        if (!ensureLoaded()) return;
        var cfg = DynamicCloudsConfig.get();

        // Resolve the active cloud layers for this frame (up to MAX_LAYERS
        // voxel layers; cirrus is drawn as a separate plane).
        WeatherState activeStage = null;
        cirrusActive = false;
        // Regional variation is only used with dynamic weather and is zero otherwise. Band gates
        // start fully open at ±UNGATED, and only the dynamic-weather branch narrows them.
        curRegionScale = cfg.dynamicWeather
                ? DynamicSkies.regionScale(cfg.realisticMode) : 0f;
        Arrays.fill(curLayerBandLo, -DynamicSkies.UNGATED);
        Arrays.fill(curLayerBandHi, DynamicSkies.UNGATED);
        cirrusBandLo = -DynamicSkies.UNGATED;
        cirrusBandHi = DynamicSkies.UNGATED;
        // Satellite mode: only with real-life weather in realistic mode;
        // falls back to the normal pipeline until the satellite data is ready.
        frameSatMode = false;
        // The satellite anchor is fixed on the first satellite frame and whenever the picked
        // latitude or longitude changes; clearing SatelliteClouds then drops data fetched for the
        // previous location.
        boolean satEnabled = cfg.realLifeWeather && cfg.realisticMode;
        if (satEnabled) {
            double camWX = cameraPos.x(), camWZ = cameraPos.z();
            // Re-anchor when the picked location changes.
            if (!satAnchorSet || cfg.realLifeLat != satPickedLat
                    || cfg.realLifeLon != satPickedLon) {
                satAnchorSet = true;
                satPickedLat = cfg.realLifeLat;
                satPickedLon = cfg.realLifeLon;
                satAnchorWorldX = camWX;
                satAnchorWorldZ = camWZ;
                SatelliteClouds.clear();
            }
            // Refresh the satellite field when the camera drifts from its
            // centre or the data is older than 10 minutes.
            double mpp = cfg.metersPerBlock();
            double halfBlocks = cfg.renderRadiusBlocks() * SAT_OVERSCAN;
            double regionKm = 2.0 * halfBlocks * mpp / 1000.0;
            var f = SatelliteClouds.latest();
            // A refresh is requested when there is no frame yet, when the camera is more than 35
            // percent of the render radius from the frame's centre, or when the frame is older
            // than 600,000 ms.
            boolean need = f == null
                    || Math.hypot(camWX - f.centerWorldX(), camWZ - f.centerWorldZ())
                            > cfg.renderRadiusBlocks() * 0.35
                    || System.currentTimeMillis() - f.fetchedAtMs() > 600_000L;
            if (need) {
                // the camera's offset from the anchor, in degrees
                double dLat = -(camWZ - satAnchorWorldZ) * mpp / 111_320.0;
                // Offsets use 111,320 metres per degree, with longitude scaled by the cosine of
                // the picked latitude and north taken as negative Z. Example: 1000 blocks east at
                // 10 metres per block and latitude 0 is 10,000 / 111,320 ≈ 0.09 degrees of
                // longitude.
                double dLon = (camWX - satAnchorWorldX) * mpp
                        / (111_320.0 * Math.cos(Math.toRadians(satPickedLat)));
                SatelliteClouds.requestRefresh(
                        satPickedLat + dLat, satPickedLon + dLon, regionKm,
                        camWX, camWZ, 12_000L);
            }
            // Each backend holds its own copy of the coverage: the GL texture updates itself,
            // while the Vulkan side is handed the latest frame.
            if (vulkanMode) VulkanCloudRenderer.updateSatCoverage(SatelliteClouds.latest());
            else SatelliteTexture.update();
        } else if (satAnchorSet) {
            satAnchorSet = false; // leaving the mode re-anchors next time
        }
        // Until the active backend reports its coverage ready, the frame falls through to the
        // weather or preview branches below.
        boolean satActive = satEnabled && (vulkanMode
                ? VulkanCloudRenderer.satReady() : SatelliteTexture.ready());
        if (satActive) {
            frameSatMode = true;
            // Satellite frames keep the weather stage running for the fog and shadow gates, but
            // the field is a single cumulus layer that the mesher modulates through SatMode and
            // the satellite coverage.
            WeatherController.update(frameWorld, frameTickDelta);
            activeStage = WeatherController.current();
            // single cumulus layer shaped by the satellite coverage
            curLayerVoxelScale[0] = cfg.voxelScaleFor(ShapeType.CUMULUS);
            writeLayer(0, cfg.shapeFor(ShapeType.CUMULUS),
                    cfg.shapeFor(ShapeType.CUMULUS).coverage);
            curLayerCount = 1;
        } else if (cfg.weatherEnabled) {
            WeatherController.update(frameWorld, frameTickDelta);
            var st = WeatherController.current();
            activeStage = st;
            int vi = 0;
            // Dynamic weather takes its stack from DynamicSkies, with per-layer height gates;
            // cirrus entries set the plane and its gate instead of filling a voxel slot. The loop
            // stops once MAX_LAYERS voxel slots are filled, so later entries, cirrus included, are
            // ignored.
            if (cfg.dynamicWeather) {
                var dyn = DynamicSkies.layersFor(st);
                for (int i = 0; i < dyn.length && vi < MAX_LAYERS; i++) {
                    var layer = dyn[i];
                    if (layer.type() == ShapeType.CIRRUS) {
                        cirrusBandLo = layer.bandLo();
                        cirrusBandHi = layer.bandHi();
                        // The stage index i, not the voxel slot, seeds the cirrus plane; with
                        // several cirrus entries the last one wins.
                        captureCirrus(cfg.shapeFor(layer.type()), layer.coverage(), i);
                    } else {
                        curLayerBandLo[vi] = layer.bandLo();
                        curLayerBandHi[vi] = layer.bandHi();
                        curLayerVoxelScale[vi] = cfg.voxelScaleFor(layer.type());
                        writeLayer(vi++, cfg.shapeFor(layer.type()), layer.coverage());
                    }
                }
            } else
            for (int i = 0; i < st.layers.length && vi < MAX_LAYERS; i++) {
                WeatherState.Layer layer = st.layers[i];
                if (layer.type() == ShapeType.CIRRUS) {
                    captureCirrus(cfg.shapeFor(layer.type()), layer.coverage(), i);
                    continue;
                }
                curLayerVoxelScale[vi] = cfg.voxelScaleFor(layer.type());
                writeLayer(vi++, cfg.shapeFor(layer.type()), layer.coverage());
            }
            // vi is the number of voxel slots written; the loops in this class read only the first
            // curLayerCount slots.
            curLayerCount = vi;
        } else {
            // Weather disabled: a single configured shape type is previewed, either as the cirrus
            // plane alone or as one voxel layer.
            var p = cfg.shapeFor(cfg.previewType);
            if (cfg.previewType == ShapeType.CIRRUS) {
                // lone cirrus preview: just the plane
                captureCirrus(p, p.coverage, 0);
                curLayerCount = 0;
            } else {
                curLayerVoxelScale[0] = cfg.voxelScaleFor(cfg.previewType);
                writeLayer(0, p, p.coverage);
                curLayerCount = 1;
            }
        }

        // Stuck clouds are refreshed against this frame's layer data and pause state before
        // CloudNoise receives the region gates and stuck-cloud data for its CPU-side queries.
        StuckClouds.update(frameWorld, cameraPos.x(), cameraPos.z(),
                frameWindX, frameWindZ, curLayerData,
                curLayerCount, Minecraft.getInstance().isPaused());

        // Region + stuck-cloud state for the generators, set before any
        // rebuild this frame.
        CloudNoise.setRegion(curRegionScale, curLayerBandLo, curLayerBandHi);
        CloudNoise.setStuck(StuckClouds.uniformData(), StuckClouds.count(),
                (float) frameWindX, (float) frameWindZ);

        // Any field parameter change rebuilds the chunks.
        float[] snap = layerSnapshot(curLayerCount);
        // Compared by content; on a change lastParams gets the new array, which also makes the
        // coverage map rebuild because it checks lastParams by identity.
        if (!Arrays.equals(snap, lastParams)) {
            // a stage change fades the old field out while the new one grows in
            boolean stageChange = cfg.smoothTransitions
                    && activeStage != null && activeStage != lastStage
                    && !chunks.isEmpty();
            // A smooth stage change needs the option on, a non-null stage different from the last
            // one, and an existing field to fade out; otherwise the field is dropped and
            // regenerated from empty.
            if (stageChange) beginTransition();
            else clearChunks();
            lastParams = snap;
        }
        // Recorded every frame, so a later parameter change is always compared with the stage of
        // the frame just before it.
        lastStage = activeStage;

        // Vertical extent of each layer, merged where layers are close,
        // then split into LOD bands around the camera's reference height.
        int[][] layerBands = new int[curLayerCount][3];
        // Each layer's vertical span is padded from base − baseRagged − 6 to base + thickness +
        // detail + 8, carrying the layer's voxel scale. Example: base 1200, thickness 300, detail
        // 20, ragged 10 gives [1184, 1528].
        for (int i = 0; i < curLayerCount; i++) {
            int o = i * LAYER_FLOATS;
            float base = curLayerData[o], thick = curLayerData[o + 3], detail = curLayerData[o + 5], ragged = curLayerData[o + 6];
            layerBands[i][0] = (int) Math.floor(base - ragged - 6.0f); layerBands[i][1] = (int) Math.ceil(base + thick + detail + 8.0f);
            layerBands[i][2] = curLayerVoxelScale[i];
        }
        Arrays.sort(layerBands, Comparator.comparingInt(b -> b[0]));
        List<int[]> merged = new ArrayList<>();
        for (int[] b : layerBands) {
            int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Sorted by bottom, a span whose bottom lies within 24 blocks of the previous top
            // merges into it and keeps the finer voxel scale. Example: [1184, 1528] and [1540,
            // 2000] merge to [1184, 2000], while a span from 1600 would start a new one.
            if (last != null && b[0] <= last[1] + 24) {
                last[1] = Math.max(last[1], b[1]); last[2] = Math.min(last[2], b[2]);
            } else merged.add(new int[]{b[0], b[1], b[2]});
        }
        // The reference height snaps the camera to the middle of its 512-block slab, so the bands
        // only change when the camera crosses a slab boundary. Example: y 70 gives 256, y 600
        // gives 768.
        int camRefY = (int) Math.floor(cameraPos.y() / 512.0) * 512 + 256;
        List<int[]> bands = new ArrayList<>();
        // Each merged span is cut into bands no taller than MAX_GRID_Y cells, with the cell size
        // coarsening with vertical distance from camRefY.
        for (int[] b : merged) emitSubBands(b[0], b[1], camRefY, b[2], bands);

        // Vertical cull extent; the cirrus plane raises the top.
        int yTop;
        int yBottom;
        // With no voxel layers the cull range collapses to the cirrus height or the reference
        // height; the cirrus plane can only raise the top.
        if (merged.isEmpty()) yBottom = yTop = cirrusActive ? (int) cirrusBase : camRefY;
        else {
            yBottom = merged.get(0)[0];
            yTop = merged.get(merged.size() - 1)[1];
        }
        if (cirrusActive) yTop = Math.max(yTop, (int) cirrusBase);
        cullYMin = yBottom;
        cullYMax = yTop;

        // Rebuild when the band layout changes.
        int[] sig = new int[bands.size() * 3];
        // Flattened (bottom, top, scale) triples; comparing them detects any band change,
        // including a change in the number of bands.
        for (int i = 0; i < bands.size(); i++) {
            sig[i * 3] = bands.get(i)[0];
            sig[i * 3 + 1] = bands.get(i)[1];
            sig[i * 3 + 2] = bands.get(i)[2];
        }
        if (!Arrays.equals(sig, lastBandsSig)) {
            // keep the old chunks drawn until the new ones have been
            // generated (or a timeout passes), so the rebuild does not flicker
            if (!chunks.isEmpty() && outgoing.isEmpty()) {
                // The current field moves to outgoing as a layout rebuild; when a fade or rebuild
                // already owns outgoing, the current chunks are closed and regenerated instead.
                outgoing.putAll(chunks);
                chunks.clear();
                lodRebuild = true;
                lodRebuildStart = System.nanoTime();
            } else {
                clearChunks();
            }
            lastBandsSig = sig;
        }

        // Wind drift: chunks are generated in cloud space (world minus the
        // wind offset), so drifting only moves the draw, not the buffers.
        double[] wind = windOffset(WindController.speed(), WindController.angle());
        // Stored for this frame's generators, shaders and coverage map; updateChunks then receives
        // the camera in cloud space by subtracting the same offset.
        frameWindX = wind[0];
        frameWindZ = wind[1];
        // Reach follows the render radius; realistic mode extends it so
        // high layers stay in view.
        double maxReach = LOD_RADIUS[LOD_RADIUS.length - 1];
        // Reach never exceeds the outermost LOD ring, 65,280 blocks.
        double baseReach = Math.min(cfg.renderRadiusBlocks(), maxReach);
        double reach = baseReach;
        if (cfg.realisticMode) {
            double maxBase = 0;
            for (int i = 0; i < curLayerCount; i++) maxBase = Math.max(maxBase, curLayerData[i * LAYER_FLOATS]);
            double upReach = Math.max(0, maxBase - cameraPos.y());
            // Realistic mode extends reach to the highest layer base above the camera divided by
            // 0.364, still capped by the last ring. Example: base 3000 with the camera at 100
            // gives 2900 / 0.364 ≈ 7967 blocks.
            reach = Math.min(maxReach, Math.max(baseReach, upReach / 0.364));
        }
        // Dynamic cloud distance: pull the reach in (down to DYN_MIN_DIST)
        // as the weather fog thickens, smoothed over frames.
        double fullDist = reach;
        if (cfg.dynamicCloudDistance && cfg.weatherFog) {
            // Fog alpha 0.12 keeps the full distance and 0.80 reaches DYN_MIN_DIST. Example: alpha
            // 0.46 gives t = 0.5, and a full distance of 2000 targets 2000 + (700 − 2000) × 0.5 =
            // 1350.
            double t = clampf((fogAlpha - 0.12f) / 0.68f, 0f, 1f);
            double target = fullDist + (DYN_MIN_DIST - fullDist) * t;
            // Eased by 5 percent of the remaining gap per frame; a value of zero or below, as set
            // by close, snaps straight to the target.
            dynDistCur = (dynDistCur <= 0) ? target
                    : dynDistCur + (target - dynDistCur) * 0.05;
            reach = Math.max(DYN_MIN_DIST, Math.min(fullDist, dynDistCur));
            frameDynActive = reach < fullDist * 0.98;
        } else {
            // Without dynamic distance the smoothed value tracks the full distance, so switching
            // it on later eases from there instead of snapping.
            dynDistCur = fullDist;
            frameDynActive = false;
        }

        // Vulkan diagnostics at most once every five seconds: total faces and how many chunks have
        // geometry, sit in the shared arena or own a dedicated buffer.
        if (vulkanMode && System.nanoTime() - vkDiagNanos > 5_000_000_000L) {
            vkDiagNanos = System.nanoTime();
            long totalFaces = 0;
            int withGeom = 0, inArena = 0, dedicated = 0;
            for (var ch : chunks.values()) {
                if (ch.vk == null) continue;
                totalFaces += ch.vk.faceCount;
                if (ch.vk.hasGeometry()) withGeom++;
                if (ch.vk.offsetFaces >= 0) inArena++;
                else if (ch.vk.dedicated != null) dedicated++;
            }
            DynamicClouds.LOGGER.info(
                    "[Dynamic Clouds] vk diag: layers={} bands={} chunks={} reach={} | faces={} withGeom={} arena={} dedicated={}",
                    curLayerCount, bands.size(), chunks.size(), (int) reach,
                    totalFaces, withGeom, inArena, dedicated);
        }
        // Chunks are selected around the cloud-space camera, with reach bounding every ring.
        updateChunks(cameraPos.x() - wind[0], cameraPos.z() - wind[1],
                bands, reach);
        // frame state for the cirrus plane
        frameCloudCamX = cameraPos.x() - wind[0];
        frameCloudCamZ = cameraPos.z() - wind[1];
        frameReach = reach;
        // Terrain interaction: refresh the height field, then mark the
        // chunks it affects for regeneration.
        if (cfg.terrainInteraction) {
            if (vulkanMode) {
                TerrainHeightField.updateData(frameWorld, cameraPos.x(), cameraPos.z());
                VulkanCloudRenderer.updateTerrain(
                        TerrainHeightField.data(), TerrainHeightField.version());
            } else {
                TerrainHeightField.update(frameWorld, cameraPos.x(), cameraPos.z());
            }
            // Runs after the height-field refresh so a new origin or version is seen in the same
            // frame.
            invalidateTerrainChunks();
        }

        // Far plane far enough to cover the slant distance to the top of
        // the field.
        double upReach = Math.max(0, yTop - cameraPos.y());
        // The far distance covers the diagonal to the field top with a 15 percent margin. Example:
        // reach 2000 and 1500 blocks up gives √(2000² + 1500²) × 1.15 = 2875.
        float slantFar = (float) (Math.sqrt(reach * reach + upReach * upReach) * 1.15);
        var pure = frameProjectionPure;
        Matrix4f cloudProj;
        if (pure != null) {
            // extend the pure projection's far plane and re-apply whatever
            // the captured projection adds on top of it (e.g. bobbing)
            Matrix4f extra = new Matrix4f(pure).invert().mul(proj);
            // extra = pure⁻¹ × proj is whatever the captured projection adds on top of the pure
            // one, so the result is the extended pure projection with those additions re-applied.
            cloudProj = new Matrix4f(extendFarPlane(pure, slantFar)).mul(extra);
        } else {
            // Without a pure projection the captured one is extended directly.
            cloudProj = extendFarPlane(proj, slantFar);
        }

        // Model-view in cloud space: camera-relative, shifted by the wind.
        var mvCloud = frameView != null ? new Matrix4f(frameView)
                : new Matrix4f(RenderSystem.getModelViewMatrixCopy());
        // Cloud-space positions plus the wind give world positions and subtracting the camera
        // makes them camera-relative, so one translation by (wind − camera) does both.
        mvCloud.translate((float) (wind[0] - cameraPos.x()),
                (float) -cameraPos.y(), (float) (wind[1] - cameraPos.z()));

        // weather fog: lerp toward the target alpha
        updateFog(cameraPos, wind, frameWorld, frameTickDelta);
        // Cloud-shadow coverage map: rebuilt when the camera drifts far or
        // the layer stack changes.
        if (vulkanMode) ensureCoverageVulkan(cameraPos, wind);
        else if (!shadersActive) ensureCoverageMap(cameraPos, wind);
        // The coverage map above is refreshed on the GL path only without a shader pack, matching
        // the condition under which drawChunks applies the shadows.
        drawChunks(mvCloud, cloudProj, frameWorld, frameTickDelta);
    }

    /** Lerp the overlay fog toward its target alpha and colour. */
    private static void updateFog(Vec3 cameraPos, double[] wind,
            ClientLevel world, float tickDelta) {
        var cfg = DynamicCloudsConfig.get();
        // Daylight factor 1.3 × sun height + 0.25, floored at 0.18. Example: the sun overhead has
        // a normalised height of about 0.94, giving about 1.48.
        float day = Math.max(0.18f, sunDirection(world, tickDelta).y * 1.3f + 0.25f);
        // The target alpha starts at zero; both sources below only raise it, and the colour
        // follows whichever source set the current maximum.
        float target = 0f, tr = 0.72f * day, tg = 0.74f * day, tb = 0.78f * day;
        if (cfg.weatherEnabled) {
            // surface haze from the weather stage, unless the camera is
            // above the clouds
            if (cfg.weatherFog && !WeatherController.cameraAboveClouds()) {
                // Stage haze scaled by the configured density and capped at 0.85. Example: storm
                // 0.15 × density 2 gives 0.30.
                float haze = Math.min(0.85f, stageHaze(WeatherController.current())
                        * cfg.weatherFogDensity);
                if (haze > target) {
                    target = haze;
                    tr = 0.72f * day;
                    tg = 0.72f * day * 1.02f;
                    tb = 0.72f * day * 1.08f;
                }
            }
            // fog INSIDE the clouds: sample the field at the camera
            // (cloud space = world minus the wind offset).
            if (cfg.fogInClouds) {
                float cx = (float) (cameraPos.x() - wind[0]);
                float cy = (float) cameraPos.y(), cz = (float) (cameraPos.z() - wind[1]);
                for (int i = 0; i < curLayerCount; i++) {
                    int o = i * LAYER_FLOATS;
                    // sample at the centre of the voxel the camera sits in
                    float vs = Math.max(1, curLayerVoxelScale[i]);
                    // The camera is snapped to the centre of its voxel at the layer's scale.
                    // Example: voxel scale 4 and x 10.3 gives 8 + 2 = 10.
                    float sx = (float) (Math.floor(cx / vs) * vs + vs * 0.5f);
                    float sy = (float) (Math.floor(cy / vs) * vs + vs * 0.5f);
                    float sz = (float) (Math.floor(cz / vs) * vs + vs * 0.5f);
                    // The first layer that reports cloud at that point decides the in-cloud fog;
                    // later layers are not tested.
                    if (CloudNoise.layerCloud(curLayerData, o, sx, sy, sz)) {
                        float cloudFog = Math.min(0.98f,
                                Math.max(0f, cfg.fogDensity));
                        if (cloudFog > target) {
                            target = cloudFog;
                            // the layer's own shading at the camera height
                            float shade = curLayerData[o + 9]
                                    * CloudNoise.gradientShade(curLayerData, o, cy);
                            // The fog becomes a grey of the layer's brightness times its
                            // height-gradient shade, scaled by daylight and capped at 1.
                            float c = Math.min(1f, shade * day);
                            tb = tg = tr = c;
                        }
                        break;
                    }
                }
            }
        }
        // The colour only changes while some fog is wanted, so a fading overlay keeps its last
        // colour instead of snapping to the clear-weather tint.
        if (target > 0f) { fogR = tr; fogG = tg; fogB = tb; }
        long now = System.nanoTime();
        // Step time capped at 0.1 s; the first call after start uses zero.
        float dt = fogLastNanos == 0 ? 0f : Math.min(0.1f, (now - fogLastNanos) / 1e9f);
        fogLastNanos = now;
        // Exponential easing at rate 5 per second: at 60 fps each frame closes about 8 percent of
        // the gap, and the time cap keeps a single step from closing more than half.
        fogAlpha += (target - fogAlpha) * Math.min(1f, dt * 5f);
    }

    /** Haze density per weather stage. */
    private static float stageHaze(WeatherState s) {
        // Stages not listed give zero haze and so add no surface fog.
        return switch (s) {
            case ORCAN -> 0.32f;
            case STORM -> 0.15f;
            case RAIN -> 0.08f;
            default -> 0f;
        };
    }

    /**
     * Ambient wind-drift offset: the wind speed integrated over wall-clock
     * time along the current wind angle, so it moves evenly every frame.
     */
    private static double[] windOffset(double windSpeed, double windAngle) {
        // Offsets accumulate in blocks along the wind angle in degrees, X by cosine and Z by sine.
        // Example: speed 2 at angle 90 for 0.5 s adds 1 block to Z.
        long now = System.nanoTime();
        // advance windLastNanos every frame so a pause does not bank up a
        // dt spike on resume; move only while unpaused
        if (Minecraft.getInstance().isPaused()) {
            windLastNanos = now;
            return new double[] { windOffX, windOffZ };
        }
        if (windLastNanos != 0) {
            // A gap of one second or more, such as a stalled frame, adds nothing; only the
            // timestamp advances.
            double dt = (now - windLastNanos) / 1e9;
            if (dt > 0 && dt < 1.0) { // skip long gaps
                double rad = Math.toRadians(windAngle);
                windOffX += Math.cos(rad) * windSpeed * dt;
                windOffZ += Math.sin(rad) * windSpeed * dt;
            }
        }
        windLastNanos = now;
        return new double[] { windOffX, windOffZ };
    }

    private static boolean classicDepth(Matrix4f p) {
        // A negative m22 marks the classic depth layout; a null matrix counts as not classic,
        // which selects GEQUAL.
        return p != null && p.m22() < 0f;
    }

    /** Depth function for the cloud passes: LEQUAL for classic depth, GEQUAL otherwise. */
    public static int cloudDepthFunc() {
        return classicDepth(frameProjection) ? GL43.GL_LEQUAL : GL43.GL_GEQUAL;
    }

    private static double satDrawOriginX() {
        // Vulkan places satellite coverage at the latest frame's centre, or at the origin when
        // there is none; GL uses the texture's own origin.
        if (vulkanMode) {
            var f = SatelliteClouds.latest();
            return f != null ? f.centerWorldX() : 0.0;
        }
        return SatelliteTexture.originX();
    }

    private static double satDrawOriginZ() {
        if (vulkanMode) {
            var f = SatelliteClouds.latest();
            return f != null ? f.centerWorldZ() : 0.0;
        }
        return SatelliteTexture.originZ();
    }

    private static Vector3f sunDirection(ClientLevel world, float tickDelta) {
        // Derived from the overworld clock, with noon assumed when there is no level. y is kept at
        // 0.15 or more so the sun never drops below the horizon, and Z is a fixed 0.35 tilt.
        // Example: time 6000 gives angle π/2 and (0, 1, 0.35) before normalising.
        long time = world != null ? world.getOverworldClockTime() : 6000L;
        float dayFrac = (time % 24000L) / 24000.0f;
        float ang = dayFrac * (float) (Math.PI * 2.0);
        var d = new Vector3f((float) Math.cos(ang), (float) Math.max(0.15, Math.sin(ang)), 0.35f);
        return d.normalize();
    }

    /** Returns the projection with its far plane pushed out to
     *  {@code desiredFar} when it is nearer; x/y (fov, aspect, bob) stay
     *  untouched. Unusable or already-far projections are returned as is. */
    private static Matrix4f extendFarPlane(Matrix4f p, float desiredFar) {
        // Near and far are read from m22 and m32 under the layout chosen by the sign of m22; an
        // m22 of about zero is treated as having no finite far plane.
        float m22 = p.m22(), m32 = p.m32();
        if (Math.abs(m22) < 1e-9f) return p; // no finite far plane to extend
        if (m22 < 0) { // classic depth layout
            // Classic layout: a non-positive near or a 1 + m22 close to zero cannot be extended,
            // so p is returned unchanged.
            float near = m32 / m22, denom = 1f + m22;
            if (!(near > 0f) || Math.abs(denom) < 1e-9f) return p;
            // Rewritten only when the derived far lies beyond near and short of desiredFar; m22
            // and m32 are then rebuilt from near and desiredFar, leaving every other entry as it
            // was.
            if (m22 * near / denom > near && !(m22 * near / denom >= desiredFar)) {
                Matrix4f out = new Matrix4f(p);
                out.m22(desiredFar / (near - desiredFar));
                out.m32(desiredFar * near / (near - desiredFar));
                return out;
            }
            return p;
        }
        // m22 >= 0 layout: far = m32/m22
        float near = m32 / (m22 + 1f), currentFar = m32 / m22;
        // Other layout: far is m32 / m22 and near is m32 / (m22 + 1); m22 becomes near / (far −
        // near) and m32 far × near / (far − near) for the new far.
        if (!(near > 0f) || currentFar >= desiredFar) return p;
        Matrix4f out = new Matrix4f(p);
        out.m22(near / (desiredFar - near));
        out.m32(desiredFar * near / (desiredFar - near));
        return out;
    }

    /**
     * Cuts [bottom, top) into bands walking away from camRefY. A band's scale is the
     * vertical-distance scale at its near edge, never finer than floor, and its height at most
     * MAX_GRID_Y cells; a span containing camRefY is split there. Example: bottom 1200, top 2000,
     * camRefY 256, floor 2 gives distance 944, scale 4 and one band [1200, 2000], since 224 × 4 =
     * 896 blocks pass the top.
     */
    private static void emitSubBands(int bottom, int top, int camRefY, int floor, List<int[]> out) {
        if (camRefY <= bottom) for (int cur = bottom; cur < top;) { int s = Math.max(scaleForVerticalDistance(cur - camRefY), floor), e = Math.min(top, cur + MAX_GRID_Y * s); out.add(new int[]{cur, e, s}); cur = e; }
        else if (camRefY >= top) for (int cur = top; cur > bottom;) { int s = Math.max(scaleForVerticalDistance(camRefY - cur), floor), e = Math.max(bottom, cur - MAX_GRID_Y * s); out.add(new int[]{e, cur, s}); cur = e; }
        else { emitSubBands(bottom, camRefY, camRefY, floor, out); emitSubBands(camRefY, top, camRefY, floor, out); }
    }

    /**
     * The first LOD whose ring radius is at least dy gives the scale, and anything beyond the last
     * ring gets the coarsest. Example: dy 500 is above 384 and within 896, giving 2.
     */
    private static int scaleForVerticalDistance(int dy) { for (int lod = 0; lod < LOD_SCALE.length; lod++) if (dy <= LOD_RADIUS[lod]) return LOD_SCALE[lod]; return LOD_SCALE[LOD_SCALE.length - 1]; }

    // ---- Incremental gather/commit ---------------------------------

    private static void updateChunks(double camX, double camZ, List<int[]> bands, double maxFar) {
        // Collects every chunk each LOD ring needs, drops the rest, then meshes the nearest absent
        // or stale chunks within a per-frame budget. Ring membership uses the Chebyshev distance
        // of the chunk centre; a chunk is kept when its square overlaps the band between the
        // previous ring's radius and this ring's radius plus one chunk width, capped by maxFar, so
        // neighbouring rings overlap.
        Set<Long> wanted = new HashSet<>();
        List<long[]> toGen = new ArrayList<>();
        for (int lod = 0; lod < LOD_SCALE.length; lod++) {
            // Chunk width in blocks: 128 cells of the LOD's cell size, so 128 at LOD0 and 256 at
            // LOD1.
            int cws = CHUNK_VOX * LOD_SCALE[lod];
            double inner = lod == 0 ? 0 : LOD_RADIUS[lod - 1];
            // Example at LOD1 with reach 2000: inner 384 and outer min(896 + 256, 2000) = 1152. A
            // ring whose inner edge is already at or past maxFar is skipped.
            double outer = Math.min(LOD_RADIUS[lod] + cws, maxFar);
            if (inner >= outer) continue;
            int camCX = (int) Math.floor(camX / cws), camCZ = (int) Math.floor(camZ / cws);
            // The scan square reaches one chunk further than the outer radius needs; the overlap
            // test below does the actual selection.
            int maxRing = (int) Math.ceil(outer / cws) + 1;
            for (int dz = -maxRing; dz <= maxRing; dz++) {
                for (int dx = -maxRing; dx <= maxRing; dx++) {
                    int wcx = camCX + dx, wcz = camCZ + dz;
                    double ccx = (wcx + 0.5) * cws, ccz = (wcz + 0.5) * cws;
                    double dist = Math.max(Math.abs(ccx - camX), Math.abs(ccz - camZ));
                    double half = cws * 0.5;
                    // A chunk is kept when its square reaches into the ring: its near edge dist −
                    // half lies below outer and its far edge dist + half lies beyond inner.
                    if (dist + half <= inner || dist - half >= outer) continue;
                    long k = key(lod, wcx, wcz);
                    wanted.add(k);
                    CloudChunk have = chunks.get(k);
                    // Absent or stale chunks are queued with their squared Euclidean centre
                    // distance as sort key; a stale chunk stays drawn until its replacement is put
                    // into the map.
                    if (have == null || have.stale) { double ex = ccx - camX, ez = ccz - camZ; toGen.add(new long[]{(long) (ex * ex + ez * ez), lod, wcx, wcz}); }
                }
            }
        }
        // Chunks outside every ring are closed and removed before any generation.
        chunks.entrySet().removeIf(e -> { if (!wanted.contains(e.getKey())) { e.getValue().close(); return true; } return false; });
        // A layout rebuild ends when nothing is left to generate or after four seconds; the old
        // field is then freed.
        if (lodRebuild && (toGen.isEmpty() || System.nanoTime() - lodRebuildStart > 4_000_000_000L)) { freeOutgoing(); lodRebuild = false; }
        if (toGen.isEmpty()) return;
        toGen.sort(Comparator.comparingLong(a -> a[0]));
        // Two budgets: at most GEN_BUDGET chunks and about 12 million compute threads. The thread
        // check comes before each chunk, so the last one may overshoot. Example: full-resolution
        // chunks of 128 × 128 × 224 = 3,670,016 threads allow four per frame, since 989,952 remain
        // after three.
        int budget = GEN_BUDGET; long threadBudget = 12_000_000L;
        for (long[] g : toGen) {
            if (budget-- <= 0 || threadBudget <= 0) break;
            threadBudget -= generateChunk((int) g[1], (int) g[2], (int) g[3], bands);
        }
    }

    /**
     * Vulkan counterpart of generateChunk: builds the same per-band grids and terrain parameters
     * and hands them to VulkanCloudRenderer, returning the thread count for the same budget.
     */
    private static long generateChunkVulkan(int lod, int wcx, int wcz, List<int[]> bands, int scale, int cws) {
        List<VkCloudDispatch.Band> vkBands = new ArrayList<>(bands.size());
        long threads = 0;
        for (int[] band : bands) {
            // A band is never finer than the chunk's LOD, and its XZ grid shrinks by the ratio so
            // the chunk still spans cws blocks. Example: LOD0 with band scale 4 gives 128 / 4 = 32
            // cells per side.
            int bandScale = Math.max(band[2], scale);
            int gsXZ = Math.max(1, CHUNK_VOX / (bandScale / scale));
            int bandHeight = Math.max(band[1] - band[0], 4);
            // Height is at least 4 blocks, rounded up to whole cells, then up to a multiple of 4
            // (the workgroup height), and capped at MAX_GRID_Y. Example: 800 blocks at scale 4
            // gives 200 cells.
            int gridY = Math.min(ceilTo(ceilDiv(bandHeight, bandScale), 4), MAX_GRID_Y);
            vkBands.add(new VkCloudDispatch.Band(gsXZ, gridY, gsXZ, wcx * (float) cws, band[0], wcz * (float) cws, bandScale));
            threads += (long) gsXZ * gsXZ * gridY;
        }
        // same terrain parameters as the GL path's uniforms
        var cfg = DynamicCloudsConfig.get();
        float tStrength = cfg.terrainInteraction
                && VulkanCloudRenderer.terrainReady() ? terrainStrengthFor(lod) : 0f;
        // Terrain block packed as origin X, origin Z, cell, resolution, margin, strength, wind X,
        // wind Z; null when terrain is off or has zero strength at this LOD.
        float[] terrain = tStrength > 0f
                ? new float[] { TerrainHeightField.originX(), TerrainHeightField.originZ(),
                        TerrainHeightField.cell(), TerrainHeightField.res(),
                        cfg.terrainMargin, tStrength,
                        (float) frameWindX, (float) frameWindZ } : null;
        // Region gates, stuck clouds, satellite origin and half-size and wind, matching the GL
        // uniforms; the satellite fields are zero outside satellite mode.
        var extras = new VulkanCloudRenderer.MeshExtras(
                curRegionScale, curLayerBandLo, curLayerBandHi,
                StuckClouds.count() > 0 ? StuckClouds.uniformData() : null,
                StuckClouds.count(), frameSatMode ? 1f : 0f,
                frameSatMode ? (float) satDrawOriginX() : 0f, frameSatMode ? (float) satDrawOriginZ() : 0f,
                (float) (DynamicCloudsConfig.get().renderRadiusBlocks() * SAT_OVERSCAN),
                (float) frameWindX, (float) frameWindZ);
        var data = VulkanCloudRenderer.meshChunk(vkBands, curLayerData, curLayerCount, terrain, extras);
        CloudChunk ch = new CloudChunk(lod, wcx, wcz);
        // A null mesh result still stores an empty chunk, so it counts as generated and is not
        // retried every frame.
        ch.vk = data != null ? data : new VkChunkData();
        ch.faceCount = ch.vk.faceCount; // 0 for empty chunks -> nothing to draw
        // A replaced chunk is closed only after the new one is in the map.
        CloudChunk old = chunks.put(key(lod, wcx, wcz), ch);
        if (old != null) old.close();
        return threads;
    }

    /**
     * Meshes one chunk: each band of the column is dispatched into the shared scratch buffer at
     * its own cell size, the face counter is read back and the faces are copied into the chunk's
     * own buffer. Uniforms come from the frame's current layer state, and the return value is the
     * number of compute invocations requested, for updateChunks' budget.
     */
    private static long generateChunk(int lod, int wcx, int wcz, List<int[]> bands) {
        int scale = LOD_SCALE[lod], cws = CHUNK_VOX * scale;
        if (vulkanMode) return generateChunkVulkan(lod, wcx, wcz, bands, scale, cws);
        // The face count is reset before any dispatch; all bands of this chunk append to the same
        // scratch range.
        counter.uploadInts(new int[]{0}, GL15.GL_DYNAMIC_DRAW);
        scratch.bindBase(); counter.bindBase();
        compute.bind();
        compute.setFloatArray("LayerData", curLayerData);
        compute.setInt("LayerCount", curLayerCount);
        // MaxFaces gives the shader the scratch capacity; the read-back count is clamped to it
        // again below.
        compute.setInt("MaxFaces", SCRATCH_FACES);
        compute.setFloat("RegionScale", curRegionScale);
        compute.setFloatArray("LayerBandLo", curLayerBandLo);
        compute.setFloatArray("LayerBandHi", curLayerBandHi);
        compute.setInt("StuckCount", StuckClouds.count());
        if (StuckClouds.count() > 0) compute.setFloatArray("StuckData", StuckClouds.uniformData());
        compute.setFloat("SatMode", frameSatMode ? 1f : 0f);
        compute.setFloat("RegionHalfBlocks", (float) (DynamicCloudsConfig.get().renderRadiusBlocks() * SAT_OVERSCAN));
        compute.setVec2("SatOrigin", (float) SatelliteTexture.originX(),
                (float) SatelliteTexture.originZ());
        compute.setInt("SatCoverageTex", 4);
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        // Unit 4 holds the satellite texture only in satellite mode and is unbound otherwise.
        GlStateManager._bindTexture(frameSatMode ? SatelliteTexture.texId() : 0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        compute.setVec2("TerrainWind", (float) frameWindX, (float) frameWindZ);
        // optional terrain interaction: height field for the compute pass
        var cfg = DynamicCloudsConfig.get();
        // Terrain applies only when the height-field texture exists and the LOD has non-zero
        // strength.
        float tStrength = cfg.terrainInteraction
                && TerrainHeightField.texId() >= 0
                ? terrainStrengthFor(lod) : 0f;
        compute.setFloat("TerrainStrength", tStrength);
        if (tStrength > 0f) {
            compute.setVec2("TerrainOrigin", TerrainHeightField.originX(),
                    TerrainHeightField.originZ());
            compute.setFloat("TerrainCell", TerrainHeightField.cell());
            compute.setFloat("TerrainRes", TerrainHeightField.res());
            compute.setFloat("TerrainMargin", cfg.terrainMargin);
            compute.setVec2("TerrainWind", (float) frameWindX, (float) frameWindZ);
            compute.setInt("TerrainTex", 3);
            GlStateManager._activeTexture(GL13.GL_TEXTURE3);
            GlStateManager._bindTexture(TerrainHeightField.texId());
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        }
        // Vertical LOD: one dispatch per band, each at its own cell size.
        long threads = 0;
        for (int[] band : bands) {
            int bandScale = Math.max(band[2], scale);
            int gsXZ = Math.max(1, CHUNK_VOX / (bandScale / scale));
            int bandHeight = Math.max(band[1] - band[0], 4);
            int gridY = Math.min(ceilTo(ceilDiv(bandHeight, bandScale), 4), MAX_GRID_Y);
            compute.setFloat("Scale", bandScale);
            compute.setIVec3("GridSize", gsXZ, gridY, gsXZ);
            compute.setVec3("GridOrigin", wcx * (float) cws, band[0], wcz * (float) cws);
            // Workgroups of 4 × 4 × 4 cover the grid, rounded up. Example: 32 × 200 × 32 cells
            // dispatch 8 × 50 × 8 groups.
            compute.dispatch(ceilDiv(gsXZ, LOCAL_X), ceilDiv(gridY, LOCAL_Y), ceilDiv(gsXZ, LOCAL_Z));
            threads += (long) gsXZ * gsXZ * gridY;
        }
        // unbind the terrain texture
        if (tStrength > 0f) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE3);
            GlStateManager._bindTexture(0);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        }
        GL43.glUseProgram(0);
        // Read once after all dispatches of the chunk; the clamp keeps the copy within the scratch
        // buffer.
        int count = Math.min(counter.readFirstUInt(), SCRATCH_FACES);
        CloudChunk ch = new CloudChunk(lod, wcx, wcz);
        // Chunks with no faces get no buffer and a face count of zero, yet are still stored so
        // they are not regenerated.
        if (count > 0) {
            // copy the faces out of the scratch buffer into the chunk's own
            ch.buffer = new Ssbo(SIDE_BINDING);
            // Exactly count × 32 bytes are allocated and copied, matching the packed face size.
            ch.buffer.allocate((long) count * BYTES_PER_FACE, GL15.GL_DYNAMIC_DRAW);
            GL43.glBindBuffer(GL43.GL_COPY_READ_BUFFER, scratch.id());
            GL43.glBindBuffer(GL43.GL_COPY_WRITE_BUFFER, ch.buffer.id());
            GL43.glCopyBufferSubData(GL43.GL_COPY_READ_BUFFER, GL43.GL_COPY_WRITE_BUFFER, 0, 0, (long) count * BYTES_PER_FACE);
            GL43.glBindBuffer(GL43.GL_COPY_READ_BUFFER, 0);
            GL43.glBindBuffer(GL43.GL_COPY_WRITE_BUFFER, 0);
            ch.faceCount = count;
        }
        CloudChunk old = chunks.put(key(lod, wcx, wcz), ch);
        if (old != null) old.close();
        return threads;
    }

    /**
     * Writes slot i of the flat layer arrays in the LAYER_FLOATS order read by the shaders and
     * CloudNoise, plus the slot's colour, opacity and deck height. Outside realistic mode the
     * configured altitude offset shifts the base, which is clamped to 0..20000. Example: base 1500
     * with offset 200 stores 1700.
     */
    private static void writeLayer(int i, DynamicCloudsConfig.ShapeParams p, float coverage) {
        int o = i * LAYER_FLOATS;
        var cfg = DynamicCloudsConfig.get();
        // realistic mode ignores the altitude offset
        float off = cfg.realisticMode ? 0f : cfg.cloudAltitudeOffset;
        curLayerData[o]     = clampf(p.base + off, 0f, 20000f);
        curLayerData[o + 1] = p.footprint;
        curLayerData[o + 2] = coverage;
        curLayerData[o + 3] = p.thickness;
        curLayerData[o + 4] = p.plumpness;
        curLayerData[o + 5] = p.detail;
        curLayerData[o + 6] = p.baseRagged;
        curLayerData[o + 7] = p.stretch;
        curLayerData[o + 8] = p.gradient;
        // A brightness of zero or below is stored as 1.
        curLayerData[o + 9] = p.brightness <= 0f ? 1f : p.brightness;
        curLayerData[o + 10] = p.morphology;
        curLayerBaseColor[i * 3]     = p.red / 255f;
        curLayerBaseColor[i * 3 + 1] = p.green / 255f;
        curLayerBaseColor[i * 3 + 2] = p.blue / 255f;
        // Colour components arrive as 0..255 and are stored as 0..1; opacity is clamped to that
        // range.
        curLayerOpacity[i] = clampf(p.opacity / 255f, 0f, 1f);
        // deck = the layer's mid-height (base + half thickness)
        layerDeck[i] = curLayerData[o] + curLayerData[o + 3] * 0.5f;
    }

    /** Snapshot of everything that changes the generated field; colours
     *  and opacity are left out since they update live. */
    private static float[] layerSnapshot(int n) {
        // Length 1 + n × 11 + 12 + 5, so 40 floats for two layers. Only n layers of curLayerData
        // are copied, but the band gates of all MAX_LAYERS slots are.
        float[] s = new float[1 + n * LAYER_FLOATS + 12 + 5];
        s[0] = n;
        System.arraycopy(curLayerData, 0, s, 1, n * LAYER_FLOATS);
        int o = 1 + n * LAYER_FLOATS;
        System.arraycopy(curLayerBandLo, 0, s, o, MAX_LAYERS);
        System.arraycopy(curLayerBandHi, 0, s, o + MAX_LAYERS, MAX_LAYERS);
        s[o + 12] = curRegionScale;
        s[o + 12 + 1] = cirrusBandLo;
        s[o + 12 + 2] = cirrusBandHi;
        s[o + 12 + 3] = frameSatMode ? 1f : 0f;
        // satellite content version of the active backend, capped to float
        // precision -- only a change needs to register
        s[o + 12 + 4] = frameSatMode
                ? (vulkanMode ? VulkanCloudRenderer.satVersion()
                        : SatelliteTexture.version()) % 1_000_000L : 0f;
        return s;
    }

    /**
     * Closes and removes the live field only; outgoing chunks are left alone.
     */
    private static void clearChunks() {
        for (var ch : chunks.values()) ch.close();
        chunks.clear();
    }

    /** Start a smooth stage change: retire the current field to
     *  {@link #outgoing} (faded out, torn down when the transition ends)
     *  and let the new stage's field fade in from empty. */
    private static void beginTransition() {
        // Any earlier fade is discarded first so outgoing holds only one retired field; the
        // rebuild flag is cleared because this is a fade, not a layout rebuild.
        freeOutgoing();
        lodRebuild = false;
        outgoing.putAll(chunks);
        chunks.clear();
        transitionStartNanos = System.nanoTime();
    }

    private static void freeOutgoing() {
        for (var ch : outgoing.values()) ch.close();
        outgoing.clear();
    }

    /** Smoothstep progress 0->1 of the current transition (1 when idle). */
    private static float transitionGrow() {
        // Progress is 1 whenever outgoing is empty, which is how callers tell that no fade or
        // rebuild is under way.
        if (outgoing.isEmpty()) return 1.0f;
        // Duration is at least 0.1 s. Example: 4 s configured and 1 s elapsed gives t = 0.25 and
        // 0.25² × (3 − 0.5) ≈ 0.156.
        float secs = Math.max(0.1f, DynamicCloudsConfig.get().transitionSeconds);
        float t = (float) ((System.nanoTime() - transitionStartNanos) / 1e9 / secs);
        if (t >= 1.0f) return 1.0f;
        return t * t * (3.0f - 2.0f * t);
    }

    /** One-time world-space coverage texture. */
    private static void createCoverageTexture() {
        // Allocates RGBA8 storage with no initial data, linear filtering and edge clamping, then
        // rebinds the texture that was on unit 0 so the surrounding render state is unchanged.
        coverageTex = GL43.glGenTextures();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int prev = GL43.glGetInteger(GL43.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(coverageTex);
        GL43.glTexImage2D(GL43.GL_TEXTURE_2D, 0, GL43.GL_RGBA8,
                COVERAGE_SIZE, COVERAGE_SIZE, 0, GL43.GL_RGBA, GL43.GL_UNSIGNED_BYTE, 0L);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_MIN_FILTER, GL43.GL_LINEAR);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_MAG_FILTER, GL43.GL_LINEAR);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_WRAP_S, GL43.GL_CLAMP_TO_EDGE);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_WRAP_T, GL43.GL_CLAMP_TO_EDGE);
        GlStateManager._bindTexture(prev);
    }

    /** True when cloud shadows should run: enabled, not in satellite mode
     *  and no rain/storm. Cheap gate in front of the coverage dispatch. */
    private static boolean shadowsActive() {
        // Cloud shadows need the config switch, a non-satellite frame and a dry stage; this gate
        // guards both building and applying the coverage map.
        if (!DynamicCloudsConfig.get().cloudShadows) return false;
        if (frameSatMode) return false;
        return switch (WeatherController.current()) {
            case ORCAN, STORM, RAIN -> false; // heavy cover: no shadows
            default -> true;
        };
    }

    private static void ensureCoverageMap(Vec3 cameraPos, double[] wind) {
        // Returns without work when shadows are off or the GL coverage resources were not created.
        if (!shadowsActive() || coverageCompute == null || coverageTex < 0) return;
        float texel = COVERAGE_SPAN / COVERAGE_SIZE;
        // centre on the camera in cloud space, stepped to whole texels so
        // the map does not crawl
        double ccx = cameraPos.x() - wind[0];
        double ccz = cameraPos.z() - wind[1];
        // The origin lies half a span behind the cloud-space camera, floored to the 6-block texel
        // grid. Example: camera x 5000 gives (5000 − 3072) / 6 ≈ 321.3, floored to 321, origin
        // 1926.
        float wantOx = (float) (Math.floor((ccx - COVERAGE_SPAN / 2) / texel) * texel);
        float wantOz = (float) (Math.floor((ccz - COVERAGE_SPAN / 2) / texel) * texel);
        // The map is rebuilt only once the origin has moved more than an eighth of the span, 768
        // blocks, or the layer parameters changed; in between, the shadow pass samples it at the
        // stored origin.
        boolean drifted = Math.abs(wantOx - coverageOriginX) > COVERAGE_SPAN / 8
                || Math.abs(wantOz - coverageOriginZ) > COVERAGE_SPAN / 8;
        // identity check: lastParams is replaced whenever the stack changes
        boolean paramsChanged = coverageParams != lastParams;
        if (coverageParams != null && !drifted && !paramsChanged) return;

        coverageOriginX = wantOx;
        coverageOriginZ = wantOz;
        // Holds the array reference, not a copy, for the identity check.
        coverageParams = lastParams;

        coverageCompute.bind();
        coverageCompute.setVec2("Origin", coverageOriginX, coverageOriginZ);
        coverageCompute.setFloat("TexelSize", texel);
        coverageCompute.setFloatArray("LayerData", curLayerData);
        // At most COVERAGE_MAX_LAYERS layers go into the map.
        coverageCompute.setInt("LayerCount", Math.min(curLayerCount, COVERAGE_MAX_LAYERS));
        coverageCompute.setFloat("RegionScale", curRegionScale);
        coverageCompute.setFloatArray("LayerBandLo", curLayerBandLo);
        coverageCompute.setFloatArray("LayerBandHi", curLayerBandHi);
        coverageCompute.setVec2("WindOffset", (float) frameWindX, (float) frameWindZ);
        coverageCompute.setInt("StuckCount", StuckClouds.count());
        if (StuckClouds.count() > 0) coverageCompute.setFloatArray("StuckData", StuckClouds.uniformData());
        // Writes go through image unit 0; the barrier makes them visible to later texture fetches,
        // and the image unit is unbound again afterwards.
        GL43.glBindImageTexture(0, coverageTex, 0, false, 0, GL43.GL_WRITE_ONLY, GL43.GL_RGBA8);
        GL43.glDispatchCompute(COVERAGE_SIZE / 8, COVERAGE_SIZE / 8, 1);
        GL43.glMemoryBarrier(GL43.GL_TEXTURE_FETCH_BARRIER_BIT);
        GL43.glBindImageTexture(0, 0, 0, false, 0, GL43.GL_WRITE_ONLY, GL43.GL_RGBA8);
        GL43.glUseProgram(0);
    }

    /** Vulkan counterpart of {@link #ensureCoverageMap}: same centring,
     *  drift and parameter gate, generated by VulkanCloudRenderer. */
    private static void ensureCoverageVulkan(Vec3 cameraPos, double[] wind) {
        if (!shadowsActive()) return;
        float texel = COVERAGE_SPAN / COVERAGE_SIZE;
        double ccx = cameraPos.x() - wind[0];
        double ccz = cameraPos.z() - wind[1];
        float wantOx = (float) (Math.floor((ccx - COVERAGE_SPAN / 2) / texel) * texel);
        float wantOz = (float) (Math.floor((ccz - COVERAGE_SPAN / 2) / texel) * texel);
        boolean drifted = Math.abs(wantOx - coverageOriginX) > COVERAGE_SPAN / 8
                || Math.abs(wantOz - coverageOriginZ) > COVERAGE_SPAN / 8;
        boolean paramsChanged = coverageParams != lastParams;
        if (coverageParams != null && !drifted && !paramsChanged) return;
        coverageOriginX = wantOx;
        coverageOriginZ = wantOz;
        coverageParams = lastParams;
        VulkanCloudRenderer.regenerateCoverage(coverageOriginX, coverageOriginZ, texel,
                curLayerData, Math.min(curLayerCount, COVERAGE_MAX_LAYERS), curRegionScale,
                curLayerBandLo, curLayerBandHi,
                (float) frameWindX, (float) frameWindZ,
                StuckClouds.count() > 0 ? StuckClouds.uniformData() : null, StuckClouds.count());
    }

    /** Vulkan counterpart of {@link #applyCloudShadows}. */
    private static void applyCloudShadowsVulkan(ClientLevel world, float tickDelta) {
        var cfg = DynamicCloudsConfig.get();
        if (!shadowsActive() || frameProjection == null || frameView == null) return;
        var camPos = frameCameraPos;
        if (camPos == null) return;
        long time = world != null ? world.getOverworldClockTime() : 6000L;
        // Sun height from the clock; shadows fade in between 0.03 and 0.15 and are at full
        // strength from 0.15 up.
        float sunH = (float) Math.sin((time % 24000L) / 24000.0f * 2.0 * Math.PI);
        float dayFade = clampf((sunH - 0.03f) / 0.12f, 0f, 1f);
        float grow = transitionGrow();
        // During a fade, shadows stay off until progress reaches 0.35 and return fully at 0.90.
        // Example: progress 0.625 gives (0.625 − 0.35) / 0.55 = 0.5.
        float transFade = outgoing.isEmpty() ? 1f : clampf((grow - 0.35f) / 0.55f, 0f, 1f);
        float strength = cfg.cloudShadowStrength * dayFade * transFade;
        int debug = cfg.cloudShadowDebug;
        // Nothing is drawn when the strength is negligible, unless a debug view is selected.
        if (strength <= 0.005f && debug == 0) return;

        Vector3f sun = sunDirection(world, tickDelta);
        // Inverse of projection × view, so world positions can be rebuilt from screen depth.
        Matrix4f invVP = new Matrix4f(frameProjection).mul(frameView).invert();
        int layerCount = Math.min(curLayerCount, COVERAGE_MAX_LAYERS);
        float[] baseY = new float[COVERAGE_MAX_LAYERS];
        float[] midY = new float[COVERAGE_MAX_LAYERS];
        float lowestBase = Float.MAX_VALUE;
        // lowestBase covers every layer, while baseY and midY cover only the first four; midY caps
        // thickness at 800, so a 2000-thick layer on base 1000 gets 1400.
        for (int i = 0; i < curLayerCount; i++) lowestBase = Math.min(lowestBase, curLayerData[i * LAYER_FLOATS]);
        for (int i = 0; i < layerCount; i++) {
            int o = i * LAYER_FLOATS;
            baseY[i] = curLayerData[o] > 4500f ? -1e9f : curLayerData[o]; // layers above 4500 cast no shadow
            midY[i] = curLayerData[o] + Math.min(curLayerData[o + 3], 800f) * 0.5f;
        }
        VulkanCloudRenderer.drawShadows(invVP, (float) camPos.x(), (float) camPos.y(), (float) camPos.z(),
                sun, (float) frameWindX, (float) frameWindZ,
                coverageOriginX, coverageOriginZ, COVERAGE_SPAN, strength,
                2918.4f,
                baseY, midY, lowestBase, layerCount, debug);
    }

    /** Unwraps a depth texture to the underlying {@link GlTexture}, following
     *  up to four {@code getRealTexture} wrappers; null if none is found. */
    private static GlTexture asGlTexture(GpuTexture t) {
        int i = 0;
        while (t != null && i < 4) {
            if (t instanceof GlTexture gl) return gl;
            try {
                // getRealTexture is looked up reflectively on each wrapper's class; a wrapper
                // without it ends the search with null.
                t = (GpuTexture) t.getClass().getMethod("getRealTexture").invoke(t);
                i++;
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return t instanceof GlTexture gl ? gl : null;
    }

    /** Darkens the scene under the clouds from the coverage map (fullscreen pass). */
    private static void applyCloudShadows(ClientLevel world, float tickDelta) {
        var cfg = DynamicCloudsConfig.get();
        if (!shadowsActive() || shadowApplyShader == null || coverageTex < 0 || frameProjection == null
                || frameView == null) return;
        // The main target's depth places each pixel in the world; when it cannot be unwrapped to a
        // GL texture the pass is skipped.
        GpuTexture depthGpu = Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture();
        GlTexture glDepth = asGlTexture(depthGpu);
        if (glDepth == null) return;
        var camPos = frameCameraPos;
        if (camPos == null) return;
        long time = world != null ? world.getOverworldClockTime() : 6000L;
        float sunH = (float) Math.sin((time % 24000L) / 24000.0f * 2.0 * Math.PI);
        float dayFade = clampf((sunH - 0.03f) / 0.12f, 0f, 1f);
        float grow = transitionGrow();
        float transFade = outgoing.isEmpty() ? 1f : clampf((grow - 0.35f) / 0.55f, 0f, 1f);
        float strength = cfg.cloudShadowStrength * dayFade * transFade;
        int debug = cfg.cloudShadowDebug;
        if (strength <= 0.005f && debug == 0) return;

        Vector3f sun = sunDirection(world, tickDelta);
        Matrix4f invVP = new Matrix4f(frameProjection).mul(frameView).invert();
        int layerCount = Math.min(curLayerCount, COVERAGE_MAX_LAYERS);
        float[] baseY = new float[COVERAGE_MAX_LAYERS];
        float[] midY = new float[COVERAGE_MAX_LAYERS];
        float lowestBase = Float.MAX_VALUE;
        for (int i = 0; i < curLayerCount; i++) lowestBase = Math.min(lowestBase, curLayerData[i * LAYER_FLOATS]);
        for (int i = 0; i < layerCount; i++) {
            int o = i * LAYER_FLOATS;
            baseY[i] = curLayerData[o] > 4500f ? -1e9f : curLayerData[o]; // layers above 4500 cast no shadow
            midY[i] = curLayerData[o] + Math.min(curLayerData[o + 3], 800f) * 0.5f;
        }
        // Debug views write the shader output directly; the normal path multiplies the destination
        // colour by the shader colour and keeps the destination alpha.
        if (debug > 0) {
            GlStateManager._disableBlend(0);
        } else {
            // multiply the scene colour
            GlStateManager._enableBlend(0);
            GlStateManager._blendFuncSeparate(GL43.GL_DST_COLOR, GL43.GL_ZERO, GL43.GL_ZERO, GL43.GL_ONE);
        }
        // Depth test and writes are off for the fullscreen triangle and restored at the end.
        GlStateManager._depthMask(false);
        GlStateManager._disableDepthTest();
        shadowApplyShader.bind();
        // Depth on unit 4 and coverage on unit 5; both are unbound afterwards and unit 0 is
        // selected again.
        shadowApplyShader.setInt("DepthSampler", 4);
        shadowApplyShader.setFloat("DepthZeroToOne", depthZeroToOne());
        shadowApplyShader.setInt("CoverageMap", 5);
        shadowApplyShader.setMat4("InvViewProj", invVP);
        shadowApplyShader.setVec3("CameraPos", (float) camPos.x(), (float) camPos.y(), (float) camPos.z());
        shadowApplyShader.setVec2("WindOffset", (float) frameWindX, (float) frameWindZ);
        shadowApplyShader.setVec2("CoverageOrigin", coverageOriginX, coverageOriginZ);
        shadowApplyShader.setFloat("CoverageSpan", COVERAGE_SPAN);
        shadowApplyShader.setVec3("SunDir", sun.x, sun.y, sun.z);
        shadowApplyShader.setFloat("ShadowStrength", strength);
        shadowApplyShader.setFloat("FadeEnd", 2918.4f);
        shadowApplyShader.setInt("LayerCount", layerCount);
        shadowApplyShader.setFloatArray("LayerBaseY", baseY);
        shadowApplyShader.setFloatArray("LayerMidY", midY);
        shadowApplyShader.setFloat("LowestBase", lowestBase);
        shadowApplyShader.setInt("Debug", debug);
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(glDepth.glId());
        GlStateManager._activeTexture(GL13.GL_TEXTURE5);
        GlStateManager._bindTexture(coverageTex);
        GL43.glBindVertexArray(fogVao);
        GL43.glDrawArrays(GL43.GL_TRIANGLES, 0, 3);
        GL43.glBindVertexArray(0);
        GlShader.unbind();
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._disableBlend(0);
        GlStateManager._enableDepthTest();
        GlStateManager._depthMask(true);
    }

    /** Fog under the cloud deck in rain, storm and orcan weather (fullscreen pass). */
    private static void applyUnderDeckFog(ClientLevel world, float tickDelta) {
        var cfg = DynamicCloudsConfig.get();
        if (!cfg.weatherEnabled || !cfg.weatherFog || underDeckFogShader == null) return;
        if (frameProjection == null || frameView == null) return;
        float density;
        float dark;
        // Only rain, storm and orcan draw this fog, each heavier stage denser and darker. Example:
        // storm with a density setting of 1.5 uses 0.016 × 1.5 = 0.024.
        switch (WeatherController.current()) {
            case ORCAN -> { density = 0.026f; dark = 0.42f; }
            case STORM -> { density = 0.016f; dark = 0.52f; }
            case RAIN -> { density = 0.011f; dark = 0.62f; }
            default -> { return; }
        }
        density *= Math.max(0f, cfg.weatherFogDensity);
        if (density <= 0f) return;
        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        if (cam == null) return;
        // Deck bottom relative to the camera's block; negative when the camera is above it, which
        // starts the fog at distance zero. Example: below the deck at a render distance of 12
        // chunks the fog starts at 12 × 16 × 0.75 = 144 blocks.
        float deckBottomRel = (float) (WeatherController.deckBottomY() - cam.blockPosition().getY());
        // below the deck the fog starts at 3/4 of the render distance
        float fogStart = deckBottomRel < 0f ? 0f
                : Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f * 0.75f;
        // Fog colour is a blue-grey scaled by daylight, floored at 0.12, and by the stage
        // darkness.
        float day = Math.max(0.12f, sunDirection(world, tickDelta).y * 1.3f + 0.22f);
        float r = 0.55f * day * dark;
        float g = 0.57f * day * dark;
        float b = 0.62f * day * dark;
        GpuTexture depthGpu = Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture();
        GlTexture glDepth = asGlTexture(depthGpu);
        if (glDepth == null) return;
        Matrix4f invVP = new Matrix4f(frameProjection).mul(frameView).invert();
        GlStateManager._enableBlend(0);
        // Standard alpha blending over the scene with depth off, undone after the draw.
        GlStateManager._blendFuncSeparate(GL43.GL_SRC_ALPHA, GL43.GL_ONE_MINUS_SRC_ALPHA, GL43.GL_ONE, GL43.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager._depthMask(false);
        GlStateManager._disableDepthTest();
        underDeckFogShader.bind();
        underDeckFogShader.setInt("DepthSampler", 4);
        underDeckFogShader.setFloat("DepthZeroToOne", depthZeroToOne());
        underDeckFogShader.setMat4("InvViewProj", invVP);
        underDeckFogShader.setFloat("DeckBottomRel", deckBottomRel);
        underDeckFogShader.setFloat("FogStartDist", fogStart);
        underDeckFogShader.setVec3("FogColor", r, g, b);
        underDeckFogShader.setFloat("FogDensity", density);
        underDeckFogShader.setFloat("MaxFog", 0.92f);
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(glDepth.glId());
        GL43.glBindVertexArray(fogVao);
        GL43.glDrawArrays(GL43.GL_TRIANGLES, 0, 3);
        GL43.glBindVertexArray(0);
        GlShader.unbind();
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._disableBlend(0);
        GlStateManager._enableDepthTest();
        GlStateManager._depthMask(true);
    }

    /**
     * Draws the frame's field and its companion passes. The Vulkan branch collects visible chunks
     * and hands all drawing to VulkanCloudRenderer; the GL branch draws shadows, chunks, cirrus,
     * under-deck fog, fog overlay and lightning into the main target in that order. Both branches
     * free the outgoing field once a fade is complete and no rebuild is pending.
     */
    private static void drawChunks(Matrix4f mvCloud, Matrix4f proj, ClientLevel world, float tickDelta) {
        Vector3f sun = sunDirection(world, tickDelta);
        // Frustum built from the projection and the wind-shifted model-view, so chunk boxes are
        // tested in their cloud-space coordinates.
        var frustum = new FrustumIntersection(new Matrix4f(proj).mul(mvCloud));
        if (vulkanMode) {
            computeCloudColors(world, tickDelta);
            applyCloudShadowsVulkan(world, tickDelta);
            // coarse LODs first
            List<CloudChunk> ordered = new ArrayList<>(chunks.values());
            // Coarser LODs first, the same order drawField uses.
            ordered.sort(Comparator.comparingInt((CloudChunk c) -> c.lod).reversed());
            List<CloudChunk> visible = new ArrayList<>();
            for (CloudChunk ch : ordered) {
                if (ch.vk == null || !ch.vk.hasGeometry()) continue;
                int cws = CHUNK_VOX * LOD_SCALE[ch.lod];
                float minX = (float) ch.cx * cws;
                float minZ = (float) ch.cz * cws;
                // Each chunk is tested as a box over the frame-wide cull height, not its own
                // bands.
                if (!frustum.testAab(minX, cullYMin, minZ, minX + cws, cullYMax, minZ + cws)) continue;
                visible.add(ch);
            }
            if (System.nanoTime() - vkDrawDiagNanos > 5_000_000_000L) {
                vkDrawDiagNanos = System.nanoTime();
                DynamicClouds.LOGGER.info("[Dynamic Clouds] vk draw: visible={} compat={} cirrus={}",
                        visible.size(), DynamicCloudsConfig.get().vulkanCompatDraw, cirrusActive);
            }
            var cfg = DynamicCloudsConfig.get();
            boolean terrainOn = cfg.terrainInteraction && VulkanCloudRenderer.terrainReady();
            float[] strengthByLod = new float[LOD_SCALE.length];
            if (terrainOn) {
                for (int i = 0; i < strengthByLod.length; i++) strengthByLod[i] = terrainStrengthFor(i);
            }
            float[] terrainDraw = terrainOn
                    ? new float[] { TerrainHeightField.originX(), TerrainHeightField.originZ(),
                            TerrainHeightField.cell(), TerrainHeightField.res(),
                            cfg.terrainMargin, Math.max(1f, cfg.terrainMaxPush) } : null;
            // Cirrus colours are cloned so the renderer holds this frame's values while the arrays
            // are rewritten next frame.
            var cirrus = cirrusActive
                    ? new VulkanCloudRenderer.CirrusParams((float) frameCloudCamX, (float) frameCloudCamZ,
                            (float) frameReach, cirrusBase, cirrusFootprint, cirrusCoverage, cirrusStretch,
                            cirrusSeed, cirrusBright, cirrusOpacity, cirrusSun.clone(), cirrusAmbient.clone())
                    : null;
            // Only the live chunks are passed, together with the fade progress and per-LOD terrain
            // strengths.
            VulkanCloudRenderer.drawChunks(proj, mvCloud, sun, layerSun, layerAmbient, layerOpacity, layerDeck,
                    curLayerCount, transitionGrow(), visible, strengthByLod, (float) frameWindX, (float) frameWindZ,
                    terrainDraw, cirrus);
            // The fog overlay is drawn first, then a flash overlay at 70 percent of the lightning
            // intensity while the camera is below the clouds.
            if (fogAlpha > 0.001f) {
                VulkanCloudRenderer.drawOverlay(fogR, fogG, fogB, fogAlpha, false);
            }
            float vkFlash = LightningController.flash();
            if (vkFlash > 0.01f && !WeatherController.cameraAboveClouds()) {
                float k = vkFlash * 0.7f;
                VulkanCloudRenderer.drawOverlay(k, k, k, 1f, true);
            }
            if (!lodRebuild && transitionGrow() >= 1f) freeOutgoing();
            return;
        }
        float grow = transitionGrow();
        int[] stats = {0, 0, 0}; // chunks drawn, faces drawn, chunks culled
        // All GL drawing below goes into the game's main target between begin and end; the finally
        // block restores culling and blending even if a pass throws.
        var target = new VanillaRenderTarget(Minecraft.getInstance());
        target.begin();
        try {
            // Shadows go first so they darken the scene behind the clouds but not the clouds
            // themselves.
            if (!shadersActive) applyCloudShadows(world, tickDelta);
            // With a shader pack the clouds draw opaque; otherwise with standard alpha blending.
            if (shadersActive) {
                GlStateManager._disableBlend(0);
            } else {
                GlStateManager._enableBlend(0);
                GlStateManager._blendFuncSeparate(GL43.GL_SRC_ALPHA, GL43.GL_ONE_MINUS_SRC_ALPHA, GL43.GL_ONE, GL43.GL_ONE_MINUS_SRC_ALPHA);
            }
            GlStateManager._enableDepthTest();
            // The depth function follows the captured projection's layout; backface culling is
            // turned off for the cloud quads and turned back on in the finally block.
            GlStateManager._depthFunc(cloudDepthFunc());
            GlStateManager._depthMask(true);
            GlStateManager._disableCull();
            // Colours are refreshed every frame before the uniforms are uploaded.
            computeCloudColors(world, tickDelta);
            shader.bind();
            shader.setMat4("ProjMat", proj);
            shader.setVec3("SunDir", sun.x, sun.y, sun.z);
            shader.setInt("LayerCount", curLayerCount);
            shader.setFloatArray("LayerDeck", layerDeck);
            shader.setFloatArray("LayerSun", layerSun);
            shader.setFloatArray("LayerAmbient", layerAmbient);
            shader.setFloatArray("LayerOpacity", layerOpacity);
            shader.setMat4("ModelViewMat", mvCloud);
            shader.setVec3("WindOffset", (float) frameWindX, 0f, (float) frameWindZ);
            var cfg = DynamicCloudsConfig.get();
            // drawTerrain is read by drawField for the per-LOD terrain strength and reset after
            // the field draw.
            drawTerrain = cfg.terrainInteraction && TerrainHeightField.texId() >= 0;
            if (drawTerrain) {
                shader.setVec3("TerrainOrigin", TerrainHeightField.originX(), 0f, TerrainHeightField.originZ());
                shader.setFloat("TerrainCell", TerrainHeightField.cell());
                shader.setFloat("TerrainRes", TerrainHeightField.res());
                shader.setFloat("TerrainMargin", cfg.terrainMargin);
                shader.setFloat("TerrainMaxPush", Math.max(1f, cfg.terrainMaxPush));
                shader.setInt("StuckCount", StuckClouds.count());
                if (StuckClouds.count() > 0) shader.setFloatArray("StuckData", StuckClouds.uniformData());
                shader.setInt("TerrainTex", 3);
                GlStateManager._activeTexture(GL13.GL_TEXTURE3);
                GlStateManager._bindTexture(TerrainHeightField.texId());
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            }
            if (lodRebuild) {
                // the old field stays fully drawn until the rebuild completes
                drawField(outgoing.values(), 1f, frustum, stats);
            } else {
                // During a fade the old field draws at 1 − progress and the new one at progress;
                // once progress reaches 1, drawField's threshold skips the old field.
                if (!outgoing.isEmpty()) drawField(outgoing.values(), 1f - grow, frustum, stats);
                drawField(chunks.values(), grow, frustum, stats);
            }
            if (drawTerrain) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE3);
                GlStateManager._bindTexture(0);
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                drawTerrain = false;
            }
            GlShader.unbind();
            // The cirrus plane draws after the voxel field, sharing its projection and
            // wind-shifted model-view.
            if (cirrusActive && highCloudShader != null) {
                drawCirrusPlane(proj, mvCloud);
                GlStateManager._depthFunc(cloudDepthFunc());
            }
            if (!shadersActive) applyUnderDeckFog(world, tickDelta);
            // weather fog overlay
            if (fogShader != null && fogAlpha > 0.01f) {
                GlStateManager._enableBlend(0);
                GlStateManager._blendFuncSeparate(GL43.GL_SRC_ALPHA, GL43.GL_ONE_MINUS_SRC_ALPHA, GL43.GL_ONE, GL43.GL_ONE_MINUS_SRC_ALPHA);
                GlStateManager._depthMask(false);
                GlStateManager._disableDepthTest();
                fogShader.bind();
                fogShader.setVec4("FogColor", fogR, fogG, fogB, fogAlpha);
                GL43.glBindVertexArray(fogVao);
                GL43.glDrawArrays(GL43.GL_TRIANGLES, 0, 3);
                GL43.glBindVertexArray(0);
                GlShader.unbind();
                GlStateManager._disableBlend(0);
                GlStateManager._enableDepthTest();
                GlStateManager._depthMask(true);
            }
            // lightning flash, added on top
            float flash = LightningController.flash();
            if (fogShader != null && flash > 0.01f && !WeatherController.cameraAboveClouds()) {
                GlStateManager._enableBlend(0);
                // Additive colour for the flash at 70 percent of the lightning intensity;
                // destination alpha is kept.
                GlStateManager._blendFuncSeparate(GL43.GL_ONE, GL43.GL_ONE, GL43.GL_ZERO, GL43.GL_ONE);
                GlStateManager._depthMask(false);
                GlStateManager._disableDepthTest();
                fogShader.bind();
                float k = flash * 0.7f;
                fogShader.setVec4("FogColor", k, k, k, 1f);
                GL43.glBindVertexArray(fogVao);
                GL43.glDrawArrays(GL43.GL_TRIANGLES, 0, 3);
                GL43.glBindVertexArray(0);
                GlShader.unbind();
                GlStateManager._disableBlend(0);
                GlStateManager._enableDepthTest();
                GlStateManager._depthMask(true);
            }
        } finally {
            GlStateManager._enableCull();
            GlStateManager._disableBlend(0);
            target.end();
        }
        // The old field is freed only once the fade is complete and no layout rebuild still relies
        // on it.
        if (!lodRebuild && grow >= 1f) freeOutgoing();
        if (logThrottle++ % 200 == 0) {
            DynamicClouds.LOGGER.info("[Dynamic Clouds] {} chunks / {} faces drawn ({} culled) | reach={}{}",
                    stats[0], stats[1], stats[2], (int) frameReach, frameDynActive ? " (dynamic)" : "");
        }
    }

    /**
     * Draws one field with the given growth factor, coarse LODs first. Chunks without geometry are
     * skipped, frustum-culled chunks are counted in stats[2], and drawn ones add to stats[0] and
     * stats[1]. A growth of 0.001 or less draws nothing.
     */
    private static void drawField(Collection<CloudChunk> field, float grow, FrustumIntersection frustum, int[] stats) {
        if (grow <= 0.001f) return;
        shader.setFloat("GrowFactor", grow);
        List<CloudChunk> ordered = new ArrayList<>(field);
        ordered.sort(Comparator.comparingInt((CloudChunk c) -> c.lod).reversed());
        for (CloudChunk ch : ordered) {
            if (!ch.hasGeometry()) continue;
            int cws = CHUNK_VOX * LOD_SCALE[ch.lod];
            float minX = (float) ch.cx * cws;
            float minZ = (float) ch.cz * cws;
            if (frustum != null && !frustum.testAab(minX, cullYMin, minZ, minX + cws, cullYMax, minZ + cws)) {
                stats[2]++;
                continue;
            }
            // Binds the chunk's face buffer to SIDE_BINDING, then draws one quad instance per
            // face.
            ch.buffer.bindBase();
            shader.setFloat("TerrainStrength", drawTerrain ? terrainStrengthFor(ch.lod) : 0f);
            mesh.drawInstanced(ch.faceCount);
            stats[0]++;
            stats[1] += ch.faceCount;
        }
    }

    /**
     * Fingerprint of the height-field origin, wind step and version the chunks were last
     * invalidated for.
     */
    private static long lastTerrainKey = Long.MIN_VALUE;

    /** Marks terrain-affected chunks stale when the height field is rebuilt or
     *  the wind offset crosses a 32-block step. */
    private static void invalidateTerrainChunks() {
        var cfg = DynamicCloudsConfig.get();
        if (!cfg.terrainInteraction) return;
        // There is nothing to test against until the height field has a texture or a positive
        // version.
        if (TerrainHeightField.texId() < 0 && TerrainHeightField.version() <= 0) return;
        // Mixes origin, wind in 32-block steps and version by multiply and XOR; a new key triggers
        // a pass over the chunks, while wind movement within one 32-block step does not.
        long key = (long) TerrainHeightField.originX() * 73856093L ^ (long) TerrainHeightField.originZ() * 19349663L
                ^ (long) Math.floor(frameWindX / 32.0) * 83492791L ^ (long) Math.floor(frameWindZ / 32.0) * 2654435761L
                ^ (long) TerrainHeightField.version() * 50331653L;
        if (key == lastTerrainKey) return;
        lastTerrainKey = key;
        float ox = TerrainHeightField.originX();
        float oz = TerrainHeightField.originZ();
        // Height-field span in blocks: cell size × resolution.
        float span = TerrainHeightField.cell() * TerrainHeightField.res();
        for (CloudChunk ch : chunks.values()) {
            // Chunks at LODs with zero terrain strength are never marked stale.
            if (terrainStrengthFor(ch.lod) <= 0f) continue;
            int cws = CHUNK_VOX * LOD_SCALE[ch.lod];
            // Chunk bounds are moved from cloud space to world space by adding the wind before the
            // overlap test.
            double x0 = (double) ch.cx * cws + frameWindX;
            double x1 = x0 + cws;
            double z0 = (double) ch.cz * cws + frameWindZ;
            double z1 = z0 + cws;
            // Strict overlap: a chunk that only touches the height-field edge is not marked.
            if (!(x1 <= ox) && !(x0 >= ox + span) && !(z1 <= oz) && !(z0 >= oz + span)) {
                ch.stale = true;
            }
        }
    }

    /** Terrain interaction strength per LOD: full at LOD0, half at LOD1, off beyond. */
    private static float terrainStrengthFor(int lod) {
        float s = DynamicCloudsConfig.get().terrainStrength;
        return switch (lod) {
            case 0 -> s;
            case 1 -> s * 0.5f;
            default -> 0f;
        };
    }

    /**
     * Records the cirrus plane from a shape, with the same altitude offset and base clamp as
     * writeLayer. Footprint and stretch are kept at 1 or more, a brightness of zero or below
     * becomes 1, and the seed is the stage index times 17, e.g. 34 for index 2.
     */
    private static void captureCirrus(DynamicCloudsConfig.ShapeParams p, float coverage, int layerIdx) {
        var cfg = DynamicCloudsConfig.get();
        float off = cfg.realisticMode ? 0f : cfg.cloudAltitudeOffset;
        cirrusActive = true;
        cirrusBase = clampf(p.base + off, 0f, 20000f);
        cirrusFootprint = Math.max(1f, p.footprint);
        cirrusCoverage = coverage;
        cirrusStretch = Math.max(1f, p.stretch);
        cirrusBright = p.brightness <= 0f ? 1f : p.brightness;
        cirrusSeed = layerIdx * 17f;
        cirrusBaseColor[0] = p.red / 255f;
        cirrusBaseColor[1] = p.green / 255f;
        cirrusBaseColor[2] = p.blue / 255f;
        cirrusOpacity = clampf(p.opacity / 255f, 0f, 1f);
    }

    /** Cirrus deck as one plane (two triangles) around the camera, fading
     *  out toward the reach. */
    private static void drawCirrusPlane(Matrix4f proj, Matrix4f mvCloud) {
        // The radius is the frame's reach; the plane fades between 42 and 90 percent of it, e.g.
        // from 840 to 1800 blocks for a reach of 2000.
        double radius = frameReach;
        GlStateManager._enableBlend(0);
        GlStateManager._blendFuncSeparate(GL43.GL_SRC_ALPHA, GL43.GL_ONE_MINUS_SRC_ALPHA, GL43.GL_ONE, GL43.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(cloudDepthFunc());
        // Depth writes are off so the plane hides nothing drawn after it, while the depth test
        // still lets nearer geometry cover it.
        GlStateManager._depthMask(false);
        GlStateManager._disableCull();
        highCloudShader.bind();
        highCloudShader.setMat4("ProjMat", proj);
        highCloudShader.setMat4("ModelViewMat", mvCloud);
        highCloudShader.setVec2("CamCenter", (float) frameCloudCamX, (float) frameCloudCamZ);
        highCloudShader.setFloat("CirrusY", cirrusBase);
        highCloudShader.setFloat("Radius", (float) radius);
        highCloudShader.setFloat("Footprint", cirrusFootprint);
        highCloudShader.setFloat("Coverage", cirrusCoverage);
        highCloudShader.setFloat("Stretch", cirrusStretch);
        highCloudShader.setFloat("Seed", cirrusSeed);
        highCloudShader.setFloat("Brightness", cirrusBright);
        highCloudShader.setFloat("Opacity", cirrusOpacity);
        highCloudShader.setVec3("SunColor", cirrusSun[0], cirrusSun[1], cirrusSun[2]);
        highCloudShader.setVec3("AmbientColor", cirrusAmbient[0], cirrusAmbient[1], cirrusAmbient[2]);
        highCloudShader.setFloat("FadeStart", (float) (radius * 0.42));
        highCloudShader.setFloat("FadeEnd", (float) (radius * 0.9));
        GL43.glBindVertexArray(fogVao);
        // Six vertices for the two triangles, using the shared vertex array.
        GL43.glDrawArrays(GL43.GL_TRIANGLES, 0, 6);
        GL43.glBindVertexArray(0);
        GlShader.unbind();
        GlStateManager._disableBlend(0);
        GlStateManager._depthMask(true);
    }

    // Colour state for the cloud and cirrus shading, filled by computeCloudColors.
    private static final float[] cloudSun = { 1f, 1f, 1f };
    private static final float[] cloudAmbient = { 0.7f, 0.7f, 0.7f };
    /** Per-layer base colour and opacity, set by writeLayer. */
    private static final float[] curLayerBaseColor = new float[MAX_LAYERS * 3];
    private static final float[] curLayerOpacity = new float[MAX_LAYERS];
    /**
     * Per-layer shaded sun and ambient colours, three floats per slot, passed to the draw shaders.
     */
    private static final float[] layerSun = new float[MAX_LAYERS * 3];
    private static final float[] layerAmbient = new float[MAX_LAYERS * 3];
    /**
     * Copied from curLayerOpacity by computeCloudColors; only the first curLayerCount entries are
     * refreshed.
     */
    private static final float[] layerOpacity = new float[MAX_LAYERS];
    /** Per-layer deck heights (base + thickness * 0.5). */
    private static final float[] layerDeck = new float[MAX_LAYERS];
    // cirrus deck (its own base shading; opacity alpha-blends)
    private static final float[] cirrusSun = { 1f, 1f, 1f };
    private static final float[] cirrusAmbient = { 0.7f, 0.7f, 0.7f };
    /**
     * Default cirrus opacity until captureCirrus sets it.
     */
    private static float cirrusOpacity = 200f / 255f;
    private static final float[] cirrusBaseColor = { 1f, 1f, 1f };
    /**
     * Last snapshot from layerSnapshot; replaced by a new array on each change, never modified in
     * place, which the coverage map's identity check relies on.
     */
    private static float[] lastParams;

    // current layer stack (LAYER_FLOATS floats per layer)
    private static final float[] curLayerData = new float[MAX_LAYERS * LAYER_FLOATS];
    /**
     * Voxel scale per layer slot, from the config for the layer's shape type; it becomes the floor
     * of the band scale.
     */
    private static final int[] curLayerVoxelScale = new int[MAX_LAYERS];
    /**
     * Height gates per layer slot, ±UNGATED unless dynamic weather narrows them.
     */
    private static final float[] curLayerBandLo = new float[MAX_LAYERS];
    private static final float[] curLayerBandHi = new float[MAX_LAYERS];
    private static float curRegionScale;
    private static float cirrusBandLo = -DynamicSkies.UNGATED, cirrusBandHi = DynamicSkies.UNGATED;

    private static int fillRampLeft;
    private static long lastCoverageNanos;

    /**
     * Number of voxel layer slots filled this frame, from 0 to MAX_LAYERS.
     */
    private static int curLayerCount;
    /**
     * Sets up rendering on first use. A backend whose name lacks "opengl" switches to Vulkan mode
     * and creates nothing here; otherwise all GL shaders, buffers, the vertex array and the
     * coverage texture are created in one go. Any exception marks the renderer failed, and later
     * calls return false until close resets it.
     */
    private static boolean ensureLoaded() {
        if (vulkanMode) return true;
        if (shader != null) return true;
        if (failed) return false;
        try {
            // Errors while querying the device are ignored and fall through to GL initialisation.
            var dev = RenderSystem.tryGetDevice();
            if (dev != null) {
                String backend = String.valueOf(dev.getDeviceInfo().backendName());
                if (!backend.toLowerCase(Locale.ROOT).contains("opengl")) {
                    vulkanMode = true;
                    DynamicClouds.LOGGER.info(
                            "[Dynamic Clouds] GPU backend '{}' is not OpenGL - using the backend-agnostic cloud path.",
                            backend);
                    return true;
                }
            }
        } catch (Throwable ignored) { }
        try {
            var client = Minecraft.getInstance();
            shader = new GlShader(client.getResourceManager(),
                    DynamicClouds.id("shaders/cloud_draw.vsh"),
                    DynamicClouds.id("shaders/cloud_draw.fsh"));
            // The draw shader's face block is tied to the same binding as the scratch and chunk
            // buffers.
            shader.bindStorageBlock("SideInfoBuffer", SIDE_BINDING);
            mesh = InstanceableMesh.quad();
            compute = new ComputeShader(client.getResourceManager(),
                    DynamicClouds.id("shaders/cloud_compute.comp"),
                    Map.of());
            // 96 MB scratch buffer: SCRATCH_FACES faces of BYTES_PER_FACE bytes
            scratch = new Ssbo(SIDE_BINDING);
            scratch.allocate((long) SCRATCH_FACES * BYTES_PER_FACE, GL15.GL_DYNAMIC_DRAW);
            counter = new Ssbo(COUNTER_BINDING);
            fogShader = new GlShader(client.getResourceManager(),
                    DynamicClouds.id("shaders/fog_overlay.vsh"),
                    DynamicClouds.id("shaders/fog_overlay.fsh"));
            // One vertex array serves the fog overlay, the shadow and under-deck fog passes and
            // the cirrus plane.
            fogVao = GL43.glGenVertexArrays();
            highCloudShader = new GlShader(client.getResourceManager(),
                    DynamicClouds.id("shaders/highcloud.vsh"),
                    DynamicClouds.id("shaders/highcloud.fsh"));
            createCoverageTexture();
            coverageCompute = new ComputeShader(client.getResourceManager(),
                    DynamicClouds.id("shaders/shadow_coverage.comp"), Map.of());
            shadowApplyShader = new GlShader(client.getResourceManager(),
                    DynamicClouds.id("shaders/shadow_apply.vsh"),
                    DynamicClouds.id("shaders/shadow_apply.fsh"));
            // Under-deck fog reuses the shadow pass's vertex shader with its own fragment shader.
            underDeckFogShader = new GlShader(client.getResourceManager(),
                    DynamicClouds.id("shaders/shadow_apply.vsh"),
                    DynamicClouds.id("shaders/underdeck_fog.fsh"));
            DynamicClouds.LOGGER.info(
                    "[Dynamic Clouds] voxel renderer loaded OK (draw={}, compute={})",
                    shader.glId(), compute.glId());
            return true;
        } catch (Exception e) {
            failed = true;
            DynamicClouds.LOGGER.error(
                    "[Dynamic Clouds] voxel renderer init FAILED (GL 4.3 / compute shader unsupported?)", e);
            return false;
        }
    }

    /**
     * Releases every GL resource and both chunk maps and resets transition, distance and parameter
     * state, so the next render rebuilds the field from scratch; failed is cleared so
     * initialisation is attempted again, and vulkanMode is left unchanged.
     */
    public static void close() {
        clearChunks();
        freeOutgoing();
        lodRebuild = false;
        dynDistCur = -1.0;
        lastStage = null;
        if (shader != null) { shader.close(); shader = null; }
        if (compute != null) { compute.close(); compute = null; }
        if (mesh != null) { mesh.close(); mesh = null; }
        if (scratch != null) { scratch.close(); scratch = null; }
        if (counter != null) { counter.close(); counter = null; }
        if (fogShader != null) { fogShader.close(); fogShader = null; }
        if (highCloudShader != null) { highCloudShader.close(); highCloudShader = null; }
        if (fogVao >= 0) { GL43.glDeleteVertexArrays(fogVao); fogVao = -1; }
        if (coverageTex >= 0) { GL43.glDeleteTextures(coverageTex); coverageTex = -1; }
        if (coverageCompute != null) { coverageCompute.close(); coverageCompute = null; }
        if (shadowApplyShader != null) { shadowApplyShader.close(); shadowApplyShader = null; }
        if (underDeckFogShader != null) { underDeckFogShader.close(); underDeckFogShader = null; }
        failed = false;
        lastParams = null;
        coverageParams = null;
    }

    // ---- Cloud colour model ----------------------------------------

    /** Recompute layer colours every frame from the sun height, moon phase and dusk tint. */
    private static void computeCloudColors(ClientLevel world, float tickDelta) {
        var cfg = DynamicCloudsConfig.get();
        long time = world != null ? world.getOverworldClockTime() : 6000L;
        float dayFrac = (time % 24000L) / 24000.0f;
        float sunHeight = (float) Math.sin(dayFrac * 2.0 * Math.PI);
        // moon phase shapes the night brightness floor
        float moon = MOON_PHASE_BRIGHTNESS[(int) ((time / 24000L) % 8)];
        // The moon phase picks from the brightness table by day number mod 8, and the night floor
        // scales with it. Example: night brightness 0.4 at half moon gives 0.4 × (0.15 + 0.425) =
        // 0.23.
        float nightFloor = cfg.nightBrightness * (0.15f + 0.85f * moon);
        // Daylight rises from sun height −0.2 to 0.15 and stops at the night floor below;
        // nightness is its unfloored complement. Example: sun height 0 gives 0.2 / 0.35 ≈ 0.57 and
        // nightness 0.43.
        float dayB = clampf((sunHeight + 0.20f) / 0.35f, nightFloor, 1.0f);
        float nightness = 1.0f - clampf((sunHeight + 0.20f) / 0.35f, 0.0f, 1.0f);
        // no dusk warmth under rainy decks unless the camera is above them
        boolean sunReaches = !isRainyStage() || WeatherController.cameraAboveClouds();
        // Dusk warmth peaks with the sun at the horizon and reaches zero at sun height ±0.3,
        // scaled by the configured tint strength; it is zero under rainy decks unless the camera
        // is above them.
        float warm = sunReaches ? clampf(1.0f - Math.abs(sunHeight) / 0.3f, 0.0f, 1.0f)
                * cfg.duskTintStrength : 0.0f;
        float dr = cfg.duskRed / 255f, dg = cfg.duskGreen / 255f, db = cfg.duskBlue / 255f;

        // The white reference goes to cloudSun and cloudAmbient; each layer and the cirrus plane
        // are then shaded from their own base colours with the same lighting.
        applyColorModel(1f, 1f, 1f, dr, dg, db, warm, dayB, nightness, cloudSun, cloudAmbient, 0);
        for (int i = 0; i < curLayerCount; i++) {
            applyColorModel(curLayerBaseColor[i * 3], curLayerBaseColor[i * 3 + 1], curLayerBaseColor[i * 3 + 2],
                    dr, dg, db, warm, dayB, nightness, layerSun, layerAmbient, i * 3);
            layerOpacity[i] = curLayerOpacity[i];
        }
        applyColorModel(cirrusBaseColor[0], cirrusBaseColor[1], cirrusBaseColor[2],
                dr, dg, db, warm, dayB, nightness, cirrusSun, cirrusAmbient, 0);
    }

    /**
     * Blends the base colour toward the dusk tint, scales by daylight, damps red and green at
     * night, and writes three floats at offset o of each output. Ambient is the sun colour ×
     * (0.62, 0.66, 0.74). Example: white in full day gives sun (1, 1, 1) and ambient (0.62, 0.66,
     * 0.74); at full night red and green drop to 78 and 86 percent.
     */
    private static void applyColorModel(float br, float bg, float bb,
            float dr, float dg, float db, float warm, float dayB, float nightness,
            float[] outSun, float[] outAmbient, int o) {
        // dusk tint warms the sunlit (top) colour
        float sr = mixf(br, dr, warm) * dayB;
        float sg = mixf(bg, dg, warm) * dayB;
        float sb = mixf(bb, db, warm) * dayB;
        // night: shift toward blue by damping red and green
        sr *= mixf(1f, 0.78f, nightness);
        sg *= mixf(1f, 0.86f, nightness);
        outSun[o] = sr; outSun[o + 1] = sg; outSun[o + 2] = sb;
        outAmbient[o] = sr * 0.62f; outAmbient[o + 1] = sg * 0.66f; outAmbient[o + 2] = sb * 0.74f;
    }

    /** Live stage is rain/storm/orcan. */
    private static boolean isRainyStage() {
        // False whenever weather is disabled, whatever the controller's stage.
        if (!DynamicCloudsConfig.get().weatherEnabled) return false;
        WeatherState s = WeatherController.current();
        return s == WeatherState.RAIN || s == WeatherState.STORM || s == WeatherState.ORCAN;
    }

    /**
     * When lo exceeds hi the result is lo.
     */
    private static float clampf(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float mixf(float a, float b, float t) {
        return a + (b - a) * t;
    }

    // ---- Keys + ceiling division ----------------------

    /** Outer radius of each LOD ring, in blocks. */
    private static final int[] LOD_RADIUS = {384, 896, 1920, 3968, 8064, 16320, 32640, 65280};

    /**
     * Packs the LOD into the top four bits and each coordinate into 30 masked bits, so negative
     * coordinates keep distinct keys while they stay within ±2^29 chunks. Example: lod 2, cx −1,
     * cz 3 gives 2 << 60 | 0x3FFFFFFF << 30 | 3.
     */
    private static long key(int lod, int cx, int cz) { return ((long) (lod & 0xF) << 60) | ((long) (cx & 0x3FFFFFFF) << 30) | (cz & 0x3FFFFFFFL); }

    /**
     * Rounds a quotient up for non-negative a and positive b, e.g. 200 / 4 = 50 and 201 / 4 = 51.
     */
    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    /**
     * Rounds v up to a multiple of mult, e.g. 201 to 204 for mult 4.
     */
    private static int ceilTo(int v, int mult) {
        return ((v + mult - 1) / mult) * mult;
    }
}
