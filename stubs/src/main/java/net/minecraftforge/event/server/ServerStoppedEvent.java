package net.minecraftforge.event.server;

/**
 * Stand-in for Forge's ServerStoppedEvent (host code, not the mod's): posted once a server stops.
 */
public final class ServerStoppedEvent {
}
