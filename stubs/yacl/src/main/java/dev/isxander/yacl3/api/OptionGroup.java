// Stand-in for YACL's OptionGroup: a named, collapsible list of options (a null name is a category's root group).
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public record OptionGroup(Component name, boolean collapsed, List<Object> options) {
    public static Builder createBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Component name;
        private boolean collapsed;
        private final List<Object> options = new ArrayList<>();

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        /**
         * The description is discarded here, while YACL keeps it and shows it for the group.
         */
        public Builder description(OptionDescription description) {
            return this;
        }

        public Builder collapsed(boolean collapsed) {
            this.collapsed = collapsed;
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public Builder option(ButtonOption option) {
            options.add(option);
            return this;
        }

        public OptionGroup build() {
            return new OptionGroup(name, collapsed, List.copyOf(options));
        }
    }
}
