/*
 * Turns shader resources into a linked GL program and sets values on it. source() reads the text,
 * puts the defines right after the version line and hands the rest to inline(), which splices
 * imported files in recursively. compile() and link() then build shader objects and a program from
 * that text; on failure they delete what they created and throw with the GL info log. An instance
 * owns one program id and caches uniform locations by name, and the package-private constructor
 * plus static helpers let a subclass supply its own stages.
 */
package mobius.dyclouds.client.render.gl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL43;

/**
 * A GL program built from shader resources. {@code #moj_import <ns:name>} lines
 * are inlined (from {@code shaders/include/name}, else {@code shaders/name}), each
 * id once. Uniforms are set by name; names the program lacks are ignored.
 */
public class GlShader {

    /**
     * The multiline flag plus the trailing .* make a match cover the whole directive line, so the
     * replacement removes any text after the closing bracket too; group 1 is the id between the
     * brackets.
     */
    private static final Pattern IMPORT = Pattern.compile("(?m)^[ \\t]*#moj_import\\s*<([^>]+)>.*$");
    /**
     * The trailing newline is part of the match, so the defines start on a fresh line; when
     * nothing matches, source() puts the defines at offset 0.
     */
    private static final Pattern VERSION = Pattern.compile("(?m)^\\s*#version[^\\n]*\\n");

    private final int program;
    private final Map<String, Integer> locations = new HashMap<>();

    public GlShader(ResourceManager rm, Identifier vsh, Identifier fsh) throws IOException {
        this(program(rm, vsh, fsh));
    }

    /**
     * If the fragment stage fails, the vertex shader is deleted before rethrowing so it doesn't
     * leak; on success link() takes over both shader ids.
     */
    private static int program(ResourceManager rm, Identifier vsh, Identifier fsh) throws IOException {
        int vs = compile(GL43.GL_VERTEX_SHADER, source(rm, vsh, Map.of()), vsh);
        int fs;
        try {
            fs = compile(GL43.GL_FRAGMENT_SHADER, source(rm, fsh, Map.of()), fsh);
        } catch (IOException | RuntimeException e) {
            GL43.glDeleteShader(vs);
            throw e;
        }
        return link(vs, fs);
    }

    /**
     * Takes ownership of an already linked program id; close() deletes it.
     */
    GlShader(int program) {
        this.program = program;
    }

    public void bind() {
        GL43.glUseProgram(program);
    }

    public static void unbind() {
        GL43.glUseProgram(0);
    }

    public int glId() {
        return program;
    }

    public void close() {
        GL43.glDeleteProgram(program);
    }

