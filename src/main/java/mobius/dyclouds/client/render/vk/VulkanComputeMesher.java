/*
 * Borrows the game's Vulkan device to compile a GLSL compute shader into SPIR-V with shaderc. It
 * then builds a compute pipeline for it: a five-binding descriptor set layout, a push-constant
 * range and a resettable command pool on the graphics queue family. The device is found by
 * scanning the fields of the current GpuDevice. createOrNull is the only way in: it constructs,
 * builds in dependency order, and on any failure closes whatever was made and returns null.
 * Callers then make buffers, image views and samplers through the helpers and read raw handles
 * through the accessors to record and submit work themselves. close releases only the pipeline
 * objects and the pool; helper-made objects go through destroy, destroyImageView and
 * destroySampler.
 */
package mobius.dyclouds.client.render.vk;

import static org.lwjgl.util.shaderc.Shaderc.*;
import static org.lwjgl.util.vma.Vma.*;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanDevice;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import mobius.dyclouds.DynamicClouds;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkComputePipelineCreateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkImageViewCreateInfo;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPushConstantRange;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSamplerCreateInfo;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;

/**
 * Borrows Minecraft's Vulkan device to run the cloud compute kernel with raw
 * Vulkan calls.
 *
 * <p>{@link VulkanDevice} is reached reflectively by scanning the GpuDevice's
 * fields. The acquired VkDevice/VMA are not owned here; we release only our
 * pipeline objects on close.
 */
public final class VulkanComputeMesher implements AutoCloseable {

    private final VulkanDevice mcDevice;
    private final VkDevice device;
    private final long vma;
    /**
     * Work goes to the game's graphics queue, and the command pool is created for this same family
     * so its command buffers can be submitted there.
     */
    private final VkQueue queue;
    private final int queueFamily;

    /**
     * Each handle stays VK_NULL_HANDLE (zero) until its create call has passed check, so close can
     * tell which objects a partial build actually made.
     */
    private long shaderModule;
    private long descLayout;
    private long pipelineLayout;
    private long pipeline;
    private long cmdPool;

    /**
     * Only copies handles out of the game's device; no Vulkan object exists until build has run.
     */
    private VulkanComputeMesher(VulkanDevice mcDevice) {
        this.mcDevice = mcDevice;
        this.device = mcDevice.vkDevice();
        this.vma = mcDevice.vma();
        this.queue = mcDevice.graphicsQueue().vkQueue();
        this.queueFamily = mcDevice.graphicsQueue().queueFamilyIndex();
    }

    /** Builds a Vulkan mesher, or null if MC isn't on Vulkan / setup fails. */
    public static VulkanComputeMesher createOrNull(String computeGlsl) {
        // A null device means the render system has no backend yet, so there is nothing to borrow.
        GpuDevice gpu = RenderSystem.tryGetDevice();
        if (gpu == null) {
            DynamicClouds.LOGGER.error("[Dynamic Clouds] no GpuDevice yet - cannot start Vulkan compute");
            return null;
        }
        VulkanDevice vk = unwrapVulkan(gpu);
        if (vk == null) {
            DynamicClouds.LOGGER
                    .error("[Dynamic Clouds] GpuDevice is not backed by VulkanDevice - cannot start Vulkan compute");
            return null;
        }
        VulkanComputeMesher m = new VulkanComputeMesher(vk);
        // Throwable is caught so native or linkage errors from shaderc or LWJGL also end in null;
        // close then frees whatever build created before the failure.
        try {
            m.build(computeGlsl);
            return m;
        } catch (Throwable t) {
            DynamicClouds.LOGGER.error("[Dynamic Clouds] Vulkan compute setup failed", t);
            m.close();
            return null;
        }
    }

