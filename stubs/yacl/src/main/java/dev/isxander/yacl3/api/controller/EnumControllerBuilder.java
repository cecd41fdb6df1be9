// Stand-in for YACL's EnumControllerBuilder: each click steps to the enum's next constant.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public final class EnumControllerBuilder<E extends Enum<E>> implements ControllerBuilder<E> {
    private Class<E> enumClass;

    public static <E extends Enum<E>> EnumControllerBuilder<E> create(Option<E> option) {
        return new EnumControllerBuilder<>();
    }

    public EnumControllerBuilder<E> enumClass(Class<E> enumClass) {
        this.enumClass = enumClass;
        return this;
    }

    @Override
    public E cycle(E value) {
        E[] all = enumClass.getEnumConstants();
        return all[(value.ordinal() + 1) % all.length];
    }

    /**
     * Shows the raw constant name; YACL's default shows a translated label instead.
     */
    @Override
    public String format(E value) {
        return value.name();
    }
}
