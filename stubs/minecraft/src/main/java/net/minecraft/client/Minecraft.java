// Stand-in for Minecraft's client singleton: level, player, options, renderers, managers and the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    /**
     * The width and height are fixed, so every screen is laid out at 427 by 240, whereas the
     * public client sizes screens from the scaled window.
     */
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Options options = new Options();
    public GameRenderer gameRenderer = new GameRenderer();
    public Font font = new Font();
    public Screen screen;
    public boolean paused;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = ResourceManager.classPath(Minecraft.class.getClassLoader());

    public static Minecraft getInstance() { return INSTANCE; }

    public boolean isPaused() { return paused; }

    /** The stand-in client always plays its own single-player world. */
    public boolean hasSingleplayerServer() { return true; }

    public SoundManager getSoundManager() { return soundManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }

    public void setScreenAndShow(Screen s) {
        screen = s;
        if (s != null) s.init(this, GUI_WIDTH, GUI_HEIGHT);
    }
}
