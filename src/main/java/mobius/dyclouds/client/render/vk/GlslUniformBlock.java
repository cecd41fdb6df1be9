package mobius.dyclouds.client.render.vk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// std140 layout for a uniform block built from string type declarations.
//
// std140 rules applied here:
// 1. align of scalar = 4. align of vec2 = 8. align of vec3 = align of vec4 = align of mat4 = 16.
// 2. Array elements = stride of base type, padded up to vec4 alignment (16 bytes).
//    (`float[N]` stride=16, `vec2[N]` stride=16, `vec3[N]` stride=16, `vec4[N]` stride=16.)
// 3. Total size rounded up to 16 (block alignment).
//
// Pure logic without Vulkan knowledge.
public final class GlslUniformBlock {

    /**
     * offset and stride are in bytes. For arrayLen <= 1 the stride is the plain type size; arrays
     * use max(size, 16).
     */
    public record Member(String type, String name, int arrayLen, int offset, int stride) {}

    /**
     * LinkedHashMap keeps declaration order, so toGlsl and names() list members in ascending
     * offset order.
     */
    private final Map<String, Member> members = new LinkedHashMap<>();
    private int size;

    public Member member(String name) { return members.get(name); }
    public Iterable<Member> members() { return members.values(); }
    public int sizeBytes() { return size; }

    // Byte offset of a member within the block.
    public int offsetOf(String name) {
        Member m = members.get(name);
        if (m == null) throw new IllegalArgumentException("No such uniform in block: " + name);
        return m.offset();
    }

    // Stride in bytes of one array element (vec3 arr[i] = stride 16).
    public int strideOf(String name) {
        Member m = members.get(name);
        if (m == null) throw new IllegalArgumentException("No such uniform in block: " + name);
        return m.stride();
    }

    // std140 alignment and size, looked up per type.
    private static int alignOf(String type) {
        return switch (type) {
            case "int", "uint", "float", "bool" -> 4;
            case "vec2", "ivec2", "uvec2"       -> 8;
            case "vec3", "ivec3", "uvec3"       -> 16;
            case "vec4", "ivec4", "uvec4"       -> 16;
            case "mat4"                         -> 16;
            case "mat3"                         -> 16;  // mat3 → 3 stride-16 vec3 columns
            default -> throw new IllegalArgumentException("Unsupported uniform type: " + type);
        };
    }

    private static int sizeOf(String type) {
        return switch (type) {
            case "int", "uint", "float", "bool" -> 4;
            case "vec2", "ivec2", "uvec2"       -> 8;
            case "vec3", "ivec3", "uvec3"       -> 12;
            case "vec4", "ivec4", "uvec4"       -> 16;
            case "mat4"                         -> 64;
            case "mat3"                         -> 48;  // 3 vec3 stride-16
            default -> throw new IllegalArgumentException("Unsupported uniform type: " + type);
        };
    }

    private static int align(int offset, int alignment) {
        // alignment is always 4, 8 or 16 here. Examples: align(12, 16) = 16 and align(20, 8) = 24.
        int rem = offset % alignment;
        return rem == 0 ? offset : offset + (alignment - rem);
    }

    // Layout description: each member — {type, name, arrayLen}.
    public static GlslUniformBlock layout(List<String[]> decls) {
        GlslUniformBlock b = new GlslUniformBlock();
        int off = 0;
        for (String[] d : decls) {
            String type = d[0];
            String name = d[1];
            // A non-numeric length throws NumberFormatException. A length of 0 or 1 is laid out as
            // one non-array member, matching toGlsl, which omits the brackets.
            int len = Integer.parseInt(d[2]);
            int baseAlign = alignOf(type);
            // array stride = max(sizeof(type), 16) — std140 rule.
            int alignment = len > 1 ? Math.max(baseAlign, 16) : baseAlign;
            int stride = len > 1 ? Math.max(sizeOf(type), 16) : sizeOf(type);
            // mat4: 4 vec4 columns of stride 16, total 64.
            if ("mat4".equals(type)) stride = 64;
            // Example: vec3 a; float b; vec2 c; float d[2] gives offsets 0, 12, 16 and 32 (24 is
            // aligned up to 32), end 64, size 64.
            off = align(off, alignment);
            // A repeated name replaces the earlier entry, while the bytes already counted for it
            // stay reserved.
            b.members.put(name, new Member(type, name, len, off, stride));
            // Non-array members advance by the unpadded size, so a float packs into the last 4
            // bytes after a vec3.
            off += len > 1 ? stride * len : sizeOf(type);
        }
        b.size = align(off, 16);
        return b;
    }

    // Emit GLSL block declaration:
    //   layout(std140, set = S, binding = B) uniform <name> {
    //       <type> <memberName>[<N>]; ...
    //   };
    public String toGlsl(String blockName, int set, int binding) {
        StringBuilder sb = new StringBuilder();
        sb.append("layout(std140, set = ").append(set).append(", binding = ").append(binding)
                .append(") uniform ").append(blockName).append(" {\n");
        for (Member m : members.values()) {
            sb.append("    ").append(m.type()).append(' ').append(m.name());
            if (m.arrayLen() > 1) sb.append('[').append(m.arrayLen()).append(']');
            sb.append(";\n");
        }
        sb.append("};\n");
        return sb.toString();
    }

    public List<String> names() {
        return new ArrayList<>(members.keySet());
    }
}
