/*
 * Compiles a GLSL compute shader to SPIR-V at construction and builds a compute pipeline that
 * binds one storage image and one uniform buffer. Each dispatch packs its parameters into the
 * uniform block by member name, runs the shader over a square image, copies the result into a
 * caller-owned image on the graphics queue, and blocks until the GPU finishes. A dispatch reuses
 * the single command buffer and fence created by the constructor, so one dispatch must return
 * before the next begins. The imageInitialized flag carries the storage image's layout state
 * across calls, and close releases every object the constructor created.
 */
package mobius.dyclouds.client.render.vk;

import static mobius.dyclouds.client.render.vk.VulkanComputeMesher.check;
import static org.lwjgl.util.shaderc.Shaderc.*;
import static org.lwjgl.vulkan.VK10.*;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.config.DynamicSkies;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkComputePipelineCreateInfo;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.lwjgl.vulkan.VkImageCopy;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageViewCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

/**
 * Vulkan shadow coverage. Dispatches shadow_coverage.comp which writes the
 * cloud coverage into a storage image, then copies that image into a
 * caller-supplied image on the graphics queue.
 */
public final class VkShadowCoverage implements AutoCloseable {
    /**
     * Supplies the device and graphics queue, and creates, writes and destroys the uniform buffer.
     */
    private final VulkanComputeMesher mesher;
    private final VkDevice device;
    private final GlslUniformBlock block;
    /**
     * Edge length in texels of both the storage image and the copy region; dispatch issues size /
     * 8 workgroups per axis, so 256 gives 32 x 32 groups.
     */
    private final int size;

    /**
     * Handles stay zero until the constructor fills them, and close resets them to VK_NULL_HANDLE.
     */
    private long shaderModule, descLayout, pipelineLayout, pipeline;
    private long cmdPool, fence, descPool, descSet;
    /**
     * The one primary command buffer, re-recorded on every dispatch; its pool has the reset flag,
     * which is what allows vkResetCommandBuffer on it.
     */
    private VkCommandBuffer cmd;
    private long image, imageMemory, imageView;
    private VulkanComputeMesher.VkBuf ubo;
    /**
     * False until the first dispatch records the UNDEFINED to GENERAL transition; no later barrier
     * moves the storage image out of GENERAL, so the transition is recorded once.
     */
    private boolean imageInitialized;

    /**
     * Objects are created in dependency order: the shader module before the pipeline, the set
     * layout before the pipeline layout and the descriptor set, the image before its view, and the
     * view and uniform buffer before the descriptor writes that reference them.
     */
    public VkShadowCoverage(VulkanComputeMesher mesher, String coverageGlsl,
                            GlslUniformBlock uniformBlock, int coverageSize) {
        this.mesher = mesher;
        this.device = mesher.device();
        this.block = uniformBlock;
        this.size = coverageSize;

        // The SPIR-V lives in native memory, and the finally block frees it once the module
        // exists, including when a check throws partway through.
        ByteBuffer spirv = compile(coverageGlsl);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer out = stack.mallocLong(1);
            VkShaderModuleCreateInfo smci = VkShaderModuleCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_SHADER_MODULE_CREATE_INFO).pCode(spirv);
            check(vkCreateShaderModule(device, smci, null, out), "vkCreateShaderModule(shadow)");
            shaderModule = out.get(0);

