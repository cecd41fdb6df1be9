// Stand-in for YACL's FloatSliderControllerBuilder: a float slider over a range, snapped to a step.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public final class FloatSliderControllerBuilder
        extends SliderControllerBuilder<Float, FloatSliderControllerBuilder> {
    public static FloatSliderControllerBuilder create(Option<Float> option) {
        return new FloatSliderControllerBuilder();
    }

    @Override
    Float of(double v) {
        return (float) (Math.round(v * 1e4) / 1e4);
    }
}
