// Stand-in for Forge's EventBus (EventBus 7): listeners of one event type.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<T> listener) { listeners.add(listener); }

    public void post(T event) {
        for (Consumer<T> l : listeners) l.accept(event);
    }
}
