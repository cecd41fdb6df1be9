/*
 * Renders clouds on the Vulkan backend. A compute shader meshes each cloud chunk into fixed-size
 * face records, which are copied on the device into one shared arena buffer (or a per-chunk buffer
 * when the arena has no room) and drawn as instanced quads. ensureReady builds the compute mesher,
 * its buffers and descriptor set, and the terrain and satellite textures that the compute pass
 * samples; most entry points call it or check that the mesher exists. Each frame drawChunks
 * uploads the uniform blocks, builds one indirect draw list per strength group, and draws the
 * clouds and the cirrus shield in one pass over the main target. Other calls bake a shadow
 * coverage map, multiply it over the scene, and blend fullscreen overlays. All state is static,
 * and close releases it so the next ensureReady builds everything again.
 */
package mobius.dyclouds.client.render.gl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanGpuTexture;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.client.render.StuckClouds;
import mobius.dyclouds.client.render.TerrainHeightField;
import mobius.dyclouds.client.render.vk.ArenaAllocator;
import mobius.dyclouds.client.render.vk.VkChunkData;
import mobius.dyclouds.client.render.vk.VkCloudDispatch;
import mobius.dyclouds.client.render.vk.VkShaderPrep;
import mobius.dyclouds.client.render.vk.VkShadowCoverage;
import mobius.dyclouds.client.render.vk.VulkanComputeMesher;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.DynamicSkies;
import mobius.dyclouds.realweather.SatelliteClouds;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;

/**
 * Holds only static state; the private constructor prevents instances.
 */
public final class VulkanCloudRenderer {
	// Capacity of the compute scratch buffer, in faces (32 bytes each).
	private static final int SCRATCH_FACES = 3_000_000;

	private VulkanCloudRenderer() {}

	/**
	 * Binding 0 is per-vertex: one xyz position per corner of QUAD.
	 */
	private static final VertexFormat QUAD_FORMAT = VertexFormat.builder(0)
			.addAttribute("Position", GpuFormat.RGB32_FLOAT)
			.build();
	/**
	 * Binding 1 carries one record per face: one int, one vec3 and four floats, eight 4-byte
	 * values or 32 bytes. Faces are copied raw from scratch into the arena and bound here, so this
	 * order has to match the record layout the compute shader writes.
	 */
	private static final VertexFormat INSTANCE_FORMAT = VertexFormat.builder(1)
			.addAttribute("Side", GpuFormat.R32_SINT)
			.addAttribute("Center", GpuFormat.RGB32_FLOAT)
			.addAttribute("Brightness", GpuFormat.R32_FLOAT)
			.addAttribute("HalfMerge", GpuFormat.R32_FLOAT)
			.addAttribute("HalfOther", GpuFormat.R32_FLOAT)
			.addAttribute("DeckMid", GpuFormat.R32_FLOAT)
			.build();

	/**
	 * The sampler and uniform names are the keys that drawChunks passes to bindTexture and
	 * setUniform.
	 */
	private static final BindGroupLayout BIND_GROUP = BindGroupLayout.builder()
			.withSampler("TerrainTex")
			.withUniform("CloudUniforms", UniformType.UNIFORM_BUFFER)
			.withUniform("StrengthUniforms", UniformType.UNIFORM_BUFFER)
			.build();

	/**
	 * Both sides of each quad are drawn (no culling) with translucent blending. The depth test is
	 * GREATER_THAN_OR_EQUAL with the depth flag set to true.
	 */
	private static final RenderPipeline PIPELINE = RenderPipeline.builder()
			.withBindGroupLayout(BIND_GROUP)
			.withLocation(DynamicClouds.id("pipeline/clouds_vk"))
			.withVertexShader(DynamicClouds.id("core/cloud_vk"))
			.withFragmentShader(DynamicClouds.id("core/cloud_vk"))
			.withVertexBinding(0, QUAD_FORMAT)
			.withVertexBinding(1, INSTANCE_FORMAT)
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withCull(false)
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.build();

	// Cirrus shield: one quad of two triangles, shaded by cirrus_vk.
	private static final VertexFormat CORNER_FORMAT = VertexFormat.builder(0)
			.addAttribute("Corner", GpuFormat.RG32_FLOAT).build();
	/**
	 * Cirrus binds only its own uniform block, with no terrain texture and no strength groups.
	 */
	private static final BindGroupLayout CIRRUS_BIND_GROUP = BindGroupLayout.builder()
			.withUniform("CirrusUniforms", UniformType.UNIFORM_BUFFER).build();
	/**
	 * Uses the same depth comparison as the cloud pipeline, but its depth flag is false.
	 */
	private static final RenderPipeline CIRRUS_PIPELINE = RenderPipeline.builder()
			.withBindGroupLayout(CIRRUS_BIND_GROUP)
			.withLocation(DynamicClouds.id("pipeline/cirrus_vk"))
			.withVertexShader(DynamicClouds.id("core/cirrus_vk"))
			.withFragmentShader(DynamicClouds.id("core/cirrus_vk"))
			.withVertexBinding(0, CORNER_FORMAT)
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withCull(false)
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.build();
	/**
	 * Six 2D corners forming two triangles that span -1..1 on both axes.
	 */
	private static final float[] CIRRUS_CORNERS = {-1,-1, 1,-1, -1,1, 1,-1, 1,1, -1,1};
	/**
	 * 208 bytes = two mat4 (128) + five vec4 (80), the exact sequence uploadCirrusUniforms writes.
	 */
	private static final int CIRRUS_UBO_BYTES = 208;
	/**
	 * Both are created lazily by uploadCirrusUniforms. drawChunks skips the cirrus draw while
	 * cornerBuffer is still null.
	 */
	private static GpuBuffer cornerBuffer, cirrusUbo;

	// Fullscreen overlay passes (weather fog, lightning flash) onto the main color target.
	private static final VertexFormat POS2_FORMAT = VertexFormat.builder(0)
			.addAttribute("Position", GpuFormat.RG32_FLOAT).build();
	private static final BindGroupLayout FOG_BIND_GROUP = BindGroupLayout.builder()
			.withUniform("FogUniforms", UniformType.UNIFORM_BUFFER).build();
	/**
	 * Fog and flash share the fog_vk shaders and differ only in pipeline name and blend. With no
	 * depth state, the overlay reaches every pixel of the target.
	 */
	private static RenderPipeline fogPipeline(String name, BlendFunction blend) {
		return RenderPipeline.builder()
				.withBindGroupLayout(FOG_BIND_GROUP)
				.withLocation(DynamicClouds.id("pipeline/" + name))
				.withVertexShader(DynamicClouds.id("core/fog_vk"))
				.withFragmentShader(DynamicClouds.id("core/fog_vk"))
				.withVertexBinding(0, POS2_FORMAT)
				.withDepthStencilState(Optional.empty())
				.withColorTargetState(new ColorTargetState(blend))
				.withCull(false)
				.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
				.build();
	}
	private static final RenderPipeline FOG_PIPELINE = fogPipeline("fog_vk", BlendFunction.TRANSLUCENT);
	private static final RenderPipeline FLASH_PIPELINE = fogPipeline("flash_vk", BlendFunction.ADDITIVE);
	/**
	 * A single triangle at (-1,-1), (3,-1), (-1,3) covers the whole -1..1 clip square, and its
	 * corners beyond the screen are clipped away. Three vertices are enough where a quad would
	 * need six.
	 */
	private static final float[] FULLSCREEN_TRI = {-1,-1, 3,-1, -1,3};
	/**
	 * triBuffer is built lazily by triBufferEnsured, and fogUbo by drawOverlay.
	 */
	private static GpuBuffer triBuffer, fogUbo;

