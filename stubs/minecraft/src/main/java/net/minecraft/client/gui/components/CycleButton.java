// Stand-in for Minecraft's CycleButton: steps through its values on each click, shows "Label: Value", calls back.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component label;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onChange;
    private T value;

    private CycleButton(int x, int y, int w, int h, Component label, Builder<T> b, OnValueChange<T> onChange) {
        super(x, y, w, h, label);
        this.label = label;
        this.values = b.values;
        this.toText = b.toText;
        this.onChange = onChange;
        this.value = b.initial;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> toText, T initial) {
        return new Builder<>(toText, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        // ON and OFF are literal text here; the public class uses translated option labels.
        return new Builder<Boolean>(v -> Component.literal(v ? "ON" : "OFF"), initial).withValues(true, false);
    }

    @Override
    protected void onClick(MouseButtonEvent e, boolean doubled) {
        // This always steps forward and wraps to the first value; the public class steps backward
        // when Shift is held.
        value = values.get((values.indexOf(value) + 1) % values.size());
        updateMessage();
        onChange.onValueChange(this, value);
    }

    private void updateMessage() {
        setMessage(Component.literal(label.getString() + ": " + toText.apply(value).getString()));
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> toText;
        private final T initial;
        private List<T> values;

        private Builder(Function<T, Component> toText, T initial) {
            this.toText = toText;
            this.initial = initial;
            this.values = List.of(initial);
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int w, int h, Component label, OnValueChange<T> onChange) {
            return new CycleButton<>(x, y, w, h, label, this, onChange);
        }
    }
}