    /** Field-name-independent reach: scan GpuDevice for the VulkanDevice field. */
    private static VulkanDevice unwrapVulkan(GpuDevice gpu) {
        // Returns the first field whose value is a VulkanDevice. Only fields declared on the
        // runtime class itself are scanned, not inherited ones. A field that refuses access or
        // reading is skipped rather than aborting the search.
        for (Field f : gpu.getClass().getDeclaredFields()) {
            try {
                f.setAccessible(true);
                Object v = f.get(gpu);
                if (v instanceof VulkanDevice vk) {
                    return vk;
                }
            } catch (Throwable ignored) {
                // keep scanning sibling fields
            }
        }
        return null;
    }

    /**
     * Order follows dependencies: the pipeline layout needs the set layout, and the pipeline needs
     * both the layout and the shader module. A single out slot is reused and read right after each
     * call. The SPIR-V copy is freed in finally on success or failure; Vulkan does not keep a
     * pointer to the code after vkCreateShaderModule returns.
     */
    private void build(String computeGlsl) {
        ByteBuffer spirv = compileToSpirv(computeGlsl);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkShaderModuleCreateInfo smci = VkShaderModuleCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_SHADER_MODULE_CREATE_INFO).pCode(spirv);
            LongBuffer out = stack.mallocLong(1);
            check(vkCreateShaderModule(device, smci, null, out), "vkCreateShaderModule");
            shaderModule = out.get(0);