	// Cloud shadow pass: fullscreen multiply sampling scene depth and the coverage map;
	// the debug variant draws without blending.
	private static final BindGroupLayout SHADOW_BIND_GROUP = BindGroupLayout.builder()
			.withSampler("DepthSampler")
			.withSampler("CoverageMap")
			.withUniform("ShadowUniforms", UniformType.UNIFORM_BUFFER).build();
	/**
	 * Both shadow variants share one shader, layout and fullscreen vertex format. Only the
	 * multiply variant gets a color target state.
	 */
	private static RenderPipeline shadowPipeline(String name, boolean multiply) {
		RenderPipeline.Builder b = RenderPipeline.builder()
				.withBindGroupLayout(SHADOW_BIND_GROUP)
				.withLocation(DynamicClouds.id("pipeline/" + name))
				.withVertexShader(DynamicClouds.id("core/shadow_vk"))
				.withFragmentShader(DynamicClouds.id("core/shadow_vk"))
				.withVertexBinding(0, POS2_FORMAT)
				.withDepthStencilState(Optional.empty())
				.withCull(false)
				.withPrimitiveTopology(PrimitiveTopology.TRIANGLES);
		// Color becomes src*DST_COLOR + dst*0 = src*dst, and alpha becomes dst*1, so the target's
		// alpha is kept. For example, a shadow factor of 0.6 over a channel of 0.5 leaves 0.3.
		if (multiply) b.withColorTargetState(new ColorTargetState(new BlendFunction(
				BlendFactor.DST_COLOR, BlendFactor.ZERO,
				BlendFactor.ZERO, BlendFactor.ONE)));
		return b.build();
	}
	private static final RenderPipeline SHADOW_PIPELINE = shadowPipeline("shadow_vk", true);
	private static final RenderPipeline SHADOW_DEBUG_PIPELINE = shadowPipeline("shadow_dbg_vk", false);
	// Coverage map resolution in texels.
	private static final int COVERAGE_SIZE = 1024;
	/**
	 * 176 bytes = one mat4 (64) + seven vec4 (112), matching the sequence written in drawShadows.
	 */
	private static final int SHADOW_UBO_BYTES = 176;
	/**
	 * Created on the first regenerateCoverage call. Until then drawShadows returns early.
	 */
	private static VkShadowCoverage shadowCoverage;
	/**
	 * Latched by any failure in baking or drawing shadows. After that, both regenerateCoverage and
	 * drawShadows return immediately.
	 */
	private static boolean shadowInitFailed;
	private static GpuTexture coverageTexture;
	private static GpuTextureView coverageView;
	private static GpuSampler coverageSampler;
	private static GpuSampler depthSampler;
	private static GpuBuffer shadowUbo;
	/**
	 * Becomes true only after the first successful bake. It gates drawShadows and is passed back
	 * into every later bake.
	 */
	private static boolean coverageInitialized;

	// Terrain height field texture; the cloud material samples it through this view and sampler.
	private static GpuTexture terrainTexture;
	/**
	 * Minecraft-side view and sampler used at draw time. The compute pass reads the same image
	 * through the raw terrainView and terrainSampler handles.
	 */
	private static GpuTextureView terrainMcView;
	private static GpuSampler terrainMcSampler;

	/**
	 * Six vertices (two triangles), all on the plane x = -1, spanning y and z from -1 to 1. The
	 * vertex shader gets each face's instance attributes alongside them.
	 */
	private static final float[] QUAD = {
			-1, -1, 1, -1, -1, -1, -1, 1, -1,
			-1, -1, 1, -1, 1, -1, -1, 1, 1
	};

	/**
	 * A non-null mesher means init finished. ensureReady and drawChunks both test it.
	 */
	private static VulkanComputeMesher mesher;
	private static VkCloudDispatch dispatch;
	private static VulkanComputeMesher.VkBuf scratch, counter, counterReadback, params;
	private static long descriptorSet;
	private static GpuBuffer quadBuffer, uniformBuffer;
	/**
	 * Latched on the first init failure, so ensureReady never retries until the class state is
	 * rebuilt.
	 */
	private static boolean initFailed;

	// Persistent face arena: every chunk's faces live in one big RenderSystem buffer,
	// written once when meshed.
	private static final int ARENA_FACES = 2_000_000;   // 64 MB; overflow chunks get a dedicated buffer
	/**
	 * Upper bound on indirect commands per strength group. Once a group's list holds this many,
	 * the collecting loop stops for that group.
	 */
	private static final int MAX_DRAWS = 4096;
	/**
	 * Four ints per command = 16 bytes. For example, 10 draws occupy a 160-byte slice.
	 */
	private static final int INDIRECT_STRIDE = 16;      // vertexCount, instanceCount, first, firstInstance
	private static GpuBuffer arenaBuffer;
	private static ArenaAllocator arena;
	/**
	 * One indirect buffer per strength group (0..2), each MAX_DRAWS * 16 = 65,536 bytes.
	 */
	private static final GpuBuffer[] indirectBuffers = new GpuBuffer[3];
	/**
	 * Host staging shared by all three groups. It is cleared and refilled for each group before
	 * that group's upload.
	 */
	private static ByteBuffer indirectStaging;
	/**
	 * Shared host scratch sized for the largest block (1,584 bytes). The cloud, strength and
	 * cirrus uploads each clear it and set their own limit before writing, so the smaller blocks
	 * fit too.
	 */
	private static ByteBuffer uniformStaging;
	/**
	 * Last strength values uploaded. updateStrengthUbos compares against them to skip redundant
	 * writes.
	 */
	private static final float[] lastStrengths = new float[8];
	private static boolean strengthsValid;
	// One strength UBO per group, re-uploaded only when the strength values change.
	private static GpuBuffer[] strengthUbos;
	/**
	 * Sizes both the CloudUniforms buffer and uniformStaging. uploadUniforms shows how the 1,584
	 * bytes are filled.
	 */
	private static final int UBO_BYTES = 1_584;

