// Stand-in for Minecraft's client run loop: loads the mods, runs 20 ticks/s with one frame each, takes typed commands.
package net.minecraft.client.main;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL45C.*;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanGpuDevice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;

public final class Client {
    private static final int WIDTH = 854, HEIGHT = 480;
    private static final String EOF = "\u0000eof";
    private static final Map<String, Long> TIMES = Map.of("day", 1000L, "noon", 6000L, "night", 13000L, "midnight", 18000L);
    private static final String HELP = """
            tick N | screenshot FILE.png | weather clear|rain|thunder | time T|day|noon|night|midnight
            tp X Y Z [YAW PITCH] | fly on|off | pause on|off | renderdistance N | config | screen
            click X Y | drag X1 Y1 X2 Y2 | scroll X Y D | key escape | sounds | status | quit""";
    private final Minecraft mc = Minecraft.getInstance();
    private final LevelRenderer levelRenderer = new LevelRenderer();
    private final boolean shaderpack;
    private final List<String> registered = new ArrayList<>();
    private long window;
    private RenderTarget target;
    private ClientLevel level;
    private LocalPlayer player;
    private GuiGraphicsExtractor lastGui;
    private int mouseX, mouseY;
    private boolean running = true;

    private Client(boolean shaderpack) { this.shaderpack = shaderpack; }