            // Binding numbers come from VkShaderPrep and must match the binding qualifiers in the
            // compiled shader; each slot holds one descriptor visible only to the compute stage.
            VkDescriptorSetLayoutBinding.Buffer binds = VkDescriptorSetLayoutBinding.calloc(5, stack);
            storageBinding(binds.get(0), VkShaderPrep.BINDING_SIDES);
            storageBinding(binds.get(1), VkShaderPrep.BINDING_COUNTER);
            binds.get(2).binding(VkShaderPrep.BINDING_PARAMS).descriptorType(VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
                    .descriptorCount(1).stageFlags(VK_SHADER_STAGE_COMPUTE_BIT);
            binds.get(3).binding(VkShaderPrep.BINDING_TERRAIN).descriptorType(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                    .descriptorCount(1).stageFlags(VK_SHADER_STAGE_COMPUTE_BIT);
            binds.get(4).binding(VkShaderPrep.BINDING_SAT).descriptorType(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                    .descriptorCount(1).stageFlags(VK_SHADER_STAGE_COMPUTE_BIT);
            VkDescriptorSetLayoutCreateInfo dlci = VkDescriptorSetLayoutCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_DESCRIPTOR_SET_LAYOUT_CREATE_INFO).pBindings(binds);
            check(vkCreateDescriptorSetLayout(device, dlci, null, out), "vkCreateDescriptorSetLayout");
            descLayout = out.get(0);

            // One push-constant range of PUSH_BYTES starting at offset 0; any push done against
            // this layout must stay within that size.
            VkPushConstantRange.Buffer push = VkPushConstantRange.calloc(1, stack)
                    .stageFlags(VK_SHADER_STAGE_COMPUTE_BIT).offset(0).size(VkShaderPrep.PUSH_BYTES);
            VkPipelineLayoutCreateInfo plci = VkPipelineLayoutCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_LAYOUT_CREATE_INFO)
                    .pSetLayouts(stack.longs(descLayout))
                    .pPushConstantRanges(push);
            check(vkCreatePipelineLayout(device, plci, null, out), "vkCreatePipelineLayout");
            pipelineLayout = out.get(0);

            // No pipeline cache is used. The entry point "main" must match the name passed to
            // shaderc when compiling.
            VkComputePipelineCreateInfo.Buffer cpci = VkComputePipelineCreateInfo.calloc(1, stack)
                    .sType(VK_STRUCTURE_TYPE_COMPUTE_PIPELINE_CREATE_INFO).layout(pipelineLayout);
            cpci.stage().sType(VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO)
                    .stage(VK_SHADER_STAGE_COMPUTE_BIT).module(shaderModule).pName(stack.UTF8("main"));
            check(vkCreateComputePipelines(device, VK_NULL_HANDLE, cpci, null, out), "vkCreateComputePipelines");
            pipeline = out.get(0);

            // RESET_COMMAND_BUFFER lets each command buffer from this pool be reset and
            // re-recorded on its own instead of resetting the whole pool.
            VkCommandPoolCreateInfo cpi = VkCommandPoolCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO)
                    .flags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT)
                    .queueFamilyIndex(queueFamily);
            check(vkCreateCommandPool(device, cpi, null, out), "vkCreateCommandPool");
            cmdPool = out.get(0);
        } finally {
            MemoryUtil.memFree(spirv);
        }
        DynamicClouds.LOGGER.info("[Dynamic Clouds] Vulkan compute mesher ready (queue family {})", queueFamily);
    }

    private static void storageBinding(VkDescriptorSetLayoutBinding b, int index) {
        b.binding(index).descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_BUFFER)
                .descriptorCount(1).stageFlags(VK_SHADER_STAGE_COMPUTE_BIT);
    }

    /**
     * Targets Vulkan 1.2 with performance optimisation. The returned buffer is a memAlloc copy the
     * caller must memFree, because the shaderc bytes live inside the result, which is released
     * here. Compiler and options are released in finally on every path, including a thrown compile
     * error.
     */
    private static ByteBuffer compileToSpirv(String glsl) {
        long compiler = shaderc_compiler_initialize();
        long options = shaderc_compile_options_initialize();
        try {
            shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan,
                    shaderc_env_version_vulkan_1_2);
            shaderc_compile_options_set_optimization_level(options, shaderc_optimization_level_performance);
            long result = shaderc_compile_into_spv(compiler, glsl, shaderc_glsl_compute_shader,
                    "cloud_compute.comp", "main", options);
            // A zero handle means shaderc produced no result object at all, so there is no status
            // or message to read.
            if (result == 0L) {
                throw new IllegalStateException("shaderc returned no result");
            }
            if (shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
                // The message belongs to the result, so it is read into a Java string before the
                // result is released.
                String msg = shaderc_result_get_error_message(result);
                shaderc_result_release(result);
                throw new IllegalStateException("cloud_compute.comp -> SPIR-V failed:\n" + msg);
            }
            ByteBuffer src = shaderc_result_get_bytes(result);
            ByteBuffer copy = MemoryUtil.memAlloc(src.remaining());
            // flip leaves the copy at position 0 with limit equal to the SPIR-V length, which is
            // what pCode reads.
            copy.put(src).flip();
            shaderc_result_release(result);
            return copy;
        } finally {
            shaderc_compile_options_release(options);
            shaderc_compiler_release(compiler);
        }
    }

    // ---- Buffer objects (VMA) ----

    /** Size in bytes of one face record. */
    public static final int FACE_BYTES = 32;

    /**
     * Both handles are needed to free the buffer through destroy; size records the byte count
     * requested at creation.
     */
    public record VkBuf(long buffer, long allocation, long size) {
    }

    /** A device-local storage buffer. */
    public VkBuf createStorageBuffer(long bytes) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Transfer source and destination bits allow the buffer to be filled by copies and
            // copied out, for example into a buffer from createReadbackBuffer.
            VkBufferCreateInfo bci = VkBufferCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO).size(bytes)
                    .usage(VK_BUFFER_USAGE_STORAGE_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT
                            | VK_BUFFER_USAGE_TRANSFER_SRC_BIT)
                    .sharingMode(VK_SHARING_MODE_EXCLUSIVE);
            // GPU_ONLY asks VMA for device-local memory, so contents reach the host by copying
            // into a readback buffer rather than by mapping this one.
            VmaAllocationCreateInfo aci = VmaAllocationCreateInfo.calloc(stack)
                    .usage(Vma.VMA_MEMORY_USAGE_GPU_ONLY);
            LongBuffer pBuf = stack.mallocLong(1);
            PointerBuffer pAlloc = stack.mallocPointer(1);
            check(vmaCreateBuffer(vma, bci, aci, pBuf, pAlloc, null), "vmaCreateBuffer");
            return new VkBuf(pBuf.get(0), pAlloc.get(0), bytes);
        }
    }

    /** A host-readable storage buffer for reading GPU results back. */
    public VkBuf createReadbackBuffer(long bytes) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkBufferCreateInfo bci = VkBufferCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO).size(bytes)
                    .usage(VK_BUFFER_USAGE_STORAGE_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT
                            | VK_BUFFER_USAGE_TRANSFER_SRC_BIT)
                    .sharingMode(VK_SHARING_MODE_EXCLUSIVE);
            // GPU_TO_CPU picks host-visible memory that may be cached and non-coherent, which is
            // why readInt invalidates before reading.
            VmaAllocationCreateInfo aci = VmaAllocationCreateInfo.calloc(stack)
                    .usage(Vma.VMA_MEMORY_USAGE_GPU_TO_CPU);
            LongBuffer pBuf = stack.mallocLong(1);
            PointerBuffer pAlloc = stack.mallocPointer(1);
            check(vmaCreateBuffer(vma, bci, aci, pBuf, pAlloc, null), "vmaCreateBuffer(readback)");
            return new VkBuf(pBuf.get(0), pAlloc.get(0), bytes);
        }
    }

    /** Reads the first int from a host-mapped buffer. */
    public int readInt(VkBuf buf) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer pp = stack.mallocPointer(1);
            // Maps and unmaps on each call, so it suits small, occasional reads such as a counter.
            // The GPU work that wrote the buffer must already have finished.
            check(vmaMapMemory(vma, buf.allocation(), pp), "vmaMapMemory(read)");
            // On non-coherent memory this makes device writes to the first four bytes visible to
            // the host; on coherent memory VMA treats it as a no-op.
            vmaInvalidateAllocation(vma, buf.allocation(), 0, 4); // coherence
            int v = MemoryUtil.memGetInt(pp.get(0));
            vmaUnmapMemory(vma, buf.allocation());
            return v;
        }
    }

    /** A host-writable uniform buffer. */
    public VkBuf createUniformBuffer(long bytes) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkBufferCreateInfo bci = VkBufferCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO).size(bytes)
                    .usage(VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT)
                    .sharingMode(VK_SHARING_MODE_EXCLUSIVE);
            // CPU_TO_GPU gives host-visible memory, so writeUniform can map it directly without a
            // staging copy.
            VmaAllocationCreateInfo aci = VmaAllocationCreateInfo.calloc(stack)
                    .usage(Vma.VMA_MEMORY_USAGE_CPU_TO_GPU);
            LongBuffer pBuf = stack.mallocLong(1);
            PointerBuffer pAlloc = stack.mallocPointer(1);
            check(vmaCreateBuffer(vma, bci, aci, pBuf, pAlloc, null), "vmaCreateBuffer(uniform)");
            return new VkBuf(pBuf.get(0), pAlloc.get(0), bytes);
        }
    }

    /** Copies {@code data} into the uniform buffer and flushes it. */
    public void writeUniform(VkBuf buf, ByteBuffer data) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer pp = stack.mallocPointer(1);
            check(vmaMapMemory(vma, buf.allocation(), pp), "vmaMapMemory");
            // Copies data.remaining() bytes starting at data's current position, which does not
            // move. The count must not exceed buf.size(); for example, a 64-byte uniform needs
            // data with at most 64 bytes remaining.
            long bytes = data.remaining();
            MemoryUtil.memCopy(MemoryUtil.memAddress(data), pp.get(0), bytes);
            // The flush runs before unmapping so writes reach the device on non-coherent memory;
            // on coherent memory VMA skips it.
            vmaFlushAllocation(vma, buf.allocation(), 0, bytes);
            vmaUnmapMemory(vma, buf.allocation());
        }
    }

    /**
     * Null records and zero buffer handles are ignored. The record itself is not cleared, so the
     * same VkBuf must not be passed twice.
     */
    public void destroy(VkBuf b) {
        if (b != null && b.buffer() != VK_NULL_HANDLE) {
            vmaDestroyBuffer(vma, b.buffer(), b.allocation());
        }
    }

    // ---- Image views and samplers ----

    /** 2D color image view. {@code vkFormat} is a raw VkFormat. */
    public long createImageView2D(long vkImage, int vkFormat) {
        // The view covers only the color aspect of mip level 0 and array layer 0. The image stays
        // owned by whoever made it, and destroying the view leaves it intact.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkImageViewCreateInfo vci = VkImageViewCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_IMAGE_VIEW_CREATE_INFO).image(vkImage)
                    .viewType(VK_IMAGE_VIEW_TYPE_2D).format(vkFormat);
            vci.subresourceRange().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
                    .baseMipLevel(0).levelCount(1).baseArrayLayer(0).layerCount(1);
            LongBuffer out = stack.mallocLong(1);
            check(vkCreateImageView(device, vci, null, out), "vkCreateImageView");
            return out.get(0);
        }
    }

    /** Linear-filtered, clamp-to-edge sampler. */
    public long createLinearClampSampler() {
        // calloc leaves minLod and maxLod at zero, so together with nearest mip mode only the base
        // level is ever sampled.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkSamplerCreateInfo sci = VkSamplerCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_SAMPLER_CREATE_INFO)
                    .magFilter(VK_FILTER_LINEAR).minFilter(VK_FILTER_LINEAR)
                    .addressModeU(VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .addressModeV(VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .addressModeW(VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .mipmapMode(VK_SAMPLER_MIPMAP_MODE_NEAREST);
            LongBuffer out = stack.mallocLong(1);
            check(vkCreateSampler(device, sci, null, out), "vkCreateSampler");
            return out.get(0);
        }
    }

    /**
     * Zero handles are ignored, so a view that was never created can be passed safely.
     */
    public void destroyImageView(long view) {
        if (view != VK_NULL_HANDLE) {
            vkDestroyImageView(device, view, null);
        }
    }

    public void destroySampler(long sampler) {
        if (sampler != VK_NULL_HANDLE) {
            vkDestroySampler(device, sampler, null);
        }
    }

    /**
     * These accessors hand out raw handles for recording and submitting dispatches elsewhere.
     * After close, the pool, layouts and pipeline read as VK_NULL_HANDLE.
     */
    public VkDevice device() {
        return device;
    }

    public VkQueue queue() {
        return queue;
    }

    public long commandPool() {
        return cmdPool;
    }

    public long descriptorLayout() {
        return descLayout;
    }

    public long pipelineLayout() {
        return pipelineLayout;
    }

    public long pipeline() {
        return pipeline;
    }

    public VulkanDevice mcDevice() {
        return mcDevice;
    }

    /**
     * Any result other than VK_SUCCESS throws, including positive non-error codes such as
     * VK_INCOMPLETE.
     */
    static void check(int result, String what) {
        if (result != VK_SUCCESS) {
            throw new IllegalStateException(what + " failed: VkResult " + result);
        }
    }

    /**
     * The pipeline is destroyed before its layout, and the layout before the set layout it refers
     * to. No pending GPU work may still use these objects. Destroying the pool also frees every
     * command buffer allocated from it.
     */
    @Override
    public void close() {
        // Only objects we created. MC's VkDevice/VMA are never destroyed here.
        if (pipeline != VK_NULL_HANDLE) {
            vkDestroyPipeline(device, pipeline, null);
        }
        if (pipelineLayout != VK_NULL_HANDLE) {
            vkDestroyPipelineLayout(device, pipelineLayout, null);
        }
        if (descLayout != VK_NULL_HANDLE) {
            vkDestroyDescriptorSetLayout(device, descLayout, null);
        }
        if (shaderModule != VK_NULL_HANDLE) {
            vkDestroyShaderModule(device, shaderModule, null);
        }
        if (cmdPool != VK_NULL_HANDLE) {
            vkDestroyCommandPool(device, cmdPool, null);
        }
        // Zeroing every handle makes a second close a no-op and lets the accessors show the
        // objects are gone.
        cmdPool = shaderModule = descLayout = pipelineLayout = pipeline = VK_NULL_HANDLE;
    }
}