	/**
	 * Builds everything once. Later calls return true while mesher is set, or false once
	 * initFailed is latched.
	 */
	public static boolean ensureReady() {
		if (initFailed) return false;
		if (mesher != null) return true;
		try {
			// The compute shader is rewritten for Vulkan, and its imports are resolved through
			// resolveImport.
			String glsl = VkShaderPrep.toVulkanCompute(
					readShader("shaders/cloud_compute.comp"), VulkanCloudRenderer::resolveImport);
			mesher = VulkanComputeMesher.createOrNull(glsl);
			// A null mesher means the compute path is unavailable. The failure is latched so no
			// later call tries again.
			if (mesher == null) { initFailed = true; return false; }
			dispatch = new VkCloudDispatch(mesher, 4);
			// Scratch holds SCRATCH_FACES face records. Each mesh dispatch writes there before the
			// kept faces are copied out.
			scratch = mesher.createStorageBuffer((long) SCRATCH_FACES * VulkanComputeMesher.FACE_BYTES);
			// The counter is a single int of face count. The readback buffer is where
			// dispatch.mesh reads it back on the host.
			counter = mesher.createStorageBuffer(4L);
			counterReadback = mesher.createReadbackBuffer(4L);
			params = mesher.createUniformBuffer(VkShaderPrep.PARAMS_BYTES);
			// The set binds scratch, counter and params. initTerrainTexture later adds terrain and
			// satellite bindings to this same set, so it has to exist first.
			descriptorSet = dispatch.allocateSet(scratch, counter, params);
			// Instanced cloud quad: a fixed 6-vertex unit quad the GPU scales up to the real
			// quad size per face.
			ByteBuffer bb = MemoryUtil.memAlloc(QUAD.length * 4);
			for (float f : QUAD) bb.putFloat(f);
			bb.flip();
			// Staging memory is freed right after the buffer is created from it.
			quadBuffer = RenderSystem.getDevice().createBuffer(() -> "dyclouds quad", 40, bb);
			MemoryUtil.memFree(bb);
			arenaBuffer = RenderSystem.getDevice().createBuffer(() -> "dyclouds arena",
					40, (long) ARENA_FACES * VulkanComputeMesher.FACE_BYTES);
			arena = new ArenaAllocator(ARENA_FACES);
			// Each lambda captures its own copy g of the loop index, so every buffer gets a
			// distinct label.
			for (int i = 0; i < indirectBuffers.length; i++) {
				final int g = i;
				indirectBuffers[i] = RenderSystem.getDevice().createBuffer(() -> "dyclouds indirect g" + g,
						520, (long) MAX_DRAWS * INDIRECT_STRIDE);
			}
			indirectStaging = MemoryUtil.memAlloc(MAX_DRAWS * INDIRECT_STRIDE);
			uniformStaging = MemoryUtil.memAlloc(UBO_BYTES);
			// Runs last because it needs mesher, dispatch and descriptorSet. An exception there
			// also lands in the catch below and latches initFailed.
			initTerrainTexture();
			return true;
		} catch (Throwable t) {
			DynamicClouds.LOGGER.error("[Dynamic Clouds] Vulkan cloud path init failed", t);
			initFailed = true;
			return false;
		}
	}

