// Stand-in for Minecraft's DynamicTexture: a texture backed by a CPU-side image.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    /**
     * No GPU texture is created or uploaded here, unlike Minecraft's DynamicTexture.
     */
    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label;
        this.pixels = image;
    }

    public NativeImage getPixels() { return pixels; }

    @Override public void close() { pixels.close(); }

    @Override public String toString() {
        return label.get() + " " + pixels.getWidth() + "x" + pixels.getHeight();
    }
}