            // Binding 0 is the storage image and binding 1 the uniform buffer, so the shader
            // source must declare the same binding numbers.
            VkDescriptorSetLayoutBinding.Buffer binds = VkDescriptorSetLayoutBinding.calloc(2, stack);
            binds.get(0).binding(0).descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_IMAGE).descriptorCount(1)
                    .stageFlags(VK_SHADER_STAGE_COMPUTE_BIT);
            binds.get(1).binding(1).descriptorType(VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).descriptorCount(1)
                    .stageFlags(VK_SHADER_STAGE_COMPUTE_BIT);
            VkDescriptorSetLayoutCreateInfo dlci = VkDescriptorSetLayoutCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_DESCRIPTOR_SET_LAYOUT_CREATE_INFO).pBindings(binds);
            check(vkCreateDescriptorSetLayout(device, dlci, null, out), "vkCreateDescriptorSetLayout(shadow)");
            descLayout = out.get(0);

            VkPipelineLayoutCreateInfo plci = VkPipelineLayoutCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_LAYOUT_CREATE_INFO)
                    .pSetLayouts(stack.longs(descLayout));
            check(vkCreatePipelineLayout(device, plci, null, out), "vkCreatePipelineLayout(shadow)");
            pipelineLayout = out.get(0);

            // The entry point name matches the one passed to shaderc in compile.
            VkComputePipelineCreateInfo.Buffer cpci = VkComputePipelineCreateInfo.calloc(1, stack)
                    .sType(VK_STRUCTURE_TYPE_COMPUTE_PIPELINE_CREATE_INFO).layout(pipelineLayout);
            cpci.stage()
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO)
                    .stage(VK_SHADER_STAGE_COMPUTE_BIT)
                    .module(shaderModule)
                    .pName(stack.UTF8("main"));
            check(vkCreateComputePipelines(device, VK_NULL_HANDLE, cpci, null, out), "vkCreateComputePipelines(shadow)");
            pipeline = out.get(0);

            // The pool uses the graphics queue family because dispatch submits to the graphics
            // queue, and the copy into the caller's image happens there too.
            VkCommandPoolCreateInfo cpi = VkCommandPoolCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO)
                    .flags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT)
                    .queueFamilyIndex(mesher.mcDevice().graphicsQueue().queueFamilyIndex());
            check(vkCreateCommandPool(device, cpi, null, out), "vkCreateCommandPool(shadow)");
            cmdPool = out.get(0);

            VkCommandBufferAllocateInfo cbai = VkCommandBufferAllocateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO)
                    .commandPool(cmdPool).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1);
            PointerBuffer pCmd = stack.mallocPointer(1);
            check(vkAllocateCommandBuffers(device, cbai, pCmd), "vkAllocateCommandBuffers(shadow)");
            cmd = new VkCommandBuffer(pCmd.get(0), device);

            // The fence is created unsignaled, and dispatch resets it before each submit.
            VkFenceCreateInfo fci = VkFenceCreateInfo.calloc(stack).sType(VK_STRUCTURE_TYPE_FENCE_CREATE_INFO);
            check(vkCreateFence(device, fci, null, out), "vkCreateFence(shadow)");
            fence = out.get(0);

            // storage image the compute shader writes; also the source of the copy in dispatch
            VkImageCreateInfo ici = VkImageCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO)
                    .imageType(VK_IMAGE_TYPE_2D).format(VK_FORMAT_R8G8B8A8_UNORM).mipLevels(1).arrayLayers(1)
                    .samples(VK_SAMPLE_COUNT_1_BIT).tiling(VK_IMAGE_TILING_OPTIMAL)
                    .usage(VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK_IMAGE_USAGE_STORAGE_BIT)
                    .sharingMode(VK_SHARING_MODE_EXCLUSIVE).initialLayout(VK_IMAGE_LAYOUT_UNDEFINED);
            ici.extent().width(size).height(size).depth(1);
            check(vkCreateImage(device, ici, null, out), "vkCreateImage(coverage)");
            image = out.get(0);
            // Memory is taken from a type allowed by the image's requirement bits that is also
            // device-local, as chosen by memoryType.
            VkMemoryRequirements req = VkMemoryRequirements.calloc(stack);
            vkGetImageMemoryRequirements(device, image, req);
            VkMemoryAllocateInfo mai = VkMemoryAllocateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO)
                    .allocationSize(req.size())
                    .memoryTypeIndex(memoryType(stack, req.memoryTypeBits(), VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT));
            check(vkAllocateMemory(device, mai, null, out), "vkAllocateMemory(coverage)");
            imageMemory = out.get(0);
            check(vkBindImageMemory(device, image, imageMemory, 0), "vkBindImageMemory(coverage)");
            VkImageViewCreateInfo vci = VkImageViewCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_IMAGE_VIEW_CREATE_INFO)
                    .image(image).viewType(VK_IMAGE_VIEW_TYPE_2D).format(VK_FORMAT_R8G8B8A8_UNORM);
            vci.subresourceRange().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
                    .baseMipLevel(0).levelCount(1).baseArrayLayer(0).layerCount(1);
            check(vkCreateImageView(device, vci, null, out), "vkCreateImageView(coverage)");
            imageView = out.get(0);

            // The pool holds exactly one set with one storage image and one uniform buffer
            // descriptor, matching the layout.
            VkDescriptorPoolSize.Buffer sizes = VkDescriptorPoolSize.calloc(2, stack);
            sizes.get(0).type(VK_DESCRIPTOR_TYPE_STORAGE_IMAGE).descriptorCount(1);
            sizes.get(1).type(VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).descriptorCount(1);
            VkDescriptorPoolCreateInfo dpci = VkDescriptorPoolCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_DESCRIPTOR_POOL_CREATE_INFO).maxSets(1).pPoolSizes(sizes);
            check(vkCreateDescriptorPool(device, dpci, null, out), "vkCreateDescriptorPool(shadow)");
            descPool = out.get(0);
            VkDescriptorSetAllocateInfo dsai = VkDescriptorSetAllocateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_DESCRIPTOR_SET_ALLOCATE_INFO)
                    .descriptorPool(descPool).pSetLayouts(stack.longs(descLayout));
            check(vkAllocateDescriptorSets(device, dsai, out), "vkAllocateDescriptorSets(shadow)");
            descSet = out.get(0);

            // The buffer is sized from the uniform block layout, and the descriptor range covers
            // the whole buffer.
            ubo = mesher.createUniformBuffer(block.sizeBytes());
            VkDescriptorImageInfo.Buffer img = VkDescriptorImageInfo.calloc(1, stack)
                    .imageView(imageView).imageLayout(VK_IMAGE_LAYOUT_GENERAL);
            VkDescriptorBufferInfo.Buffer buf = VkDescriptorBufferInfo.calloc(1, stack)
                    .buffer(ubo.buffer()).offset(0).range(ubo.size());
            VkWriteDescriptorSet.Buffer w = VkWriteDescriptorSet.calloc(2, stack);
            w.get(0).sType(VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET).dstSet(descSet).dstBinding(0)
                    .descriptorType(VK_DESCRIPTOR_TYPE_STORAGE_IMAGE).descriptorCount(1).pImageInfo(img);
            w.get(1).sType(VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET).dstSet(descSet).dstBinding(1)
                    .descriptorType(VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).descriptorCount(1).pBufferInfo(buf);
            vkUpdateDescriptorSets(device, w, null);
        } finally {
            MemoryUtil.memFree(spirv);
        }

        DynamicClouds.LOGGER.info("[Dynamic Clouds] Vulkan shadow coverage ready ({}x{})", size, size);
    }

    /**
     * Configures shaderc for Vulkan 1.2 with performance optimization and compiles the source as a
     * compute shader. On success it returns a memAlloc'd copy of the SPIR-V that the caller must
     * free with memFree. On failure it throws IllegalStateException carrying shaderc's error text.
     * The finally block releases the options and compiler on both paths.
     */
    private static ByteBuffer compile(String glsl) {
        long compiler = shaderc_compiler_initialize();
        long options = shaderc_compile_options_initialize();
        try {
            shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_2);
            shaderc_compile_options_set_optimization_level(options, shaderc_optimization_level_performance);
            long res = shaderc_compile_into_spv(compiler, glsl, shaderc_compute_shader,
                    "shadow_coverage.comp", "main", options);
            // A zero result means shaderc produced no result object. The error message is read
            // before the release because releasing frees the result.
            if (res == 0 || shaderc_result_get_compilation_status(res) != shaderc_compilation_status_success) {
                String msg = res == 0 ? "no result" : shaderc_result_get_error_message(res);
                if (res != 0) shaderc_result_release(res);
                throw new IllegalStateException("shadow_coverage.comp -> SPIR-V failed:\n" + msg);
            }
            ByteBuffer src = shaderc_result_get_bytes(res);
            // The result's bytes belong to the result and are released two lines down, so they are
            // copied out first; flip leaves position 0 and limit equal to the byte count.
            ByteBuffer copy = MemoryUtil.memAlloc(src.remaining());
            copy.put(src).flip();
            shaderc_result_release(res);
            return copy;
        } finally {
            shaderc_compile_options_release(options);
            shaderc_compiler_release(compiler);
        }
    }

    /**
     * Blocks for up to 5 seconds until the GPU signals the fence. mcImage must accept a size x
     * size copy at offset 0. mcInitialized says whether that image is currently in
     * SHADER_READ_ONLY_OPTIMAL layout; when false it is transitioned from UNDEFINED, which
     * discards its contents.
     */
    public void dispatch(float originX, float originZ, float texel,
                         float[] layerData, int layerCount, float regionScale,
                         float[] bandLo, float[] bandHi, float windX, float windZ,
                         float[] stuckData, int stuckCount, long mcImage, boolean mcInitialized) {
        // Zero-filling leaves every member that isn't written below, and all padding, at zero.
        ByteBuffer bb = MemoryUtil.memAlloc(block.sizeBytes());
        MemoryUtil.memSet(MemoryUtil.memAddress(bb), 0, block.sizeBytes());
        // Origin takes two floats at consecutive 4-byte offsets.
        int o = block.offsetOf("Origin");  bb.putFloat(o, originX); bb.putFloat(o + 4, originZ);
        bb.putFloat(block.offsetOf("TexelSize"), texel);
        int ld = block.offsetOf("LayerData");
        // Elements are placed at the block's array stride rather than packed; with a stride of 16,
        // element 3 lands at ld + 48. At most min(layerData.length, LAYER_DATA_COUNT) entries are
        // written.
        int stride = block.strideOf("LayerData");
        for (int i = 0; i < Math.min(layerData.length, VkShaderPrep.LAYER_DATA_COUNT); i++)
            bb.putFloat(ld + i * stride, layerData[i]);
        // Origin, TexelSize, LayerData and LayerCount are looked up directly by offset, while the
        // members below are written only if the block declares them.
        bb.putInt(block.offsetOf("LayerCount"), layerCount);
        putIf(bb, "RegionScale", regionScale);
        // Band entries that are missing get -UNGATED for the low bound and UNGATED for the high
        // bound; a two-entry bandLo in a four-element array leaves elements 2 and 3 at -UNGATED.
        putArrIf(bb, "LayerBandLo", bandLo, -DynamicSkies.UNGATED);
        putArrIf(bb, "LayerBandHi", bandHi, DynamicSkies.UNGATED);
        GlslUniformBlock.Member wo = block.member("WindOffset");
        if (wo != null) bb.putFloat(wo.offset(), windX).putFloat(wo.offset() + 4, windZ);
        // StuckCount is written only when the block declares it, like the other optional members.
        GlslUniformBlock.Member sc = block.member("StuckCount");
        if (sc != null) bb.putInt(sc.offset(), stuckCount);
        // StuckData entries beyond the supplied array, or all of them when it is null, are zero.
        putArrIf(bb, "StuckData", stuckData, 0f);
        // The absolute puts never moved the position; this resets position and limit so the whole
        // block, including zeroed gaps, is handed to writeUniform.
        bb.position(0).limit(block.sizeBytes());
        mesher.writeUniform(ubo, bb);
        MemoryUtil.memFree(bb);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The previous submission has finished because the last dispatch waited on the fence,
            // so resetting and re-recording is allowed here.
            vkResetCommandBuffer(cmd, 0);
            VkCommandBufferBeginInfo bi = VkCommandBufferBeginInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO)
                    .flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
            check(vkBeginCommandBuffer(cmd, bi), "vkBeginCommandBuffer(shadow)");

            // On first use only, the UNDEFINED source layout discards the contents, which the
            // shader then overwrites in full.
            if (!imageInitialized) {
                imageBarrier(stack, image, VK_IMAGE_LAYOUT_UNDEFINED, VK_IMAGE_LAYOUT_GENERAL,
                        0, VK_ACCESS_SHADER_WRITE_BIT, VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                        VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT);
                imageInitialized = true;
            }
            vkCmdBindPipeline(cmd, VK_PIPELINE_BIND_POINT_COMPUTE, pipeline);
            vkCmdBindDescriptorSets(cmd, VK_PIPELINE_BIND_POINT_COMPUTE, pipelineLayout, 0,
                    stack.longs(descSet), null);
            // One workgroup per 8 texels on each axis, matching the dispatch count described on
            // the size field.
            vkCmdDispatch(cmd, size / 8, size / 8, 1);

            // make the shader writes visible to the transfer read of the copy below
            imageBarrier(stack, image, VK_IMAGE_LAYOUT_GENERAL, VK_IMAGE_LAYOUT_GENERAL,
                    VK_ACCESS_SHADER_WRITE_BIT, VK_ACCESS_TRANSFER_READ_BIT,
                    VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT);

            // copy the computed coverage into the caller's image on the same queue
            int mcOld = mcInitialized ? VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL : VK_IMAGE_LAYOUT_UNDEFINED;
            imageBarrier(stack, mcImage, mcOld, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                    mcInitialized ? VK_ACCESS_SHADER_READ_BIT : 0, VK_ACCESS_TRANSFER_WRITE_BIT,
                    VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT | VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
                    VK_PIPELINE_STAGE_TRANSFER_BIT);
            // The zero-filled struct leaves both offsets at 0, so the copy covers size x size from
            // the corner of each image.
            VkImageCopy.Buffer region = VkImageCopy.calloc(1, stack);
            region.srcSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).mipLevel(0).baseArrayLayer(0).layerCount(1);
            region.dstSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).mipLevel(0).baseArrayLayer(0).layerCount(1);
            region.extent().width(size).height(size).depth(1);
            vkCmdCopyImage(cmd, image, VK_IMAGE_LAYOUT_GENERAL, mcImage,
                    VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, region);
            // transfer-write -> fragment-shader read
            imageBarrier(stack, mcImage, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL,
                    VK_ACCESS_TRANSFER_WRITE_BIT, VK_ACCESS_SHADER_READ_BIT,
                    VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT);

            check(vkEndCommandBuffer(cmd), "vkEndCommandBuffer(shadow)");
            // The fence is still signaled from the previous wait and must be unsignaled again
            // before it is reused in a submit.
            vkResetFences(device, fence);
            VkSubmitInfo si = VkSubmitInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_SUBMIT_INFO).pCommandBuffers(stack.pointers(cmd));
            check(vkQueueSubmit(mesher.mcDevice().graphicsQueue().vkQueue(), si, fence), "vkQueueSubmit(shadow)");
            // The timeout is in nanoseconds, so 5_000_000_000 is 5 seconds.
            check(vkWaitForFences(device, fence, true, 5_000_000_000L), "vkWaitForFences(shadow)");
        }
    }

    /**
     * Writes the float only when the block declares the member, so shaders that omit it still
     * receive a valid block.
     */
    private void putIf(ByteBuffer bb, String name, float v) {
        GlslUniformBlock.Member m = block.member(name);
        if (m != null) bb.putFloat(m.offset(), v);
    }

    /**
     * Fills every element up to the declared array length at the member's stride. Entries that are
     * missing from v, or all entries when v is null, get the fallback, and any values beyond the
     * array length are ignored.
     */
    private void putArrIf(ByteBuffer bb, String name, float[] v, float fallback) {
        GlslUniformBlock.Member m = block.member(name);
        if (m == null) return;
        for (int i = 0; i < m.arrayLen(); i++)
            bb.putFloat(m.offset() + i * m.stride(), (v != null && i < v.length) ? v[i] : fallback);
    }

    /**
     * Records one pipeline barrier into cmd covering mip 0 and layer 0 of the color aspect, so cmd
     * must be recording when this is called. Because both queue family indices are ignored, no
     * ownership transfer takes place.
     */
    private void imageBarrier(MemoryStack stack, long img, int oldLayout, int newLayout,
                              int srcAccess, int dstAccess, int srcStage, int dstStage) {
        VkImageMemoryBarrier.Buffer b = VkImageMemoryBarrier.calloc(1, stack)
                .sType(VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER)
                .oldLayout(oldLayout).newLayout(newLayout).srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED).image(img)
                .srcAccessMask(srcAccess).dstAccessMask(dstAccess);
        b.subresourceRange().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).baseMipLevel(0).levelCount(1)
                .baseArrayLayer(0).layerCount(1);
        vkCmdPipelineBarrier(cmd, srcStage, dstStage, 0, null, null, b);
    }

    /**
     * Returns the first index whose bit is set in typeBits and whose flags contain every bit of
     * props; with typeBits 0b0110 and type 1 device-local, the result is 1. Throws when no type
     * matches.
     */
    private int memoryType(MemoryStack stack, int typeBits, int props) {
        VkPhysicalDeviceMemoryProperties mp = VkPhysicalDeviceMemoryProperties.calloc(stack);
        vkGetPhysicalDeviceMemoryProperties(device.getPhysicalDevice(), mp);
        for (int i = 0; i < mp.memoryTypeCount(); i++)
            if ((typeBits & (1 << i)) != 0 && (mp.memoryTypes(i).propertyFlags() & props) == props) return i;
        throw new IllegalStateException("No suitable Vulkan memory type");
    }

    /**
     * Views are destroyed before their image and the image before its memory is freed. The
     * descriptor pool, which frees the set, goes before the set layout, and the pipeline before
     * its layout and shader module. Destroying the command pool frees cmd.
     */
    @Override public void close() {
        if (ubo != null) mesher.destroy(ubo);
        if (imageView != VK_NULL_HANDLE) vkDestroyImageView(device, imageView, null);
        if (image != VK_NULL_HANDLE) vkDestroyImage(device, image, null);
        if (imageMemory != VK_NULL_HANDLE) vkFreeMemory(device, imageMemory, null);
        if (descPool != VK_NULL_HANDLE) vkDestroyDescriptorPool(device, descPool, null);
        if (fence != VK_NULL_HANDLE) vkDestroyFence(device, fence, null);
        if (cmdPool != VK_NULL_HANDLE) vkDestroyCommandPool(device, cmdPool, null);
        if (pipeline != VK_NULL_HANDLE) vkDestroyPipeline(device, pipeline, null);
        if (pipelineLayout != VK_NULL_HANDLE) vkDestroyPipelineLayout(device, pipelineLayout, null);
        if (descLayout != VK_NULL_HANDLE) vkDestroyDescriptorSetLayout(device, descLayout, null);
        if (shaderModule != VK_NULL_HANDLE) vkDestroyShaderModule(device, shaderModule, null);
        // All handle fields are reset to VK_NULL_HANDLE, so the checks above skip them on a later
        // call.
        cmdPool = fence = descPool = imageMemory = image = imageView = shaderModule = descLayout = pipelineLayout = pipeline = VK_NULL_HANDLE;
    }
}
