// Stand-in for Minecraft's client main with Forge's mod loading: reads mods.toml, applies the mixins, starts the client.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Main {
    private static final Pattern ENTRY = Pattern.compile("^\\s*(modId|config)\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private Main() {}

    /**
     * Unlike Minecraft's own main, which parses the launch options and runs the game itself, this
     * one finds mods through their mods.toml files, sets up Mixin for the client and then calls
     * Client.run reflectively through a transforming class loader.
     */
    public static void main(String[] args) throws Throwable {
        ClassLoader app = Main.class.getClassLoader();
        List<String> configs = new ArrayList<>(), modClasses = new ArrayList<>();
        for (URL toml : Collections.list(app.getResources("META-INF/mods.toml"))) {
            String text;
            try (InputStream in = toml.openStream()) {
                text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            List<String> modIds = new ArrayList<>();
            // Entries are picked out by a line regex, not by a TOML parser as in Forge, so only
            // double-quoted modId and config values at the start of a line count, whatever table
            // they sit in.
            for (Matcher m = ENTRY.matcher(text); m.find(); ) (m.group(1).equals("modId") ? modIds : configs).add(m.group(2));
            String root = toml.toString().substring(0, toml.toString().length() - "META-INF/mods.toml".length());
            modClasses.addAll(findModClasses(root, modIds));
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        configs.forEach(Mixins::addConfiguration);
        IMixinTransformer transformer = HostMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        HostMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        ClassLoader game = new TransformingClassLoader(app, transformer);
        HostMixinService.gameLoader = game;
        Thread.currentThread().setContextClassLoader(game);
        Class.forName("net.minecraft.client.main.Client", true, game)
                .getMethod("run", String[].class, List.class).invoke(null, args, modClasses);
    }

    /** Classes under a mods.toml's root annotated {@code @Mod} with one of its mod ids (read with ASM, not loaded). */
    private static List<String> findModClasses(String root, List<String> modIds) throws IOException {
        List<String> found = new ArrayList<>();
        FileSystem jar = root.startsWith("jar:") ? FileSystems.newFileSystem(java.net.URI.create(root.replaceFirst("!/$", "")), Map.of()) : null;
        Path base = jar != null ? jar.getPath("/") : Path.of(java.net.URI.create(root));
        try (Stream<Path> files = Files.walk(base)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String[] modId = new String[1];
                new ClassReader(Files.readAllBytes(p)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        return !desc.equals("Lnet/minecraftforge/fml/common/Mod;") ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override public void visit(String name, Object value) { modId[0] = (String) value; }
                        };
                    }
                }, ClassReader.SKIP_CODE);
                if (modId[0] != null && modIds.contains(modId[0])) {
                    String rel = base.relativize(p).toString();
                    found.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
                }
            }
        } finally {
            if (jar != null) jar.close();
        }
        return found;
    }
}
