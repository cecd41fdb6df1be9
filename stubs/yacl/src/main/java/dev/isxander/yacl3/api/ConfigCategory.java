// Stand-in for YACL's ConfigCategory: a tab with its own options (root group) followed by groups.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public record ConfigCategory(Component name, List<OptionGroup> groupList) {
    public static Builder createBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Component name;
        private final OptionGroup.Builder root = OptionGroup.createBuilder();
        private final List<OptionGroup> groups = new ArrayList<>();

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder option(Option<?> option) {
            root.option(option);
            return this;
        }

        public Builder group(OptionGroup group) {
            groups.add(group);
            return this;
        }

        /**
         * Builds even with a null name, while YACL's builder rejects a category without one.
         */
        public ConfigCategory build() {
            List<OptionGroup> all = new ArrayList<>(groups);
            OptionGroup r = root.build();
            if (!r.options().isEmpty()) {
                all.add(0, r);
            }
            return new ConfigCategory(name, List.copyOf(all));
        }
    }
}