    public static void run(String[] args, List<String> modClasses) throws Exception {
        List<String> a = List.of(args);
        int gd = a.indexOf("--gameDir"), sc = a.indexOf("--script");
        System.setProperty("fml.gameDir", gd >= 0 ? a.get(gd + 1) : "run");
        if (a.contains("--shaderpack")) System.setProperty("iris.shaderpack", "true");
        Client c = new Client(a.contains("--shaderpack"));
        c.start(a.contains("--vulkan"), modClasses);
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        BufferedReader in = new BufferedReader(sc >= 0 ? Files.newBufferedReader(Path.of(a.get(sc + 1))) : new InputStreamReader(System.in));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) queue.add(line);
            } catch (Exception ignored) {
                // end of input
            }
            queue.add(EOF);
        }, "command-input");
        reader.setDaemon(true);
        reader.start();
        c.loop(queue, sc >= 0);
        System.exit(0);
    }

    private void start(boolean vulkan, List<String> modClasses) throws Exception {
        if (vulkan) {
            RenderSystem.setDevice(new VulkanGpuDevice());
        } else {
            glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_X11);
            if (!glfwInit()) throw new IllegalStateException("GLFW init failed (no display? use xvfb-run -a)");
            glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 4);
            glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 5);
            glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
            glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
            window = glfwCreateWindow(WIDTH, HEIGHT, "Dynamic Clouds (stand-in host)", 0, 0);
            if (window == 0) throw new IllegalStateException("No OpenGL 4.5 core window");
            glfwMakeContextCurrent(window);
            GL.createCapabilities();
            glfwSwapInterval(0);
            RenderSystem.setDevice(new GlDevice());
        }
        target = new RenderTarget("main", WIDTH, HEIGHT);
        mc.gameRenderer.setMainRenderTarget(target);
        BusGroup modBus = new BusGroup();
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modBus);
        for (String name : modClasses) {
            Class.forName(name, true, Client.class.getClassLoader()).getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        }
        RegisterEvent.getBus(modBus).post(new RegisterEvent(Registries.SOUND_EVENT, (id, value) -> {
            registered.add(id.toString());
            out("registered " + Registries.SOUND_EVENT.location() + " " + id);
        }));
        level = new ClientLevel();
        level.setDayTime(1000);
        player = new LocalPlayer();
        player.moveTo(0.5, ClientLevel.topY(0, 0) + 1, 0.5, 0, 0);
        mc.level = level;
        mc.player = player;
        levelRenderer.setLevel(level);
        out("ready: " + RenderSystem.getDevice().getDeviceInfo().backendName() + (shaderpack ? " with shader pack" : "")
                + ", mods " + modClasses + ", " + registered.size() + " registrations; type help");
        out("");
    }

    private void loop(BlockingQueue<String> queue, boolean script) throws Exception {
        long next = System.nanoTime();
        while (running) {
            String cmd = queue.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (cmd == EOF) break;
            if (cmd != null) {
                if (cmd.isBlank() || cmd.startsWith("#")) continue;
                if (script) out("> " + cmd);
                try {
                    command(cmd.trim().split("\\s+"));
                } catch (RuntimeException e) {
                    out("error: " + e);
                }
                out("");
                next = System.nanoTime() + 50_000_000L;
            } else {
                tick();
                next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
            }
            if (window != 0 && glfwWindowShouldClose(window)) running = false;
        }
    }

    private void tick() {
        if (!mc.isPaused()) {
            level.tick();
            player.tick();
        }
        mc.getSoundManager().tick();
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
        renderFrame();
    }

    private Vec3 updateCamera() {
        Vec3 eye = new Vec3(player.getX(), player.getY() + 1.62, player.getZ());
        mc.gameRenderer.mainCamera().setup(eye);
        return eye;
    }

    private void renderFrame() {
        Vec3 eye = updateCamera();
        int rd = mc.options.getEffectiveRenderDistance();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), WIDTH / (float) HEIGHT, 0.05f, Math.max(1024f, rd * 64f));
        Matrix4f modelView = new Matrix4f().rotateX((float) Math.toRadians(player.getXRot()))
                .rotateY((float) Math.toRadians(player.getYRot() + 180));
        levelRenderer.renderLevel(target, eye, projection, modelView, mc.options.getCloudStatus(), rd, 0f);
        RenderLevelStageEvent.AfterTranslucentBlocks.BUS.post(new RenderLevelStageEvent.AfterTranslucentBlocks(projection, modelView));
        if (shaderpack) {
            try {
                Class.forName("net.irisshaders.iris.Iris", true, Client.class.getClassLoader()).getMethod("compositeFrame").invoke(null);
            } catch (ClassNotFoundException ignored) {
                // no Iris stand-in on the class path
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        extractGui();
        if (window != 0) {
            glDisable(GL_SCISSOR_TEST);
            glBlitNamedFramebuffer(target.glFramebuffer(), 0, 0, 0, WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT, GL_COLOR_BUFFER_BIT, GL_NEAREST);
            glfwSwapBuffers(window);
            glfwPollEvents();
        }
    }

    private void extractGui() {
        if (mc.screen == null) return;
        lastGui = new GuiGraphicsExtractor();
        mc.screen.extractRenderState(lastGui, mouseX, mouseY, 0f);
    }

    private void command(String[] c) throws Exception {
        switch (c[0]) {
            case "help" -> out(HELP);
            case "tick" -> {
                int n = Integer.parseInt(c[1]);
                for (int i = 0; i < n; i++) tick();
                out("ticked " + n + ", game time " + level.getGameTime());
            }
            case "screenshot" -> screenshot(c[1]);
            case "weather" -> {
                float[] w = switch (c[1]) {
                    case "clear" -> new float[] {0, 0};
                    case "rain" -> new float[] {1, 0};
                    case "thunder" -> new float[] {1, 1};
                    default -> throw new IllegalArgumentException("weather clear|rain|thunder");
                };
                level.setWeather(w[0], w[1]);
                out("weather set to " + c[1]);
            }
            case "time" -> {
                level.setDayTime(TIMES.containsKey(c[1]) ? TIMES.get(c[1]) : Long.parseLong(c[1]));
                out("day time " + level.getOverworldClockTime());
            }
            case "tp" -> {
                player.moveTo(d(c[1]), d(c[2]), d(c[3]), c.length > 5 ? (float) d(c[4]) : player.getYRot(),
                        c.length > 5 ? (float) d(c[5]) : player.getXRot());
                updateCamera();
                out(String.format("teleported to %.1f %.1f %.1f yaw %.1f pitch %.1f", player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot()));
            }
            case "fly" -> {
                player.setFallFlying(on(c[1]));
                out("elytra flight " + c[1]);
            }
            case "pause" -> {
                mc.paused = on(c[1]);
                out("paused " + mc.paused);
            }
            case "renderdistance" -> {
                mc.options.renderDistance().set(Math.max(2, Math.min(32, Integer.parseInt(c[1]))));
                out("render distance " + mc.options.getEffectiveRenderDistance() + " chunks");
            }
            case "config" -> {
                Function<Screen, Screen> factory = MinecraftForge.configScreenFactory();
                if (factory == null) {
                    out("no mod registered a config screen");
                    return;
                }
                mc.setScreenAndShow(factory.apply(null));
                extractGui();
                out("opened " + title());
            }
            case "screen" -> {
                if (mc.screen == null) {
                    out("no screen open");
                    return;
                }
                extractGui();
                out("screen " + title());
                mc.screen.describeWidgets().forEach(w -> out("  widget " + w));
                lastGui.recorded().forEach(r -> out("  drew " + r));
            }
            case "click" -> input(c, s -> {
                MouseButtonEvent e = new MouseButtonEvent(d(c[1]), d(c[2]), 0);
                s.mouseClicked(e, false);
                s.mouseReleased(e);
            });
            case "drag" -> input(c, s -> {
                double x1 = d(c[1]), y1 = d(c[2]), x2 = d(c[3]), y2 = d(c[4]);
                s.mouseClicked(new MouseButtonEvent(x1, y1, 0), false);
                for (int i = 1; i <= 8; i++) {
                    s.mouseDragged(new MouseButtonEvent(x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8, 0), (x2 - x1) / 8, (y2 - y1) / 8);
                }
                s.mouseReleased(new MouseButtonEvent(x2, y2, 0));
            });
            case "scroll" -> input(c, s -> s.mouseScrolled(d(c[1]), d(c[2]), 0, d(c[3])));
            case "key" -> {
                if (!c[1].equals("escape")) throw new IllegalArgumentException("key escape");
                input(c, s -> s.keyPressed(256, 0, 0));
            }
            case "sounds" -> {
                List<SoundInstance> playing = mc.getSoundManager().playing();
                out(playing.size() + " playing");
                playing.forEach(s -> out(String.format("  %s %s vol=%.2f pitch=%.2f%s", s.getLocation(), s.getSource(),
                        s.getVolume(), s.getPitch(), s.isLooping() ? " looping" : "")));
                List<String> h = mc.getSoundManager().history();
                out(h.size() + " started");
                h.subList(Math.max(0, h.size() - 10), h.size()).forEach(s -> out("  " + s));
            }
            case "status" -> {
                var v = player.getDeltaMovement();
                out(String.format("player %.2f %.2f %.2f velocity %.3f %.3f %.3f flying %s", player.getX(), player.getY(), player.getZ(),
                        v.x(), v.y(), v.z(), player.isFallFlying()));
                out(String.format("level rain %.2f thunder %.2f game time %d day time %d paused %s", level.getRainLevel(1f),
                        level.getThunderLevel(1f), level.getGameTime(), level.getOverworldClockTime(), mc.isPaused()));
                out("clouds " + mc.options.getCloudStatus() + " render distance " + mc.options.getEffectiveRenderDistance()
                        + " passes " + levelRenderer.lastPasses() + " device " + RenderSystem.getDevice().getDeviceInfo().backendName());
            }
            case "quit" -> {
                out("bye");
                running = false;
            }
            default -> out("unknown command " + c[0] + "; type help");
        }
    }

    private void input(String[] c, java.util.function.Consumer<Screen> action) {
        if (mc.screen == null) {
            out("no screen open");
            return;
        }
        if (c.length > 2 && !c[0].equals("key")) {
            mouseX = (int) d(c[c[0].equals("drag") ? 3 : 1]);
            mouseY = (int) d(c[c[0].equals("drag") ? 4 : 2]);
        }
        action.accept(mc.screen);
        out(String.join(" ", c) + " -> " + (mc.screen == null ? "no screen" : "screen " + title()));
    }

    private String title() { return mc.screen.getTitle().getString(); }

    private void screenshot(String file) throws Exception {
        if (window == 0) {
            out("screenshot needs OpenGL");
            return;
        }
        renderFrame();
        ByteBuffer px = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, target.glFramebuffer());
        glReadBuffer(GL_COLOR_ATTACHMENT0);
        glPixelStorei(GL_PACK_ALIGNMENT, 1);
        glReadPixels(0, 0, WIDTH, HEIGHT, GL_RGBA, GL_UNSIGNED_BYTE, px);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int i = ((HEIGHT - 1 - y) * WIDTH + x) * 4;
                img.setRGB(x, y, (px.get(i) & 255) << 16 | (px.get(i + 1) & 255) << 8 | (px.get(i + 2) & 255));
            }
        }
        File f = new File(file);
        ImageIO.write(img, "png", f);
        out("saved " + f.getAbsolutePath() + " " + WIDTH + "x" + HEIGHT);
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static boolean on(String s) {
        if (!s.equals("on") && !s.equals("off")) throw new IllegalArgumentException("on|off");
        return s.equals("on");
    }

    private static void out(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