	/**
	 * Loads a resource from the mod's namespace as UTF-8 text. It throws when the resource is
	 * missing.
	 */
	private static String readShader(String path) throws Exception {
		Identifier id = DynamicClouds.id(path);
		try (InputStream in = Minecraft.getInstance().getResourceManager()
				.getResourceOrThrow(id).open()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Drops everything up to the first colon: "ns:noise.glsl" becomes "noise.glsl". Without a
	 * colon, indexOf returns -1 and the whole id is used. It tries shaders/include first, then
	 * shaders/, and returns null if neither can be read.
	 */
	private static String resolveImport(String id) {
		int colon = id.indexOf(':');
		String file = id.substring(colon + 1);
		try {
			return readShader("shaders/include/" + file); // shared include
		} catch (Exception e) {
			try {
				return readShader("shaders/" + file);     // loose file (compute shader)
			} catch (Exception e2) {
				return null;
			}
		}
	}

	private static int terrainVersion = -1;
	private static boolean terrainBound;

	/**
	 * Creates the RG32 height-field texture at TerrainHeightField.res() per side and fills it with
	 * zeros. It then exposes the texture twice: once to the render pipeline and once to the
	 * compute descriptor set.
	 */
	private static void initTerrainTexture() {
		int res = (int) TerrainHeightField.res();
		terrainTexture = RenderSystem.getDevice().createTexture("dyclouds terrain",
				5, GpuFormat.RG32_FLOAT, res, res, 1, 1);
		// Separate raw view and sampler for the compute descriptors, apart from the
		// MC-side view and sampler used at draw time.
		terrainMcView = RenderSystem.getDevice().createTextureView(terrainTexture);
		terrainMcSampler = RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE,
				AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.LINEAR, 1, OptionalDouble.empty());
		terrainSampler = mesher.createLinearClampSampler();
		// RG32_FLOAT is 8 bytes per texel. For example, res 256 needs 256 * 256 * 8 = 524,288 zero
		// bytes.
		ByteBuffer zeros = MemoryUtil.memCalloc(res * res * 8);
		RenderSystem.getDevice().createCommandEncoder().writeToTexture(terrainTexture, zeros, 0, 0, 0, 0, res, res);
		MemoryUtil.memFree(zeros);
		// A raw image view over the same VkImage, so compute sampling sees whatever updateTerrain
		// uploads through the Minecraft texture.
		terrainView = mesher.createImageView2D(((VulkanGpuTexture) terrainTexture).vkImage(), VK10.VK_FORMAT_R32G32_SFLOAT);
		dispatch.updateTerrainBinding(descriptorSet, terrainView, terrainSampler);
		terrainBound = true;
		// Satellite setup catches its own errors. A failure there only clears satBound and leaves
		// terrain and meshing working.
		initSatTexture();
	}

	// Satellite coverage for the compute meshing (Real Life mode). R32F, linear clamp sampler.
	private static GpuTexture satTexture;
	private static long satView, satSampler;
	private static long satVersion = -1;
	private static boolean satBound;

	/**
	 * Same pattern as the terrain texture, with a 128 x 128 single-channel texture at 4 bytes per
	 * texel, bound into the compute set.
	 */
	private static void initSatTexture() {
		try {
			int res = 128;
			satTexture = RenderSystem.getDevice().createTexture("dyclouds satellite",
					5, GpuFormat.R32_FLOAT, res, res, 1, 1);
			ByteBuffer zeros = MemoryUtil.memCalloc(res * res * 4);
			RenderSystem.getDevice().createCommandEncoder().writeToTexture(satTexture, zeros, 0, 0, 0, 0, res, res);
			MemoryUtil.memFree(zeros);
			satView = mesher.createImageView2D(((VulkanGpuTexture) satTexture).vkImage(), VK10.VK_FORMAT_R32_SFLOAT);
			satSampler = mesher.createLinearClampSampler();
			dispatch.updateSatBinding(descriptorSet, satView, satSampler);
			satBound = true;
		} catch (Throwable t) {
			DynamicClouds.LOGGER.error("[Dynamic Clouds] Vulkan satellite texture setup failed - Real Life mode disabled on this backend", t);
			satBound = false;
		}
	}

	/** Upload a fresh satellite grid if it differs from the last uploaded one. */
	public static void updateSatCoverage(SatelliteClouds.Field f) {
		// satVersion holds the fetch time of the last grid uploaded, so the same fetch is never
		// uploaded twice. After a failure, satBound stays false and every later call returns here.
		if (!ensureReady() || !satBound || f == null || f.fetchedAtMs() == satVersion)
			return;
		try {
			int res = f.res();
			float[] cover = f.cover();
			ByteBuffer bytes = MemoryUtil.memAlloc(res * res * 4);
			// asFloatBuffer writes through a view, which leaves bytes' own position at 0. The full
			// res*res*4 bytes therefore go to the texture.
			bytes.asFloatBuffer().put(cover);
			RenderSystem.getDevice().createCommandEncoder().writeToTexture(satTexture, bytes, 0, 0, 0, 0, res, res);
			MemoryUtil.memFree(bytes);
			// Recorded only after the upload succeeds, so a failed upload does not mark the fetch
			// as done.
			satVersion = f.fetchedAtMs();
		} catch (Throwable t) {
			DynamicClouds.LOGGER.error("[Dynamic Clouds] Vulkan satellite upload failed - Real Life mode disabled on this backend", t);
			satBound = false;
		}
	}

	/** Whether the live satellite grid has been uploaded at least once. */
	public static boolean satReady() { return satBound && satVersion > 0; }
	public static long satVersion() { return satVersion; }

	/**
	 * Raw Vulkan handles owned by the mesher. close destroys them through the mesher and resets
	 * them to 0.
	 */
	private static long terrainView, terrainSampler;

	/** Upload a fresh height field grid iff its version changed. */
	public static void updateTerrain(FloatBuffer data, int version) {
		// Versions of 0 or below are rejected. terrainVersion starts at -1, so the first positive
		// version always uploads, and a repeated version is skipped.
		if (!ensureReady() || !terrainBound || data == null || version <= 0 || version == terrainVersion) return;
		try {
			int res = (int) TerrainHeightField.res();
			// Wraps the FloatBuffer's native memory from its current position without copying.
			// data must hold at least res*res*2 floats (two channels per texel).
			ByteBuffer bytes = MemoryUtil.memByteBuffer(
					MemoryUtil.memAddress(data), res * res * 8);
			RenderSystem.getDevice().createCommandEncoder().writeToTexture(terrainTexture, bytes, 0, 0, 0, 0, res, res);
			terrainVersion = version;
		} catch (Throwable t) {
			DynamicClouds.LOGGER.error("[Dynamic Clouds] Vulkan terrain upload failed - terrain interaction disabled on this backend", t);
			// After a failure terrainBound stays false. updateTerrain stops here, and meshChunk
			// stops passing terrain floats.
			terrainBound = false; // stop retrying
		}
	}

	/** Whether a height field grid has been uploaded. */
	public static boolean terrainReady() { return terrainBound && terrainVersion > 0; }

	// Per-chunk extras written into the compute mesher's parameter block.
	public record MeshExtras(float regionScale, float[] bandLo, float[] bandHi,
			float[] stuckData, int stuckCount,
			float satMode, float satOriginX, float satOriginZ,
			float regionHalfBlocks, float windX, float windZ) {}

	/** Regenerate + compact one chunk's faces into the scratch buffer, then copy the kept
	 *  faces on the device into the persistent face arena (or a dedicated buffer when the
	 *  arena is full). terrainData may be null to skip terrain interaction. */
	public static VkChunkData meshChunk(List<VkCloudDispatch.Band> bands, float[] layerData,
			int layerCount, float[] terrainData, MeshExtras extras) {
		// Meshing reuses the single scratch, counter and params buffers, so it produces one chunk
		// at a time. A chunk with no bands gets null rather than an empty result.
		if (!ensureReady()) return null;
		if (bands.isEmpty()) return null;
		// Terrain floats go to the shader only while the terrain texture is bound. Otherwise
		// writeParams puts the wind where they would sit.
		writeParams(layerData, layerCount, (terrainData != null && terrainBound) ? terrainData : null, extras);
		int faces = dispatch.mesh(descriptorSet, scratch, counter, counterReadback, bands);
		VkChunkData data = new VkChunkData();
		// For example, a reported count of 3,200,000 is cut to 3,000,000, the most scratch can
		// hold. A count of 0 or less returns data without any storage.
		data.faceCount = Math.min(faces, SCRATCH_FACES);
		if (data.faceCount <= 0) return data;
		long bytes = (long) data.faceCount * VulkanComputeMesher.FACE_BYTES;
		// Each chunk's faces are copied once, on the device, into the shared arena.
		int offset = arena.allocate(data.faceCount);
		if (offset >= 0) {
			data.offsetFaces = offset;
			// capFaces records the size allocated, which releaseChunk must hand back. For example,
			// 1,200 faces at offset 5,000 are copied to byte 5,000 * FACE_BYTES of the arena.
			data.capFaces = data.faceCount; // exact-fit block
			dispatch.copyOut(scratch, ((VulkanGpuBuffer) arenaBuffer).vkBuffer(), (long) offset * VulkanComputeMesher.FACE_BYTES, bytes);
		} else {
			// Arena full: the chunk gets a dedicated buffer.
			data.dedicated = RenderSystem.getDevice().createBuffer(() -> "dyclouds chunk",
					40, bytes);
			dispatch.copyOut(scratch, ((VulkanGpuBuffer) data.dedicated).vkBuffer(), 0L, bytes);
		}
		return data;
	}

	/**
	 * Returns the chunk's arena block or closes its dedicated buffer, then zeroes faceCount so
	 * drawChunks skips it.
	 */
	public static void releaseChunk(VkChunkData data) {
		if (data == null) return;
		if (data.offsetFaces >= 0 && arena != null) {
			arena.release(data.offsetFaces, data.capFaces);
			// Setting -1 stops a second release from freeing the same arena block twice.
			data.offsetFaces = -1;
		}
		if (data.dedicated != null) {
			data.dedicated.close();
			data.dedicated = null;
		}
		data.faceCount = 0;
	}

	/**
	 * Fills the std140 Params block at the offsets VkShaderPrep publishes, then writes it into
	 * params before each dispatch.
	 */
	private static void writeParams(float[] layerData, int layerCount, float[] terrainData, MeshExtras x) {
		ByteBuffer bb = MemoryUtil.memAlloc(VkShaderPrep.PARAMS_BYTES); // std140 Params block
		// memAlloc does not clear memory. Zeroing makes every field not written below read as 0 in
		// the shader.
		MemoryUtil.memSet(MemoryUtil.memAddress(bb), 0, VkShaderPrep.PARAMS_BYTES);
		// When present, terrainData must have at least eight floats. They fill bytes 0 to 28.
		if (terrainData != null) {
			// Eight terrain floats at the head of the block.
			bb.putFloat(0, terrainData[0]);
			bb.putFloat(4, terrainData[1]);
			bb.putFloat(8, terrainData[2]);
			bb.putFloat(12, terrainData[3]);
			bb.putFloat(16, terrainData[4]);
			bb.putFloat(20, terrainData[5]);
			bb.putFloat(24, terrainData[6]);
			bb.putFloat(28, terrainData[7]);
		}
		// Wind is written to bytes 24 and 28 only when terrain is absent. With terrain, those
		// bytes hold terrainData[6] and [7].
		if (terrainData == null && x != null) {
			// Without terrain data the wind goes into slots 24/28.
			bb.putFloat(24, x.windX());
			bb.putFloat(28, x.windZ());
		}
		// The first count is the scratch capacity; the next int is the layer count.
		bb.putInt(VkShaderPrep.OFF_COUNTS, SCRATCH_FACES);
		bb.putInt(VkShaderPrep.OFF_COUNTS + 4, layerCount);
		// One float per array element, each at its own stride slot as std140 float arrays require.
		// Extra layer values past LAYER_DATA_COUNT are dropped.
		for (int i = 0; i < Math.min(layerData.length, VkShaderPrep.LAYER_DATA_COUNT); i++)
			bb.putFloat(VkShaderPrep.OFF_LAYER_DATA + i * VkShaderPrep.LAYER_DATA_STRIDE, layerData[i]);
		if (x != null) {
			// The stuck count is clamped to MAX_STUCK independently of how many stuck floats are
			// copied below.
			bb.putInt(VkShaderPrep.OFF_COUNTS + 8, Math.min(x.stuckCount(), StuckClouds.MAX_STUCK));
			bb.putFloat(VkShaderPrep.OFF_REGION, x.regionScale());
			bb.putFloat(VkShaderPrep.OFF_REGION + 4, x.satMode());
			bb.putFloat(VkShaderPrep.OFF_REGION + 8, x.regionHalfBlocks());
			bb.putFloat(VkShaderPrep.OFF_SAT_ORIGIN, x.satOriginX());
			bb.putFloat(VkShaderPrep.OFF_SAT_ORIGIN + 4, x.satOriginZ());
			// Six band entries, each 16 bytes apart. Missing entries become the open range
			// -UNGATED..UNGATED; for example, bandLo of length 2 leaves entries 2 to 5 open.
			for (int i = 0; i < 6; i++) {
				bb.putFloat(VkShaderPrep.OFF_BAND_LO + i * 16, (x.bandLo() != null && i < x.bandLo().length) ? x.bandLo()[i] : -DynamicSkies.UNGATED);
				bb.putFloat(VkShaderPrep.OFF_BAND_HI + i * 16, (x.bandHi() != null && i < x.bandHi().length) ? x.bandHi()[i] : DynamicSkies.UNGATED);
			}
			if (x.stuckData() != null) {
				for (int i = 0; i < Math.min(x.stuckData().length, VkShaderPrep.STUCK_COUNT); i++)
					bb.putFloat(VkShaderPrep.OFF_STUCK + i * 16, x.stuckData()[i]);
			}
		} else {
			// No extras: open bands.
			for (int i = 0; i < 6; i++) {
				bb.putFloat(VkShaderPrep.OFF_BAND_LO + i * 16, -DynamicSkies.UNGATED);
				bb.putFloat(VkShaderPrep.OFF_BAND_HI + i * 16, DynamicSkies.UNGATED);
			}
		}
		// Every write used an absolute index, so position is still 0. This only sets the limit to
		// the block size for the upload.
		bb.position(0).limit(VkShaderPrep.PARAMS_BYTES);
		mesher.writeUniform(params, bb);
		MemoryUtil.memFree(bb);
	}

	/** Parameters for the cirrus shield pass (cirrus_vk). */
	public record CirrusParams(float camX, float camZ, float radius, float cirrusY,
			float footprint, float coverage, float stretch, float seed, float brightness,
			float opacity, float[] sun, float[] ambient) {}

	/** Maps a chunk's LOD onto one of the three strength groups. */
	private static int strengthGroup(int lod) {
		// LOD 0 goes to group 0, LOD 1 to group 1, and LOD 2 or higher to group 2.
		return Math.min(lod, 2);
	}

	/**
	 * Uploads all uniforms first, then records every cloud draw and the cirrus quad in one render
	 * pass. Errors are logged but not latched, so the next frame tries again.
	 */
	public static void drawChunks(Matrix4f proj, Matrix4f mvCloud, Vector3f sunDir,
			float[] layerSun, float[] layerAmbient, float[] layerOpacity, float[] layerDeck,
			int layerCount, float grow, List<CloudChunk> visible, float[] strengthByLod,
			float windX, float windZ, float[] terrainDraw, CirrusParams cirrus) {
		// With no visible chunks, the pass still runs when a cirrus shield is requested.
		if (mesher == null || (visible.isEmpty() && cirrus == null)) return;
		try {
			uploadUniforms(proj, mvCloud, sunDir, layerSun, layerAmbient,
					layerOpacity, layerDeck, layerCount, grow, windX, windZ, terrainDraw);
			updateStrengthUbos(strengthByLod);
			if (cirrus != null) uploadCirrusUniforms(proj, mvCloud, cirrus);
			// Compat mode: one draw (and one strength-UBO bind) per chunk instead of indirect draws.
			final boolean compatDraw = DynamicCloudsConfig.get().vulkanCompatDraw;
			// Per-draw [6, faceCount, 0, firstFace] indirect commands, one list per strength
			// group. Chunks without an arena block are drawn separately from the fallback list.
			int[] counts = new int[3];
			List<CloudChunk> fallback = null;
			// Runs only in indirect mode. In compat mode counts stays all zero and the arena draw
			// loop is never reached.
			for (int g = 2; g >= 0 && !compatDraw; g--) {
				indirectStaging.clear();
				int n = 0;
				for (CloudChunk cc : visible) {
					VkChunkData c = cc.vk;
					// A chunk matches exactly one group, so it lands in at most one list.
					if (c == null || c.faceCount <= 0 || strengthGroup(cc.lod) != g) continue;
					// Chunks outside the arena but holding a dedicated buffer are drawn one by one
					// later. Chunks with neither are skipped.
					if (c.offsetFaces < 0) {
						if (c.dedicated != null) {
							if (fallback == null) fallback = new ArrayList<>();
							fallback.add(cc);
						}
						continue;
					}
					if (n >= MAX_DRAWS) break;
					// Command [vertexCount 6, instanceCount faces, firstVertex 0, firstInstance
					// offset]. With the whole arena bound as the instance buffer, firstInstance
					// picks the chunk's faces. For example, 1,200 faces at offset 5,000 gives [6,
					// 1200, 0, 5000].
					indirectStaging.putInt(6).putInt(c.faceCount).putInt(0).putInt(c.offsetFaces);
					n++;
				}
				// Uploads only the n commands written. The same length is used again for the
				// drawIndirect slice.
				counts[g] = n;
				if (n > 0) {
					indirectStaging.flip();
					RenderSystem.getDevice().createCommandEncoder()
							.writeToBuffer(indirectBuffers[g].slice(0L, (long) n * INDIRECT_STRIDE), indirectStaging);
				}
			}
			RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
			// Draws onto the main color and depth targets. No clear value is given, so the
			// existing frame is kept.
			try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
					() -> "dynamic-clouds vulkan", target.getColorTextureView(),
					Optional.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
				if (!visible.isEmpty()) {
					pass.setPipeline(PIPELINE);
					pass.setUniform("CloudUniforms", uniformBuffer);
					pass.bindTexture("TerrainTex", terrainMcView, terrainMcSampler);
					// Per-instance face data comes from vertex buffer 1: the shared arena, or
					// per-chunk slices/buffers in compat mode and for the dedicated fallback.
					pass.setVertexBuffer(0, quadBuffer.slice());
					// Compat mode binds each chunk's own arena slice and draws with first instance
					// 0, instead of using firstInstance offsets.
					if (compatDraw) {
						for (CloudChunk cc : visible) {
							VkChunkData c = cc.vk;
							if (c == null || c.faceCount <= 0) continue;
							if (c.offsetFaces >= 0) {
								// For example, offsetFaces 5,000 and faceCount 1,200 bind bytes
								// from 5,000 * FACE_BYTES for 1,200 * FACE_BYTES.
								long off = (long) c.offsetFaces * VulkanComputeMesher.FACE_BYTES;
								long len = (long) c.faceCount * VulkanComputeMesher.FACE_BYTES;
								pass.setVertexBuffer(1, arenaBuffer.slice(off, len));
							} else if (c.dedicated != null) {
								pass.setVertexBuffer(1, c.dedicated.slice());
							} else continue;
							pass.setUniform("StrengthUniforms", strengthUbos[strengthGroup(cc.lod)]);
							pass.draw(6, c.faceCount, 0, 0);
						}
					} else {
						pass.setVertexBuffer(1, arenaBuffer.slice());
						// Groups are drawn in the same 2 to 0 order used to build them. Each binds
						// its own strength buffer before its indirect draw.
						for (int g = 2; g >= 0; g--) {
							if (counts[g] == 0) continue;
							pass.setUniform("StrengthUniforms", strengthUbos[g]);
							pass.drawIndirect(indirectBuffers[g].slice(0L, (long) counts[g] * INDIRECT_STRIDE), counts[g]);
						}
						// Dedicated-buffer chunks need their own vertex buffer 1, so they cannot
						// join the arena's indirect lists.
						if (fallback != null) {
							for (CloudChunk cc : fallback) {
								pass.setUniform("StrengthUniforms", strengthUbos[strengthGroup(cc.lod)]);
								pass.setVertexBuffer(1, cc.vk.dedicated.slice());
								pass.draw(6, cc.vk.faceCount, 0, 0);
							}
						}
					}
				}
				// Drawn last, after all cloud draws in this pass, with the pipeline switched to
				// cirrus.
				if (cirrus != null && cornerBuffer != null) { // same render pass, cirrus shield
					pass.setPipeline(CIRRUS_PIPELINE);
					pass.setUniform("CirrusUniforms", cirrusUbo);
					pass.setVertexBuffer(0, cornerBuffer.slice());
					pass.draw(6, 1, 0, 0);
				}
			}
		} catch (Throwable t) {
			DynamicClouds.LOGGER.error("[Dynamic Clouds] Vulkan cloud draw failed", t);
		}
	}

