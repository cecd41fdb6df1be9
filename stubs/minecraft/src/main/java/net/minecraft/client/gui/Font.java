// Stand-in for Minecraft's Font: fixed-advance text metrics (6 px per character, 9 px lines).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    /**
     * Every character is 6 px wide here; Minecraft's Font sums each glyph's own advance.
     */
    public int width(String s) {
        return s.length() * 6;
    }

    public int width(Component c) {
        return width(c.getString());
    }
}
