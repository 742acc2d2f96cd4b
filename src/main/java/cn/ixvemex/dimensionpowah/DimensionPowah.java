/*
 * Wires the mod into Forge by registering the common config, rebuilding the multiplier snapshot
 * whenever that config loads, and scaling Powah generation rates around each server level's tick.
 * Rates are swapped in when a tick starts and put back when it ends, and all cached state is
 * dropped when the server stops.
 */
package cn.ixvemex.dimensionpowah;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * 应用 Dimension Powah 的通用服务端逻辑与全部发电机 Powah 发电量倍率。
 */
@Mod(DimensionPowah.MOD_ID)
public final class DimensionPowah {
    public static final String MOD_ID = "dimensionpowah";

    public DimensionPowah() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON,
                DimensionPowahConfig.SPEC, MOD_ID + ".toml");

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(DimensionPowahConfig::onConfigLoad);

        MinecraftForge.EVENT_BUS.addListener(DimensionPowah::onLevelTick);
        MinecraftForge.EVENT_BUS.addListener(DimensionPowah::onServerStopped);
    }

    /**
     * Only server-side ServerLevel ticks count. START applies this level's multipliers and END
     * undoes them, so the altered rates exist only while that one dimension ticks.
     */
    private static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.side != LogicalSide.SERVER || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (event.phase == TickEvent.Phase.START) {
            PowahGenerationAccess.apply(level);
        } else {
            PowahGenerationAccess.restore();
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        PowahGenerationAccess.reset();
    }
}