	/**
	 * Creates three 16-byte buffers on first use. It rewrites all three only when a compared
	 * strength value differs from the last upload.
	 */
	private static void updateStrengthUbos(float[] strengthByLod) {
		if (strengthUbos == null) {
			strengthUbos = new GpuBuffer[3];
			for (int i = 0; i < 3; i++) {
				final int g = i;
				strengthUbos[i] = RenderSystem.getDevice().createBuffer(() -> "dyclouds strength g" + g,
						136, 16L);
			}
			strengthsValid = false; // newly allocated -> needs initial upload
		}
		// Only re-upload when the strength values changed.
		boolean same = strengthsValid;
		// Compares at most eight values. A strengthsValid of false forces the upload even when the
		// values match.
		for (int i = 0; same && i < Math.min(strengthByLod.length, lastStrengths.length); i++) {
			if (strengthByLod[i] != lastStrengths[i]) same = false;
		}
		if (same) return;
		System.arraycopy(strengthByLod, 0, lastStrengths, 0, Math.min(strengthByLod.length, lastStrengths.length));
		strengthsValid = true;
		for (int g = 0; g < 3; g++) {
			// For example, {0.8, 0.5, 0.3} uploads 0.8, 0.5 and 0; a missing entry also uploads 0.
			float s = g < strengthByLod.length ? strengthByLod[g] : 0f;
			// Group 2 always gets strength zero.
			if (g == 2) s = 0f;
			// uniformStaging is shared scratch, so it is cleared and limited to 16 bytes for each
			// group.
			uniformStaging.clear();
			Std140Builder.intoBuffer(uniformStaging).putVec4(s, 0f, 0f, 0f);
			uniformStaging.position(0).limit(16);
			RenderSystem.getDevice().createCommandEncoder().writeToBuffer(strengthUbos[g].slice(), uniformStaging);
		}
	}

