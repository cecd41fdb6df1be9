/*
 * Compiles the Vulkan pipeline shaders and the lowered compute shaders with shaderc for Vulkan
 * 1.2. For every uniform block in the pipeline shaders it computes a std140 size with
 * GlslUniformBlock and compares it with fixed byte counts. read loads a shader source from the
 * classpath under ROOT, resolve serves imports and looks in include/ first, and compile fails the
 * test with shaderc's own error text.
 */
package mobius.dyclouds.client.render.vk;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.util.shaderc.Shaderc.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The Vulkan shaders compile with shaderc (Vulkan 1.2) and their blocks hold the bytes VulkanCloudRenderer writes. */
class VulkanShadersTest {
    static final String ROOT = "assets/dynamic-clouds/shaders/";
    /**
     * Captures a block's name and its body up to the first closing brace, so a nested brace inside
     * a block would cut it short.
     */
    static final Pattern BLOCK = Pattern.compile("uniform\\s+(\\w+)\\s*\\{([^}]*)}");
    /**
     * Type, name and optional array length of one member, the same shape VkShaderPrepTest parses.
     */
    static final Pattern MEMBER = Pattern.compile("(\\w+)\\s+(\\w+)\\s*(?:\\[(\\d+)])?\\s*;");

    static String read(String path) {
        try (InputStream in = VulkanShadersTest.class.getClassLoader().getResourceAsStream(ROOT + path)) {
            assertNotNull(in, path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String resolve(String id) {
        // Drops the namespace, so "ns:file.glsl" becomes "file.glsl".
        String file = id.substring(id.indexOf(':') + 1);
        // A file under include/ takes precedence over one of the same name in the shader root.
        return VulkanShadersTest.class.getClassLoader().getResource(ROOT + "include/" + file) != null
                ? read("include/" + file) : read(file);
    }

    static void compile(String name, String src, int kind) {
        // Every native handle created here is released in the finally block, even when the status
        // assertion fails.
        long compiler = shaderc_compiler_initialize(), options = shaderc_compile_options_initialize();
        shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_2);
        long res = shaderc_compile_into_spv(compiler, src, kind, name, "main", options);
        try {
            // The message supplier reads the error text only when the assertion fails.
            assertEquals(shaderc_compilation_status_success, shaderc_result_get_compilation_status(res),
                    () -> name + ": " + shaderc_result_get_error_message(res));
        } finally {
            shaderc_result_release(res);
            shaderc_compile_options_release(options);
            shaderc_compiler_release(compiler);
        }
    }

    @Test
    void pipelineShadersCompileWithTheUploadedBlockSizes() {
        Map<String, Integer> sizes = new HashMap<>();
        // Four vertex/fragment pairs, eight compiles in all.
        for (String s : new String[] {"cloud_vk", "cirrus_vk", "fog_vk", "shadow_vk"}) {
            for (String ext : new String[] {".vsh", ".fsh"}) {
                String src = read("core/" + s + ext);
                compile(s + ext, src, ext.equals(".vsh") ? shaderc_vertex_shader : shaderc_fragment_shader);
                // Line comments are stripped first so that braces or declarations inside them do
                // not match.
                Matcher b = BLOCK.matcher(src.replaceAll("//[^\\n]*", ""));
                while (b.find()) {
                    List<String[]> decls = new ArrayList<>();
                    Matcher m = MEMBER.matcher(b.group(2));
                    while (m.find()) decls.add(new String[] {m.group(1), m.group(2), m.group(3) == null ? "1" : m.group(3)});
                    // A block declared in both stages is stored under one key, and the fragment
                    // stage's size replaces the vertex one.
                    sizes.put(b.group(1), GlslUniformBlock.layout(decls).sizeBytes());
                }
            }
        }
        // The map must match exactly, so an extra or missing block also fails the test.
        assertEquals(Map.of("CloudUniforms", 1584, "StrengthUniforms", 16, "CirrusUniforms", 208,
                "FogUniforms", 16, "ShadowUniforms", 176), sizes);
    }

    @Test
    void computeShadersCompileAfterTheVulkanLowering() {
        // The compute shader only has to compile after toVulkanCompute lowers it.
        compile("cloud_compute.comp", VkShaderPrep.toVulkanCompute(read("cloud_compute.comp"), VulkanShadersTest::resolve),
                shaderc_compute_shader);
        // ShadowParams goes at binding 1 and samplers at binding 2.
        VkShaderPrep.Prepared p = VkShaderPrep.prepare(read("shadow_coverage.comp"), VulkanShadersTest::resolve, "ShadowParams", 1, 2);
        compile("shadow_coverage.comp", p.source(), shaderc_compute_shader);
        // Each uniform the shadow compute shader needs must have landed in the packed block.
        for (String n : new String[] {"Origin", "TexelSize", "LayerData", "LayerCount", "RegionScale", "LayerBandLo",
                "LayerBandHi", "WindOffset", "StuckCount", "StuckData"}) assertNotNull(p.block().member(n), n);
    }
}
