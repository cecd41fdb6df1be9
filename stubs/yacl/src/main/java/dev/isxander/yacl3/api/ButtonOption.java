// Stand-in for YACL's ButtonOption: a named button that runs an action with the config screen.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.gui.YACLScreen;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;

public record ButtonOption(Component name, Component text, BiConsumer<YACLScreen, ButtonOption> action) {
    public static Builder createBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Component name, text;
        private BiConsumer<YACLScreen, ButtonOption> action;

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder text(Component text) {
            this.text = text;
            return this;
        }

        public Builder action(BiConsumer<YACLScreen, ButtonOption> action) {
            this.action = action;
            return this;
        }

        public ButtonOption build() {
            // Unlike YACL's builder, which rejects a missing name or action when building, this
            // stub builds with nulls.
            return new ButtonOption(name, text, action);
        }
    }
}