	/**
	 * Creates the corner buffer and cirrus UBO on first use, then rewrites the 208-byte block
	 * every call.
	 */
	private static void uploadCirrusUniforms(Matrix4f proj, Matrix4f mvCloud, CirrusParams p) {
		if (cornerBuffer == null) {
			ByteBuffer cb = MemoryUtil.memAlloc(CIRRUS_CORNERS.length * 4);
			for (float v : CIRRUS_CORNERS) cb.putFloat(v);
			cb.flip();
			cornerBuffer = RenderSystem.getDevice().createBuffer(() -> "dyclouds cirrus corners", 40, cb);
			MemoryUtil.memFree(cb);
		}
		if (cirrusUbo == null) cirrusUbo = RenderSystem.getDevice().createBuffer(
				() -> "dyclouds cirrus ubo", 136, CIRRUS_UBO_BYTES);
		uniformStaging.clear();
		// sun and ambient need at least three elements. The last vec4 holds scaled radii: radius
		// 1,000 gives 420 and 900.
		Std140Builder.intoBuffer(uniformStaging)
				.putMat4f(proj).putMat4f(mvCloud)
				.putVec4(p.sun()[0], p.sun()[1], p.sun()[2], 1f)
				.putVec4(p.ambient()[0], p.ambient()[1], p.ambient()[2], 1f)
				.putVec4(p.camX(), p.camZ(), p.cirrusY(), p.radius())
				.putVec4(p.footprint(), p.coverage(), p.stretch(), p.seed())
				.putVec4(p.brightness(), p.opacity(), p.radius() * 0.42f, p.radius() * 0.90f);
		uniformStaging.position(0).limit(CIRRUS_UBO_BYTES);
		RenderSystem.getDevice().createCommandEncoder().writeToBuffer(cirrusUbo.slice(), uniformStaging);
	}

