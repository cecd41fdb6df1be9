// Stand-in for YACL's ColorControllerBuilder: each click steps through a small palette of cloud tints.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;
import java.awt.Color;

public final class ColorControllerBuilder implements ControllerBuilder<Color> {
    private static final int[] PALETTE = {0xFFFFFF, 0xD8D8D8, 0xA8A8A8, 0x707070, 0xFFE0C0, 0xC8DCFF};
    private boolean alpha;

    public static ColorControllerBuilder create(Option<Color> option) {
        return new ColorControllerBuilder();
    }

    public ColorControllerBuilder allowAlpha(boolean allowAlpha) {
        this.alpha = allowAlpha;
        return this;
    }

    /**
     * Steps through six fixed tints; YACL instead lets the user enter any colour.
     */
    @Override
    public Color cycle(Color value) {
        int next = 0;
        for (int i = 0; i < PALETTE.length; i++) {
            if (PALETTE[i] == (value.getRGB() & 0xFFFFFF)) {
                next = (i + 1) % PALETTE.length;
            }
        }
        return new Color(PALETTE[next] | (value.getRGB() & 0xFF000000), alpha);
    }

    @Override
    public String format(Color value) {
        return alpha ? String.format("#%08X", value.getRGB()) : String.format("#%06X", value.getRGB() & 0xFFFFFF);
    }
}
