// Stand-in for the shared part of YACL's number sliders: a range, a step and an optional value formatter.
package dev.isxander.yacl3.api.controller;

import java.util.function.Function;
import net.minecraft.network.chat.Component;

abstract class SliderControllerBuilder<T extends Number, B extends SliderControllerBuilder<T, B>>
        implements ControllerBuilder<T> {
    private double min, max = 1, step = 1;
    private Function<T, Component> formatter;

    abstract T of(double v);

    @SuppressWarnings("unchecked")
    public B range(T min, T max) {
        this.min = min.doubleValue();
        this.max = max.doubleValue();
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B step(T step) {
        this.step = step.doubleValue();
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B formatValue(Function<T, Component> formatter) {
        this.formatter = formatter;
        return (B) this;
    }

    @Override
    public double fraction(T value) {
        return Math.max(0, Math.min(1, (value.doubleValue() - min) / (max - min)));
    }

    /** The value at a position, snapped to the step and kept in range. */
    @Override
    public T at(double fraction) {
        double raw = min + Math.max(0, Math.min(1, fraction)) * (max - min);
        return of(Math.min(max, min + Math.round((raw - min) / step) * step));
    }

    @Override
    public String format(T value) {
        return formatter != null ? formatter.apply(value).getString() : String.valueOf(value);
    }
}