    /**
     * The glProgramUniform calls write straight to this program, so the setters work without
     * calling bind() first.
     */
    public void setInt(String name, int v) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform1i(program, l, v);
    }

    public void setFloat(String name, float v) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform1f(program, l, v);
    }

    public void setVec2(String name, float x, float y) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform2f(program, l, x, y);
    }

    public void setVec3(String name, float x, float y, float z) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform3f(program, l, x, y, z);
    }

    public void setVec4(String name, float x, float y, float z, float w) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform4f(program, l, x, y, z, w);
    }

    public void setMat4(String name, Matrix4f m) {
        int l = loc(name);
        // JOML writes the matrix column-major into the array, which is why no transpose is
        // requested.
        if (l >= 0) GL43.glProgramUniformMatrix4fv(program, l, false, m.get(new float[16]));
    }

    /** Sets a {@code float name[N]} uniform from {@code values}. */
    public void setFloatArray(String name, float[] values) {
        int l = loc(name);
        // The array is looked up by its plain name first and then as its first element; both
        // lookups are cached, and values.length elements are uploaded from that location.
        if (l < 0) l = loc(name + "[0]");
        if (l >= 0) GL43.glProgramUniform1fv(program, l, values);
    }

    /** Binds the named shader storage block to {@code binding}. */
    public void bindStorageBlock(String name, int binding) {
        int index = GL43.glGetProgramResourceIndex(program, GL43.GL_SHADER_STORAGE_BLOCK, name);
        // A block the program lacks yields GL_INVALID_INDEX and is skipped, matching how missing
        // uniforms are ignored.
        if (index != GL43.GL_INVALID_INDEX) GL43.glShaderStorageBlockBinding(program, index, binding);
    }

    int loc(String name) {
        // Missing names are cached as -1 too, so each unknown name costs one GL query in total.
        return locations.computeIfAbsent(name, n -> GL43.glGetUniformLocation(program, n));
    }

    /** Reads a shader, inserts {@code defines} after {@code #version} and inlines its imports. */
    static String source(ResourceManager rm, Identifier id, Map<String, String> defines) throws IOException {
        String s = read(rm, id);
        StringBuilder defs = new StringBuilder();
        defines.forEach((k, v) -> defs.append("#define ").append(k).append(' ').append(v).append('\n'));
        Matcher v = VERSION.matcher(s);
        // GLSL requires the version line to come first, so for "#version 430\nvoid main(){}" and
        // defines {A=1} the result is "#version 430\n#define A 1\nvoid main(){}"; only the text
        // after that line is scanned for imports.
        int at = v.find() ? v.end() : 0;
        return s.substring(0, at) + defs + inline(rm, s.substring(at), new HashSet<>());
    }

    private static String inline(ResourceManager rm, String src, Set<String> seen) throws IOException {
        Matcher m = IMPORT.matcher(src);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String id = m.group(1).trim();
            String text = "// (already included: " + id + ")";
            // One set is shared by the whole recursion, so an id is inlined only at its first
            // occurrence anywhere, later ones become a comment line, and import cycles stop.
            if (seen.add(id)) {
                int colon = id.indexOf(':');
                // With no colon, indexOf gives -1 and substring(0) keeps the whole id: "fog.glsl"
                // maps to minecraft and fog.glsl, "foo:fog.glsl" to foo and fog.glsl.
                String ns = colon < 0 ? "minecraft" : id.substring(0, colon), file = id.substring(colon + 1);
                var include = rm.getResource(Identifier.fromNamespaceAndPath(ns, "shaders/include/" + file));
                text = inline(rm, include.isPresent() ? readAll(include.get().open())
                        : read(rm, Identifier.fromNamespaceAndPath(ns, "shaders/" + file)), seen);
            }
            // Shader text may contain $ or \, which appendReplacement would otherwise read as
            // group references.
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return m.appendTail(out).toString();
    }

    private static String read(ResourceManager rm, Identifier id) throws IOException {
        return readAll(rm.getResourceOrThrow(id).open());
    }

    private static String readAll(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int compile(int type, String src, Identifier id) {
        int sh = GL43.glCreateShader(type);
        GL43.glShaderSource(sh, src);
        GL43.glCompileShader(sh);
        if (GL43.glGetShaderi(sh, GL43.GL_COMPILE_STATUS) == GL43.GL_FALSE) {
            String log = GL43.glGetShaderInfoLog(sh);
            GL43.glDeleteShader(sh);
            throw new IllegalStateException("Failed to compile " + id + ": " + log);
        }
        return sh;
    }

    static int link(int... shaders) {
        int p = GL43.glCreateProgram();
        for (int sh : shaders) GL43.glAttachShader(p, sh);
        GL43.glLinkProgram(p);
        // The shaders are flagged for deletion right after linking; GL frees them once the program
        // releases them, so callers never delete them themselves.
        for (int sh : shaders) GL43.glDeleteShader(sh);
        if (GL43.glGetProgrami(p, GL43.GL_LINK_STATUS) == GL43.GL_FALSE) {
            String log = GL43.glGetProgramInfoLog(p);
            GL43.glDeleteProgram(p);
            throw new IllegalStateException("Failed to link program: " + log);
        }
        return p;
    }
}
