// Stand-in for Minecraft's RenderPipelines: the GUI pipeline the mod blits map tiles with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/gui_textured")).build();

    private RenderPipelines() {
    }
}
