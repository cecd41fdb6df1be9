// Stand-in for YACL's TickBoxControllerBuilder: a boolean toggled by each click.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public final class TickBoxControllerBuilder implements ControllerBuilder<Boolean> {
    public static TickBoxControllerBuilder create(Option<Boolean> option) {
        return new TickBoxControllerBuilder();
    }

    @Override
    public Boolean cycle(Boolean value) {
        return !value;
    }

    @Override
    public String format(Boolean value) {
        // YACL draws a tick box, not this text.
        return value ? "ON" : "OFF";
    }
}
