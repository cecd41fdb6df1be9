// Stand-in for YACL's Option: a value bound to getter/setter, edited as a pending value until applied.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public final class Option<T> {
    private final Component name;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final List<BiConsumer<Option<T>, T>> listeners = new ArrayList<>();
    private ControllerBuilder<T> controller;
    private boolean available;
    private T pending;

    private Option(Builder<T> b) {
        name = b.name;
        getter = b.getter;
        setter = b.setter;
        available = b.available;
        pending = getter.get();
    }

    public static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    public Component name() {
        return name;
    }

    public ControllerBuilder<T> controller() {
        return controller;
    }

    public T pendingValue() {
        return pending;
    }

    /** Changes the pending value and tells the listeners when it differs. */
    public void requestSet(T value) {
        if (!Objects.equals(value, pending)) {
            pending = value;
            listeners.forEach(l -> l.accept(this, value));
        }
    }

    public boolean available() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void addListener(BiConsumer<Option<T>, T> listener) {
        listeners.add(listener);
    }

    /** Writes the pending value through the setter when it differs from the bound value. */
    public void applyValue() {
        if (!Objects.equals(getter.get(), pending)) {
            setter.accept(pending);
        }
    }

    public static final class Builder<T> {
        private Component name;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;
        private boolean available = true;

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        /**
         * The description is discarded here, while YACL keeps it and shows it with the option.
         */
        public Builder<T> description(OptionDescription description) {
            return this;
        }

        /** The default is what YACL's reset offers; this stand-in has no reset. */
        public Builder<T> binding(T def, Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Builder<T> available(boolean available) {
            this.available = available;
            return this;
        }

        public Option<T> build() {
            Option<T> o = new Option<>(this);
            o.controller = controller.apply(o);
            return o;
        }
    }
}
