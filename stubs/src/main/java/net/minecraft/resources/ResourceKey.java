package net.minecraft.resources;

/**
 * Stand-in for Minecraft's ResourceKey (host code, not the mod's): a typed id.
 */
public final class ResourceKey<T> {
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation m_135782_() {
        return location;
    }
}
