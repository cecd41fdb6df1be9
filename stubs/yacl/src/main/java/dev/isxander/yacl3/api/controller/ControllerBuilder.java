// Stand-in for YACL's ControllerBuilder: how the screen edits an option's value (cycle on click, or slide).
package dev.isxander.yacl3.api.controller;

public interface ControllerBuilder<T> {
    /** The value a click moves to (cycling controllers); sliders return null. */
    default T cycle(T value) {
        return null;
    }

    /** Slider position 0..1 of a value; -1 for controllers that are no slider. */
    default double fraction(T value) {
        return -1;
    }

    /** The slider value at position 0..1. */
    default T at(double fraction) {
        return null;
    }

    String format(T value);
}
