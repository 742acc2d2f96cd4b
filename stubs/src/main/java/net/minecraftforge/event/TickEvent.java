package net.minecraftforge.event;

import net.minecraft.world.level.Level;
import net.minecraftforge.fml.LogicalSide;

/**
 * Stand-in for Forge's TickEvent (host code, not the mod's): posted at the start and the end of
 * a tick.
 */
public abstract class TickEvent {
    public enum Phase {
        START, END
    }

    public final LogicalSide side;
    public final Phase phase;

    protected TickEvent(LogicalSide side, Phase phase) {
        this.side = side;
        this.phase = phase;
    }

    public static final class LevelTickEvent extends TickEvent {
        public final Level level;

        public LevelTickEvent(LogicalSide side, Phase phase, Level level) {
            super(side, phase);
            this.level = level;
        }
    }
}