	// std140 CloudUniforms block, UBO_BYTES = 1584.
	private static void uploadUniforms(Matrix4f proj, Matrix4f mv, Vector3f sun,
			float[] layerSun, float[] layerAmbient, float[] layerOpacity, float[] layerDeck, int layerCount, float grow, float windX, float windZ, float[] terrainDraw) {
		// A null terrainDraw becomes six zeros.
		float[] td = terrainDraw != null ? terrainDraw : new float[6];
		// Stuck-cloud data, only fetched when any exist.
		int stuckCount = StuckClouds.count();
		// Stuck data is fetched only when some exist. Otherwise all 64 slots upload as zero.
		float[] sd = stuckCount > 0 ? StuckClouds.uniformData() : null;
		uniformStaging.clear();
		// Layout in bytes: proj 0, mv 64, sun 128, fixed colors 144 and 160, grow 176, wind 192,
		// terrain 208 and 224, stuck count 240, 64 stuck slots 256 to 1279, layer count 1280, then
		// three arrays of six vec4 from 1296 to 1583. That totals 1,584.
		Std140Builder b = Std140Builder.intoBuffer(uniformStaging)
				.putMat4f(proj).putMat4f(mv)
				.putVec4(sun.x, sun.y, sun.z, 0f)
				.putVec4(1f, 1f, 1f, 1f)
				.putVec4(0.7f, 0.7f, 0.7f, 1f)
				.putVec4(grow, 0f, 0f, 0f)
				.putVec4(windX, windZ, 0f, 0f)
				.putVec4(td[0], td[1], td[2], td[3])
				.putVec4(td[4], td[5], 0f, 0f)
				.putVec4(stuckCount, 0f, 0f, 0f);
		// Each float takes a full vec4 slot, 16 bytes, as std140 arrays require.
		for (int i = 0; i < 64; i++) { // 64 stuck-cloud slots, one float each
			b.putVec4(sd != null && i < sd.length ? sd[i] : 0f, 0f, 0f, 0f);
		}
		b.putVec4(layerCount, 0f, 0f, 0f);
		// Layers at or past layerCount get deck 0 and opacity 1. Sun and ambient below default to
		// 1 and 0.7. Only six layers fit, and layerSun and layerAmbient need three floats per
		// active layer.
		for (int i = 0; i < 6; i++) {
			boolean on = i < layerCount;
			b.putVec4(on ? layerDeck[i] : 0f, on ? layerOpacity[i] : 1f, 0f, 0f); // {deck, opacity, -, -}
		}
		for (int i = 0; i < 6; i++) {
			boolean on = i < layerCount;
			b.putVec4(on ? layerSun[i * 3] : 1f, on ? layerSun[i * 3 + 1] : 1f, on ? layerSun[i * 3 + 2] : 1f, 0f);
		}
		for (int i = 0; i < 6; i++) {
			boolean on = i < layerCount;
			b.putVec4(on ? layerAmbient[i * 3] : 0.7f, on ? layerAmbient[i * 3 + 1] : 0.7f, on ? layerAmbient[i * 3 + 2] : 0.7f, 0f);
		}
		// Limits the upload to the 1,584 bytes just written.
		uniformStaging.position(0).limit(UBO_BYTES);
		// Created on first upload and reused each frame after that.
		if (uniformBuffer == null) {
			uniformBuffer = RenderSystem.getDevice().createBuffer(
					() -> "dyclouds ubo", 136, UBO_BYTES);
		}
		RenderSystem.getDevice().createCommandEncoder().writeToBuffer(uniformBuffer.slice(), uniformStaging);
	}

