package net.minecraftforge.fml;

/**
 * Stand-in for Forge's LogicalSide (host code, not the mod's).
 */
public enum LogicalSide {
    CLIENT, SERVER
}
