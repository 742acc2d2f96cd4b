package cn.ixvemex.dimensionpowah;

import static net.minecraftforge.event.TickEvent.Phase.END;
import static net.minecraftforge.event.TickEvent.Phase.START;
import static net.minecraftforge.fml.LogicalSide.CLIENT;
import static net.minecraftforge.fml.LogicalSide.SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.StandInServer;

/**
 * The mod joined as the stand-in server joins it: constructed once, its config loaded from a
 * TOML file in a temporary folder, events posted on the two buses.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DimensionPowahTest {
    /**
     * The one dimension that most tests scale; ids are parsed by the stub's ResourceLocation
     * parser.
     */
    private static final String NETHER = "minecraft:the_nether";

    private static Path configDir;
    private static StandInServer server;
    private static Map<String, Map<String, Long>> baseline;

    @BeforeAll
    static void startServer() throws IOException {
        configDir = Files.createTempDirectory("dimensionpowah");
        server = new StandInServer(configDir);
        server.start();
        // Taken right after start, before any tick, so it holds Powah's unscaled rates that every
        // END tick must restore.
        baseline = StandInServer.rates();
    }

    @Test
    @Order(1)
    void startRegistersConfigAndWritesDefaults() throws IOException {
        // start must have registered exactly one COMMON config, under the file name that configure
        // later writes.
        List<ModConfig> configs = ModLoadingContext.get().getConfigs();
        assertEquals(1, configs.size());
        assertEquals(ModConfig.Type.COMMON, configs.get(0).getType());
        assertEquals("dimensionpowah.toml", configs.get(0).getFileName());
        String written = Files.readString(configDir.resolve("dimensionpowah.toml"));
        assertTrue(written.contains("default_multiplier = 1.0"), written);
        assertTrue(written.contains("\"minecraft:the_nether=1.0\""), written);

        // With the default file every multiplier is 1.0, so a tick in the nether must leave the
        // rates unchanged.
        tick(SERVER, START, NETHER);
        assertEquals(baseline, StandInServer.rates());
        tick(SERVER, END, NETHER);
    }

    @Test
    void generatorListOverSharedListOverDefault() throws IOException {
        // Reactors in the nether take the reactor list (0.5) over the shared list (2.0); furnators
        // there fall back to the shared 2.0; reactors in the overworld match neither list and take
        // the default 3.0.
        configure("default_multiplier = 3.0",
                "dimension_multipliers = [\"minecraft:the_nether=2.0\"]",
                "reactor_dimension_multipliers = [\"minecraft:the_nether=0.5\"]");
        DimensionPowahConfig.Snapshot snapshot = DimensionPowahConfig.snapshot();
        assertEquals(0.5, snapshot.multiplierFor("reactors", id(NETHER)));
        assertEquals(2.0, snapshot.multiplierFor("furnators", id(NETHER)));
        assertEquals(3.0, snapshot.multiplierFor("reactors", id("minecraft:overworld")));
    }

    @Test
    void tickScalesEveryTierAndEndRestoresBaselines() throws IOException {
        configure("dimension_multipliers = [\"minecraft:the_nether=2.0\"]",
                "reactor_dimension_multipliers = [\"minecraft:the_nether=0.5\"]");
        tick(SERVER, START, NETHER);
        assertEquals(expected(2.0, "reactors", 0.5), StandInServer.rates());
        // Reactors start at 30, so 30 × 0.5 = 15.
        assertEquals(15L, StandInServer.rates().get("reactors").get("starter"));
        // Furnators' nitro tier is 10 × 64 = 640, and the shared 2.0 doubles it to 1280.
        assertEquals(1280L, StandInServer.rates().get("furnators").get("nitro"));
        tick(SERVER, END, NETHER);
        assertEquals(baseline, StandInServer.rates());

        // The overworld is in no list and the default is 1.0, so its tick leaves the rates
        // unchanged.
        tick(SERVER, START, "minecraft:overworld");
        assertEquals(baseline, StandInServer.rates());
        tick(SERVER, END, "minecraft:overworld");
    }

    @Test
    void reloadReachesAnAlreadyCachedDimension() throws IOException {
        configure("dimension_multipliers = [\"minecraft:the_nether=2.0\"]");
        tick(SERVER, START, NETHER);
        tick(SERVER, END, NETHER);

        configure("dimension_multipliers = [\"minecraft:the_nether=4.0\"]");
        // The nether was already ticked under 2.0, but the next tick must use the reloaded 4.0 on
        // every tier.
        tick(SERVER, START, NETHER);
        // The empty generator name matches no generator, so every rate is scaled by the same 4.0.
        assertEquals(expected(4.0, "", 4.0), StandInServer.rates());
        tick(SERVER, END, NETHER);
    }

    /**
     * Also the rule that a tick without Powah changes nothing and throws nothing.
     */
    @Test
    void stopLetsALaterTickResolvePowahAgain() throws IOException {
        configure("dimension_multipliers = [\"minecraft:the_nether=2.0\"]");
        // Posts ServerStoppedEvent, and then Powah is dropped, so the next tick must find Powah
        // absent and change no rate.
        server.stop();
        ModList.get().setLoaded("powah", false);
        tick(SERVER, START, NETHER);
        assertEquals(baseline, StandInServer.rates());
        tick(SERVER, END, NETHER);

        // A second stop after Powah is loaded again must let the next tick find Powah and scale by
        // 2.0.
        server.stop();
        ModList.get().setLoaded("powah", true);
        tick(SERVER, START, NETHER);
        assertEquals(expected(2.0, "", 2.0), StandInServer.rates());
        tick(SERVER, END, NETHER);
    }

    @Test
    void badEntriesAreSkippedOnTheirOwn() throws IOException {
        List<String> entries = List.of("minecraft:a", "=2.0", "minecraft:b=", "Bad:Id=2.0",
                "minecraft:c=abc", "minecraft:d=NaN", "minecraft:e=Infinity", "minecraft:f=-1",
                "minecraft:g=1000.5", "minecraft:the_nether=2.0", "minecraft:the_nether=3.0");
        configure("default_multiplier = 5.0", "dimension_multipliers = [\""
                + String.join("\", \"", entries) + "\"]");
        // The host's element validator keeps only the two well-formed nether entries from the
        // file.
        assertEquals(List.of("minecraft:the_nether=2.0", "minecraft:the_nether=3.0"),
                DimensionPowahConfig.DIMENSION_MULTIPLIERS.get());

        // parseEntries on its own, past the host's element validator.
        DimensionPowahConfig.DIMENSION_MULTIPLIERS.set(entries);
        // Posts the reload event directly rather than calling server.reload, which would read the
        // file again and replace the list just set.
        ModConfig config = ModLoadingContext.get().getConfigs().get(0);
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(config));
        DimensionPowahConfig.Snapshot snapshot = DimensionPowahConfig.snapshot();
        // Of the two nether entries the later one, 3.0, wins.
        assertEquals(3.0, snapshot.multiplierFor("furnators", id(NETHER)));
        for (String dimension : List.of("a", "b", "c", "d", "e", "f", "g")) {
            // Each malformed, non-finite, negative or too-large entry is dropped without affecting
            // the others, and its dimension takes the default 5.0.
            assertEquals(5.0, snapshot.multiplierFor("furnators", id("minecraft:" + dimension)));
        }
    }

    @Test
    void anyValueOtherThanOneMakesTheSnapshotActive() throws IOException {
        configure();
        // An empty section leaves every multiplier at 1.0, and an explicit 1.0 counts the same.
        assertFalse(DimensionPowahConfig.snapshot().active);
        configure("reactor_dimension_multipliers = [\"minecraft:the_end=1.0\"]");
        assertFalse(DimensionPowahConfig.snapshot().active);

        configure("reactor_dimension_multipliers = [\"minecraft:the_end=0.0\"]");
        assertTrue(DimensionPowahConfig.snapshot().active);
        configure("dimension_multipliers = [\"minecraft:the_end=0.0\"]");
        assertTrue(DimensionPowahConfig.snapshot().active);
        tick(SERVER, START, "minecraft:the_end");
        // A multiplier of 0.0 scales every rate down to 0.
        assertEquals(expected(0.0, "", 0.0), StandInServer.rates());
        tick(SERVER, END, "minecraft:the_end");
        configure("default_multiplier = 0.0", "dimension_multipliers = []");
        // A default of 0.0 with empty lists still makes the snapshot active.
        assertTrue(DimensionPowahConfig.snapshot().active);
    }

    @Test
    void scaledRoundsAndCaps() {
        // 3 × 0.5 = 1.5 rounds to 2; a rate or multiplier of zero or below gives 0.
        assertEquals(2L, PowahGenerationAccess.scaled(3L, 0.5));
        assertEquals(0L, PowahGenerationAccess.scaled(0L, 2.0));
        assertEquals(0L, PowahGenerationAccess.scaled(-5L, 2.0));
        assertEquals(0L, PowahGenerationAccess.scaled(5L, 0.0));
        assertEquals(0L, PowahGenerationAccess.scaled(5L, -1.0));
        // (MAX / 2) × 4 would overflow, so the result is capped at Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, PowahGenerationAccess.scaled(Long.MAX_VALUE / 2, 4.0));
    }

    @Test
    void clientTicksAndMissedEndsLeaveNoStrayValue() throws IOException {
        configure("dimension_multipliers = [\"minecraft:the_nether=2.0\"]");
        // Ticks on the client side must not touch the rates.
        tick(CLIENT, START, NETHER);
        assertEquals(baseline, StandInServer.rates());

        tick(SERVER, START, NETHER);
        // A second START without an END must scale from the baseline again, giving 2×, not 4×.
        tick(SERVER, START, NETHER);
        assertEquals(expected(2.0, "", 2.0), StandInServer.rates());
        // A START in an unscaled dimension restores the baseline even though the nether tick never
        // got its END.
        tick(SERVER, START, "minecraft:overworld");
        assertEquals(baseline, StandInServer.rates());
        tick(SERVER, END, "minecraft:overworld");
    }

    /**
     * Replaces the whole file under the generation section and reloads it, so any key not given
     * here falls back to its default.
     */
    private static void configure(String... lines) throws IOException {
        Files.writeString(configDir.resolve("dimensionpowah.toml"),
                "[generation]\n" + String.join("\n", lines) + "\n");
        server.reload();
    }

    private static void tick(LogicalSide side, TickEvent.Phase phase, String dimension) {
        // Builds a new level for each tick; the dimension key is its only state.
        ServerLevel level = new ServerLevel(new ResourceKey<>(id(dimension)));
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(side, phase, level));
    }

    private static ResourceLocation id(String dimension) {
        // Gives null for an id that the stub parser refuses.
        return ResourceLocation.m_135820_(dimension);
    }

    /**
     * The baselines scaled by multiplier, and by generatorMultiplier for one generator.
     */
    private static Map<String, Map<String, Long>> expected(double multiplier, String generator,
                                                           double generatorMultiplier) {
        // Calls the mod's own scaled method, so the rounding and capping in the expected map match
        // the mod exactly.
        Map<String, Map<String, Long>> expected = new HashMap<>();
        baseline.forEach((name, tiers) -> {
            Map<String, Long> scaled = new HashMap<>();
            tiers.forEach((tier, rate) -> scaled.put(tier, PowahGenerationAccess.scaled(rate,
                    name.equals(generator) ? generatorMultiplier : multiplier)));
            expected.put(name, scaled);
        });
        return expected;
    }
}
