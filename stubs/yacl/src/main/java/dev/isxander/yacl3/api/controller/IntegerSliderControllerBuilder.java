// Stand-in for YACL's IntegerSliderControllerBuilder: an integer slider over a range, snapped to a step.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public final class IntegerSliderControllerBuilder
        extends SliderControllerBuilder<Integer, IntegerSliderControllerBuilder> {
    public static IntegerSliderControllerBuilder create(Option<Integer> option) {
        // Ignores option; YACL binds it.
        return new IntegerSliderControllerBuilder();
    }

    @Override
    Integer of(double v) {
        return (int) Math.round(v);
    }
}
