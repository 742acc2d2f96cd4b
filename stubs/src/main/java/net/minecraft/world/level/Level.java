package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

/**
 * Stand-in for Minecraft's Level (host code, not the mod's): a world known by its dimension key.
 */
public abstract class Level {
    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }
}
