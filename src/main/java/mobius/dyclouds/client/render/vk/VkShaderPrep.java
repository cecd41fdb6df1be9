package mobius.dyclouds.client.render.vk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CPU-side shader source preparation: turns shader source into final GLSL
 * with explicit {@code set/binding} layouts, plus the uniform-block layout
 * the render thread needs to fill the UBO.
 *
 * <p>{@code #moj_import} directives are inlined through the caller's
 * resolver, explicit {@code layout(..., binding=N)} qualifiers are scoped to
 * set 0, and loose {@code uniform} declarations are packed by
 * {@link GlslUniformBlock}.
 */
public final class VkShaderPrep {

    /** Descriptor bindings used by the cloud compute pass. */
    public static final int BINDING_SIDES    = 0;
    public static final int BINDING_COUNTER  = 1;
    public static final int BINDING_PARAMS   = 2;
    /** Byte offsets of the compute dispatch geometry in the push constants
     * ({@code _GridSize.xyz} and {@code _GridOrigin.xyz/.w=scale}). */
    public static final int PUSH_GRID_SIZE   = 0;
    /**
     * _GridSize is an ivec4, so _GridOrigin starts 16 bytes in, and the two 16-byte members give
     * PUSH_BYTES = 32.
     */
    public static final int PUSH_GRID_ORIGIN = 16;
    /** Bytes the compute pass uploads as push constants. */
    public static final int PUSH_BYTES       = 32;

    public static final int BINDING_TERRAIN  = 3;
    public static final int BINDING_SAT      = 4;

    // std140 byte offsets of the CloudParams block members (see PARAM_BLOCK).
    public static final int OFF_TERRAIN0   = 0;
    public static final int OFF_TERRAIN1   = 16;
    public static final int OFF_COUNTS     = 32;
    public static final int OFF_LAYER_DATA = 48;
    /**
     * std140 pads each element of a float array to 16 bytes, so LayerData[66] spans 66 × 16 = 1056
     * bytes, and 48 + 1056 = 1104, where _Region starts. This count and stride must match the GLSL
     * in PARAM_BLOCK.
     */
    public static final int LAYER_DATA_COUNT  = 66;
    public static final int LAYER_DATA_STRIDE = 16;
    public static final int OFF_REGION     = 1104;
    public static final int OFF_SAT_ORIGIN = 1120;
    /**
     * LayerBandLo[6] and LayerBandHi[6] take 6 × 16 = 96 bytes each: 1136 + 96 = 1232 and 1232 +
     * 96 = 1328.
     */
    public static final int OFF_BAND_LO    = 1136;
    public static final int OFF_BAND_HI    = 1232;
    public static final int OFF_STUCK      = 1328;
    public static final int STUCK_COUNT    = 64;
    /**
     * 1328 + 64 × 16 = 2352, the end of StuckData and the size the params buffer must hold.
     */
    public static final int PARAMS_BYTES   = 2352;

    /** Result of {@link #prepare}. */
    public record Prepared(String source, GlslUniformBlock block) {}

    private VkShaderPrep() {}

    /**
     * GLSL prep (no GPU objects): imports inlined, bindings rewritten,
     * {@code uniform} declarations parsed: plain uniforms are packed into a
     * single std140 block; opaque declarations (samplers, images) get
     * explicit bindings. Returns the prepared source and the computed block
     * layout.
     *
     * @param source the shader text (imports still unresolved)
     * @param resolver resolves a {@code #moj_import <id>} to its source, or
     *                 {@code null} if unknown (an {@link IllegalStateException}
     *                 is thrown in that case)
     * @param blockName name the injected uniform block is declared under
     * @param uboBinding binding of the block
     * @param firstSampler binding to start assigning opaque decls at
     */
    public static Prepared prepare(String source, Function<String, String> resolver,
                                   String blockName, int uboBinding, int firstSampler) {
        // 1) inline #moj_import<...>.
        String s = resolveImports(source, resolver, new ArrayList<>());

        // 2) rewrite any explicit `layout(<qualifier>, binding=N)` to set 0.
        s = s.replaceAll("layout\\s*\\(\\s*([A-Za-z0-9_]+)\\s*,\\s*binding\\s*=\\s*(\\d+)\\s*\\)",
                "layout($1, set = 0, binding = $2)");

        // 3) parse and strip `uniform <type> <name>[N];` declarations: plain uniforms
        //    are collected into a std140 uniform block; opaque decls (samplers, images)
        //    get explicit bindings starting at firstSampler.
        List<String[]> blockDecls = new ArrayList<>();
        StringBuilder opaque = new StringBuilder();
        // Opaque declarations get consecutive bindings from firstSampler in source order, and
        // nothing here checks them against uboBinding.
        int samplerBinding = firstSampler;
        Matcher m = UNIFORM_DECL.matcher(s);
        StringBuilder stripped = new StringBuilder();
        while (m.find()) {
            String type = m.group(1), name = m.group(2);
            String len = m.group(3) == null ? "1" : m.group(3);
            // Only type names beginning with "sampler" or "image" count as opaque; every other
            // type goes into the block.
            if (type.startsWith("sampler") || type.startsWith("image")) {
                opaque.append("layout(set = 0, binding = ").append(samplerBinding++)
                        .append(") uniform ").append(type).append(' ').append(name)
                        .append(m.group(3) == null ? "" : "[" + len + "]").append(";\n");
            } else {
                blockDecls.add(new String[]{type, name, len});
            }
            // The empty replacement deletes the declaration; it holds no $ or \, so it needs no
            // quoting.
            m.appendReplacement(stripped, "");
        }
        m.appendTail(stripped);
        s = stripped.toString();

        // The block is only emitted when there are plain uniforms to hold.
        GlslUniformBlock block = GlslUniformBlock.layout(blockDecls);
        // layout runs even with no plain uniforms, so Prepared always carries a block, but its
        // GLSL is emitted only when non-empty.
        String injected = blockDecls.isEmpty() ? ""
                : block.toGlsl(blockName, 0, uboBinding);
        injected += opaque;

        // 4) insert the injected declarations after the #version line.
        int insertAt = endOfVersionLine(s);
        return new Prepared(
                s.substring(0, insertAt) + "\n" + injected + s.substring(insertAt),
                block);
    }

    private static final Pattern IMPORT =
            Pattern.compile("#moj_import\\s*<([^>]+)>");

    // Free `uniform <type> name[...];` declarations, stripped from compute shaders.
    private static final Pattern FREE_UNIFORM = Pattern.compile(
            "(?m)^\\s*uniform\\s+[A-Za-z_][A-Za-z0-9_]*\\s+[A-Za-z_][A-Za-z0-9_]*\\s*(\\[[^\\]]*\\])?\\s*;.*$");

    /**
     * Matches only a bare `uniform` at line start with one name and an optional decimal array
     * size, all on one line. Layout-qualified or multi-name declarations stay in the source. A
     * match also takes the rest of its line, including any trailing comment.
     */
    private static final Pattern UNIFORM_DECL = Pattern.compile(
            "(?m)^[ \\t]*uniform[ \\t]+([A-Za-z_][A-Za-z0-9_]*)[ \\t]+([A-Za-z_][A-Za-z0-9_]*)"
                    + "[ \\t]*(?:\\[[ \\t]*(\\d+)[ \\t]*\\])?[ \\t]*;[^\\n]*$");

    /**
     * GLSL-to-GLSL lowering for the cloud compute shader. Inlines imports,
     * scopes {@code layout(std430, binding=N)} buffers to set 0, and drops
     * the free uniform declarations ({@link #FREE_UNIFORM}-matched) in favour
     * of the push-constant and params blocks injected after {@code #version}.
     */
    public static String toVulkanCompute(String source, Function<String, String> resolver) {
        // Imports are inlined first so the binding rewrite and uniform stripping also reach
        // imported code.
        String s = resolveImports(source, resolver, new ArrayList<>());
        // Only the exact two-argument form `layout(std430, binding = N)` is rewritten; any other
        // layout keeps whatever set it had.
        s = s.replaceAll("layout\\s*\\(\\s*std430\\s*,\\s*binding\\s*=\\s*(\\d+)\\s*\\)",
                "layout(std430, set = 0, binding = $1)");
        // Unlike UNIFORM_DECL, any bracket content is accepted here, and the matched declarations
        // are dropped outright since PARAM_BLOCK redefines their names.
        s = FREE_UNIFORM.matcher(s).replaceAll("");
        int insertAt = endOfVersionLine(s);
        return s.substring(0, insertAt) + "\n" + PARAM_BLOCK + s.substring(insertAt);
    }

    private static int endOfVersionLine(String s) {
        // Without a #version line the insertion point is 0, so the injected declarations open the
        // source.
        Matcher m = Pattern.compile("(?m)^\\s*#version[^\\n]*\\n").matcher(s);
        return m.find() ? m.end() : 0;
    }

    /**
     * Replaces {@code #moj_import <id>} with the resolver's source,
     * recursively. An id that has already been inlined is replaced by a
     * comment instead of being inlined again, which also keeps a cyclic
     * import graph from recursing forever.
     */
    private static String resolveImports(String source, Function<String, String> resolver,
                                         List<String> seen) {
        Matcher m = IMPORT.matcher(source);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String id = m.group(1).trim();
            String replacement;
            // `seen` is shared across the whole recursion, so an id imported by two files is
            // inlined only at its first occurrence. Ids are added before recursing, so a cycle
            // ends at this comment.
            if (seen.contains(id)) {
                // Already inlined: mark it as previously included instead of
                // treating it as an error.
                replacement = "// (already included: " + id + ")";
            } else {
                String text = resolver.apply(id);
                if (text == null)
                    throw new IllegalStateException("Cannot resolve shader import: " + id);
                seen.add(id);
                replacement = resolveImports(text, resolver, seen);
            }
            // Imported text may contain $ or \, which appendReplacement would otherwise read as
            // group references or escapes.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    // ------------------------------------------------------------------
    // Compute-shader prefix inserted after the shader's #version line: the
    // grid geometry as push constants, the binding-2 params block, the
    // terrain and satellite samplers, and #defines mapping the former free
    // uniform names onto the block members.
    // ------------------------------------------------------------------
    private static final String PARAM_BLOCK =
            "layout(push_constant) uniform CloudPush {\n"
            + "    ivec4 _GridSize;     // xyz = grid size\n"
            + "    vec4  _GridOrigin;   // xyz = origin, w = scale\n"
            + "} _push;\n"
            + "\n"
            + "layout(std140, set = 0, binding = " + BINDING_PARAMS + ") uniform CloudParams {\n"
            + "    vec4  _Terrain0;     // xy = origin, z = cell, w = res\n"
            + "    vec4  _Terrain1;     // x = margin, y = strength, zw = wind\n"
            + "    ivec4 _Counts;       // x = maxFaces, y = layerCount, z = stuckCount\n"
            + "    float LayerData[66];\n"
            + "    vec4  _Region;       // x = regionScale, y = satMode, z = regionHalfBlocks\n"
            + "    vec4  _SatOrigin;    // xy = satellite window centre (world XZ)\n"
            + "    float LayerBandLo[6];\n"
            + "    float LayerBandHi[6];\n"
            + "    float StuckData[64];\n"
            + "};\n"
            + "layout(set = 0, binding = " + BINDING_TERRAIN + ") uniform sampler2D TerrainTex;\n"
            + "layout(set = 0, binding = " + BINDING_SAT + ") uniform sampler2D SatCoverageTex;\n"
            + "\n"
            + "#define GridSize        (_push._GridSize.xyz)\n"
            + "#define GridOrigin      (_push._GridOrigin.xyz)\n"
            + "#define Scale           (_push._GridOrigin.w)\n"
            + "#define TerrainOrigin   (_Terrain0.xy)\n"
            + "#define TerrainCell     (_Terrain0.z)\n"
            + "#define TerrainRes      (_Terrain0.w)\n"
            + "#define TerrainMargin   (_Terrain1.x)\n"
            + "#define TerrainStrength (_Terrain1.y)\n"
            + "#define TerrainWind     (_Terrain1.zw)\n"
            + "#define MaxFaces        (_Counts.x)\n"
            + "#define LayerCount      (_Counts.y)\n"
            + "#define StuckCount      (_Counts.z)\n"
            + "#define RegionScale     (_Region.x)\n"
            + "#define SatMode         (_Region.y)\n"
            + "#define RegionHalfBlocks (_Region.z)\n"
            + "#define SatOrigin       (_SatOrigin.xy)\n";

}