	/** Compute-bake the cloud coverage shadow map. */
	public static void regenerateCoverage(float originX, float originZ, float texel,
			float[] layerData, int layerCount, float regionScale, float[] bandLo, float[] bandHi,
			float windX, float windZ, float[] stuckData, int stuckCount) {
		// The shadow resources are built lazily on the first bake. Any failure here latches
		// shadowInitFailed, which turns shadows off on this backend for good.
		if (!ensureReady() || shadowInitFailed) return;
		try {
			// The coverage texture is RGBA8 at 1,024 x 1,024. Its sampler filters linearly, while
			// the depth sampler uses nearest filtering.
			if (shadowCoverage == null) {
				VkShaderPrep.Prepared prepared = VkShaderPrep.prepare(
						readShader("shaders/shadow_coverage.comp"),
						VulkanCloudRenderer::resolveImport, "ShadowParams", 1, 2);
				shadowCoverage = new VkShadowCoverage(mesher, prepared.source(), prepared.block(), COVERAGE_SIZE);
				coverageTexture = RenderSystem.getDevice().createTexture("dyclouds coverage",
						5,
						GpuFormat.RGBA8_UNORM, COVERAGE_SIZE, COVERAGE_SIZE, 1, 1);
				coverageView = RenderSystem.getDevice().createTextureView(coverageTexture);
				coverageSampler = RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE,
						AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.LINEAR, 1, OptionalDouble.empty());
				depthSampler = RenderSystem.getDevice().createSampler(AddressMode.CLAMP_TO_EDGE,
						AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.empty());
			}
			// The compute pass writes straight into the coverage texture's VkImage.
			long mcImage = ((VulkanGpuTexture) coverageTexture).vkImage();
			// Receives false on the very first bake and true on every bake after it.
			shadowCoverage.dispatch(originX, originZ, texel, layerData, layerCount,
					regionScale, bandLo, bandHi, windX, windZ, stuckData, stuckCount,
					mcImage, coverageInitialized);
			coverageInitialized = true;
		} catch (Throwable t) {
			shadowInitFailed = true; // fail-once: shadows simply stay off
			DynamicClouds.LOGGER.error("[Dynamic Clouds] Vulkan shadow coverage failed - cloud shadows disabled on this backend", t);
		}
	}

	/** Multiply the scene by the cloud shadows (fullscreen, depth-reconstructed). */
	public static void drawShadows(Matrix4f invViewProj, float camX, float camY, float camZ,
			Vector3f sun, float windX, float windZ, float covOriginX, float covOriginZ,
			float covSpan, float strength, float fadeEnd,
			float[] baseY, float[] midY, float lowestBase, int layerCount, int debug) {
		// Needs at least one successful bake. baseY and midY must hold four entries each.
		if (shadowCoverage == null || !coverageInitialized || shadowInitFailed) return;
		try {
			ByteBuffer bb = MemoryUtil.memAlloc(SHADOW_UBO_BYTES); // std140
			// 176 bytes: inverse view-projection, camera, sun, wind with coverage origin,
			// span/strength/fade/lowest base, four base heights, four mid heights, then layerCount
			// and the debug flag as ints.
			Std140Builder.intoBuffer(bb)
					.putMat4f(invViewProj)
					.putVec4(camX, camY, camZ, 0f)
					.putVec4(sun.x, sun.y, sun.z, 0f)
					.putVec4(windX, windZ, covOriginX, covOriginZ)
					.putVec4(covSpan, strength, fadeEnd, lowestBase)
					.putVec4(baseY[0], baseY[1], baseY[2], baseY[3])
					.putVec4(midY[0], midY[1], midY[2], midY[3])
					.putIVec4(layerCount, debug, 0, 0);
			bb.position(0).limit(SHADOW_UBO_BYTES);
			if (shadowUbo == null) shadowUbo = RenderSystem.getDevice().createBuffer(
					() -> "dyclouds shadow ubo", 136, SHADOW_UBO_BYTES);
			RenderSystem.getDevice().createCommandEncoder().writeToBuffer(shadowUbo.slice(), bb);
			MemoryUtil.memFree(bb);
			RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
			// Color only: scene depth is read through DepthSampler rather than attached, so the
			// fullscreen triangle is never depth-tested.
			try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
					() -> "dynamic-clouds shadows", target.getColorTextureView(), Optional.empty())) {
				// A debug value above 0 picks the unblended pipeline and is also passed to the
				// shader in the last ivec4.
				pass.setPipeline(debug > 0 ? SHADOW_DEBUG_PIPELINE : SHADOW_PIPELINE);
				pass.bindTexture("DepthSampler", target.getDepthTextureView(), depthSampler);
				pass.bindTexture("CoverageMap", coverageView, coverageSampler);
				pass.setUniform("ShadowUniforms", shadowUbo);
				pass.setVertexBuffer(0, triBufferEnsured());
				pass.draw(3, 1, 0, 0);
			}
		} catch (Throwable t) {
			shadowInitFailed = true;
			DynamicClouds.LOGGER.error("[Dynamic Clouds] Vulkan shadow draw failed - cloud shadows disabled on this backend", t);
		}
	}

	/**
	 * Builds the shared three-vertex fullscreen triangle on first use. The shadow and overlay
	 * passes both use it.
	 */
	private static GpuBufferSlice triBufferEnsured() {
		if (triBuffer == null) {
			ByteBuffer tb = MemoryUtil.memAlloc(FULLSCREEN_TRI.length * 4);
			for (float v : FULLSCREEN_TRI) tb.putFloat(v);
			tb.flip();
			triBuffer = RenderSystem.getDevice().createBuffer(() -> "dyclouds fullscreen tri", 40, tb);
			MemoryUtil.memFree(tb);
		}
		return triBuffer.slice();
	}

	/** Blend an overlay color over the scene (weather fog / lightning flash). */
	public static void drawOverlay(float r, float g, float b, float a, boolean additive) {
		// Alpha at or below 0.001 skips the pass entirely. additive chooses the flash pipeline
		// over translucent fog.
		if (mesher == null || a <= 0.001f) return;
		try {
			ByteBuffer bb = MemoryUtil.memAlloc(16);
			Std140Builder.intoBuffer(bb).putVec4(r, g, b, a);
			bb.position(0).limit(16);
			if (fogUbo == null) fogUbo = RenderSystem.getDevice().createBuffer(
					() -> "dyclouds fog ubo", 136, 16L);
			RenderSystem.getDevice().createCommandEncoder().writeToBuffer(fogUbo.slice(), bb);
			MemoryUtil.memFree(bb);
			RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
			try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
					() -> "dynamic-clouds overlay", target.getColorTextureView(), Optional.empty())) {
				pass.setPipeline(additive ? FLASH_PIPELINE : FOG_PIPELINE);
				pass.setUniform("FogUniforms", fogUbo);
				pass.setVertexBuffer(0, triBufferEnsured());
				pass.draw(3, 1, 0, 0);
			}
		} catch (Throwable t) {
			DynamicClouds.LOGGER.error("[Dynamic Clouds] Vulkan overlay draw failed", t);
		}
	}

	/**
	 * Frees the Minecraft-side buffers and textures, and sets all versions and flags back. Raw
	 * Vulkan views, samplers and storage buffers are destroyed through the mesher before dispatch
	 * and mesher themselves close.
	 */
	public static void close() {
		if (arenaBuffer != null) { arenaBuffer.close(); arenaBuffer = null; }
		arena = null;
		for (int i = 0; i < indirectBuffers.length; i++) {
			if (indirectBuffers[i] != null) { indirectBuffers[i].close(); indirectBuffers[i] = null; }
		}
		if (indirectStaging != null) { MemoryUtil.memFree(indirectStaging); indirectStaging = null; }
		if (uniformStaging != null) { MemoryUtil.memFree(uniformStaging); uniformStaging = null; }
		strengthsValid = false;
		// These handles belong to the mesher, so they are destroyed here while it is still open.
		if (mesher != null) {
			mesher.destroyImageView(terrainView); mesher.destroySampler(terrainSampler);
			terrainSampler = 0; terrainView = 0;
			mesher.destroyImageView(satView); mesher.destroySampler(satSampler);
			satSampler = 0; satView = 0;
		}
		if (satTexture != null) { satTexture.close(); satTexture = null; }
		satBound = false;
		satVersion = -1;
		if (terrainMcView != null) { terrainMcView.close(); terrainMcView = null; }
		if (terrainTexture != null) { terrainTexture.close(); terrainTexture = null; }
		terrainBound = false;
		terrainVersion = -1;
		// strengthUbos becomes null, so updateStrengthUbos allocates a fresh set and re-uploads.
		if (strengthUbos != null) { for (GpuBuffer b : strengthUbos) if (b != null) b.close(); strengthUbos = null; }
		if (shadowCoverage != null) { shadowCoverage.close(); shadowCoverage = null; }
		if (coverageView != null) { coverageView.close(); coverageView = null; }
		if (coverageTexture != null) { coverageTexture.close(); coverageTexture = null; }
		if (shadowUbo != null) { shadowUbo.close(); shadowUbo = null; }
		coverageInitialized = false;
		if (triBuffer != null) { triBuffer.close(); triBuffer = null; }
		if (fogUbo != null) { fogUbo.close(); fogUbo = null; }
		if (cornerBuffer != null) { cornerBuffer.close(); cornerBuffer = null; }
		if (cirrusUbo != null) { cirrusUbo.close(); cirrusUbo = null; }
		if (quadBuffer != null) { quadBuffer.close(); quadBuffer = null; }
		if (uniformBuffer != null) { uniformBuffer.close(); uniformBuffer = null; }
		// The storage buffers are destroyed before dispatch and mesher close, and their fields are
		// cleared only at the end.
		if (mesher != null) {
			mesher.destroy(scratch);
			mesher.destroy(counter);
			mesher.destroy(counterReadback);
			mesher.destroy(params);
		}
		if (dispatch != null) { dispatch.close(); dispatch = null; }
		if (mesher != null) { mesher.close(); mesher = null; }
		params = null; counterReadback = null; counter = null; scratch = null;
	}
}
