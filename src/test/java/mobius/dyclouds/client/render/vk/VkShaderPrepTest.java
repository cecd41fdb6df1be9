/*
 * Checks VkShaderPrep's lowering of GL-style GLSL into Vulkan form. Imports are resolved from an
 * in-memory map and inlined once each, and loose uniforms are packed into a std140 block at one
 * binding while samplers get another. The test also re-lays out the CloudParams block that
 * toVulkanCompute emits through GlslUniformBlock and compares it with the OFF_ and size constants
 * that the renderer writes with.
 */
package mobius.dyclouds.client.render.vk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class VkShaderPrepTest {
    /**
     * a imports b, so a source importing both reaches b twice.
     */
    static final Map<String, String> FILES = Map.of(
            "dynamic-clouds:a", "float fromA;\n#moj_import <dynamic-clouds:b>\n",
            "dynamic-clouds:b", "float fromB;\n");

    static int count(String s, String part) {
        // Pattern.quote makes the part literal, and limit -1 keeps trailing empty strings, so a
        // match at the very end is still counted.
        return s.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void importsAreInlinedOnce() {
        String src = "#version 450\n#moj_import <dynamic-clouds:a>\n#moj_import <dynamic-clouds:b>\nvoid main() {}\n";
        // The last three arguments are the block name, the block binding and the sampler binding,
        // as the next test's "Params", 2, 5 shows in the emitted layouts.
        String out = VkShaderPrep.prepare(src, FILES::get, "U", 0, 1).source();
        assertEquals(1, count(out, "float fromA;"));
        assertEquals(1, count(out, "float fromB;"));
        assertFalse(out.contains("#moj_import"));
        // An import missing from the map fails with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> VkShaderPrep.prepare("#moj_import <dynamic-clouds:x>\n", FILES::get, "U", 0, 1));
    }

    @Test
    void uniformsArePackedWithStd140Offsets() {
        // std140 worked layout: F 0; vec3 aligns to 16; W at 16 + 12 = 28, rounded to 32; the
        // array starts at 40 rounded to 48 with a 16-byte stride, ending at 112; mat4 at 112 takes
        // 64 bytes, giving 176.
        String src = "#version 450\nuniform float F;\nuniform vec3 V;\nuniform vec2 W;\n"
                + "uniform float Arr[4];\nuniform mat4 M;\nuniform sampler2D S;\nvoid main() {}\n";
        VkShaderPrep.Prepared p = VkShaderPrep.prepare(src, FILES::get, "Params", 2, 5);
        GlslUniformBlock b = p.block();
        assertEquals(0, b.offsetOf("F"));
        assertEquals(16, b.offsetOf("V"));
        assertEquals(32, b.offsetOf("W"));
        assertEquals(48, b.offsetOf("Arr"));
        assertEquals(16, b.strideOf("Arr"));
        assertEquals(112, b.offsetOf("M"));
        assertEquals(176, b.sizeBytes());
        // #version must stay the first line of the output.
        assertTrue(p.source().startsWith("#version 450\n"));
        assertTrue(p.source().contains("layout(std140, set = 0, binding = 2) uniform Params {"));
        assertTrue(p.source().contains("layout(set = 0, binding = 5) uniform sampler2D S;"));
        // The loose declaration is removed once it moves into the block.
        assertFalse(p.source().contains("uniform float F;"));
    }

    @Test
    void computeParamsBlockMatchesTheOffsets() {
        String out = VkShaderPrep.toVulkanCompute(
                "#version 450\nuniform int LayerCount;\nuniform float LayerData[66];\nvoid main() {}\n", FILES::get);
        assertFalse(out.contains("uniform int LayerCount;"));
        // The block body runs from the CloudParams header to its closing "};".
        String block = out.substring(out.indexOf("uniform CloudParams {"), out.indexOf("};", out.indexOf("uniform CloudParams {")));
        List<String[]> decls = new ArrayList<>();
        // Captures type, name and an optional array length; a member with no length counts as 1.
        Matcher m = Pattern.compile("(\\w+)\\s+(\\w+)(?:\\[(\\d+)\\])?;").matcher(block);
        while (m.find()) decls.add(new String[]{m.group(1), m.group(2), m.group(3) == null ? "1" : m.group(3)});
        // Recomputing the layout from the emitted text means a change to either the shader or the
        // constants breaks the match.
        GlslUniformBlock b = GlslUniformBlock.layout(decls);
        assertEquals(VkShaderPrep.OFF_TERRAIN0, b.offsetOf("_Terrain0"));
        assertEquals(VkShaderPrep.OFF_TERRAIN1, b.offsetOf("_Terrain1"));
        assertEquals(VkShaderPrep.OFF_COUNTS, b.offsetOf("_Counts"));
        assertEquals(VkShaderPrep.OFF_LAYER_DATA, b.offsetOf("LayerData"));
        assertEquals(VkShaderPrep.LAYER_DATA_COUNT, b.member("LayerData").arrayLen());
        assertEquals(VkShaderPrep.LAYER_DATA_STRIDE, b.strideOf("LayerData"));
        assertEquals(VkShaderPrep.OFF_REGION, b.offsetOf("_Region"));
        assertEquals(VkShaderPrep.OFF_SAT_ORIGIN, b.offsetOf("_SatOrigin"));
        assertEquals(VkShaderPrep.OFF_BAND_LO, b.offsetOf("LayerBandLo"));
        assertEquals(VkShaderPrep.OFF_BAND_HI, b.offsetOf("LayerBandHi"));
        assertEquals(VkShaderPrep.OFF_STUCK, b.offsetOf("StuckData"));
        assertEquals(VkShaderPrep.STUCK_COUNT, b.member("StuckData").arrayLen());
        assertEquals(VkShaderPrep.PARAMS_BYTES, b.sizeBytes());
    }
}
