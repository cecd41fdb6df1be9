// Stand-in for Minecraft's GuiGraphicsExtractor: records each GUI draw (text, fill, blit, scissor) as a line.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final List<String> draws = new ArrayList<>();

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        draws.add(String.format("text %d %d %08x \"%s\"", x, y, color, text.getString()));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        draws.add(String.format("fill %d %d %d %d %08x", x1, y1, x2, y2, color));
    }

    /**
     * Only the texture, position and size are recorded; the pipeline, UV offsets and texture size
     * are ignored, as are the font and shadow flag in text.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        draws.add(String.format("blit %s %d %d %d %d", texture, x, y, width, height));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        draws.add(String.format("scissor %d %d %d %d", x1, y1, x2, y2));
    }

    public void disableScissor() {
        draws.add("scissor off");
    }

    /** One line per draw of this frame, in order. */
    public List<String> recorded() {
        return List.copyOf(draws);
    }
}
