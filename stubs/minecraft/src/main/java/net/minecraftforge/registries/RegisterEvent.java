// Stand-in for Forge's RegisterEvent: fired once per registry; entries for that registry go to its sink.
package net.minecraftforge.registries;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterEvent {
    private final ResourceKey<? extends Registry<?>> key;
    private final BiConsumer<Identifier, Object> sink;

    public RegisterEvent(ResourceKey<? extends Registry<?>> key, BiConsumer<Identifier, Object> sink) {
        this.key = key;
        this.sink = sink;
    }

    public static EventBus<RegisterEvent> getBus(BusGroup g) { return g.bus(RegisterEvent.class); }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return key; }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier id, Supplier<T> value) {
        if (key.equals(this.key)) sink.accept(id, value.get());
    }
}
