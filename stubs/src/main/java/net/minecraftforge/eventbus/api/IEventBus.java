package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * Stand-in for Forge's IEventBus (host code, not the mod's): listeners keyed by event type.
 */
public interface IEventBus {
    /**
     * Registers a listener for the event type that its Consumer takes.
     */
    <T> void addListener(Consumer<T> listener);

    /**
     * Calls every listener whose event type the event is an instance of.
     */
    void post(Object event);
}
