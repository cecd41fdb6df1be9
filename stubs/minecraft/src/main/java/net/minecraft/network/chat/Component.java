// Stand-in for Minecraft's chat Component: a piece of text.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, siblings included. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
