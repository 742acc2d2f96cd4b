/*
 * Defines the Forge config spec: a global default multiplier, a shared per-dimension list, and one
 * override list per Powah generator type. It turns the loaded values into an immutable Snapshot.
 * onConfigLoad triggers reload, which parses every list, skips malformed entries and publishes a
 * new Snapshot through a volatile field that readers fetch with snapshot(). A Snapshot picks a
 * multiplier from the generator override first, then the shared entry, then the default, and
 * records whether any value differs from 1.0.
 */
package cn.ixvemex.dimensionpowah;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Forge 标准 TOML 配置。
 *
 * <p>通用列表可覆盖全部发电机；下方的发电机专属列表优先级更高，
 * 便于单独调整某一类发电机而不影响其他发电机。
 */
public final class DimensionPowahConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.DoubleValue DEFAULT_MULTIPLIER;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DIMENSION_MULTIPLIERS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FURNATOR_DIMENSION_MULTIPLIERS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MAGMATOR_DIMENSION_MULTIPLIERS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> REACTOR_DIMENSION_MULTIPLIERS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SOLAR_PANEL_DIMENSION_MULTIPLIERS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> THERMO_GENERATOR_DIMENSION_MULTIPLIERS;

    public static final ForgeConfigSpec SPEC;
    /**
     * Starts as INACTIVE, with every multiplier at 1.0 and active false, until the first config
     * load. It is volatile so tick threads see each Snapshot published by reload without locking.
     */
    private static volatile Snapshot snapshot = Snapshot.INACTIVE;

    static {
        BUILDER.comment("Dimension Powah generation settings.",
                "Multiplier 1.0 keeps Powah's normal output; 0.0 disables generation.")
                .push("generation");

        DEFAULT_MULTIPLIER = BUILDER
                .comment("Fallback multiplier for dimensions not listed below.")
                .defineInRange("default_multiplier", 1.0D, 0.0D, 1000.0D);

        // Each entry is a string checked by isValidEntry. The default lists the three vanilla
        // dimensions at 1.0, which leaves output unchanged.
        DIMENSION_MULTIPLIERS = BUILDER
                .comment("Shared fallback entries, written as dimension_id=multiplier.",
                        "A generator-specific entry below overrides the shared value.",
                        "Example: minecraft:the_nether=2.0")
                .defineListAllowEmpty("dimension_multipliers",
                        List.of("minecraft:overworld=1.0",
                                "minecraft:the_nether=1.0",
                                "minecraft:the_end=1.0"),
                        value -> value instanceof String string && isValidEntry(string));

        FURNATOR_DIMENSION_MULTIPLIERS = defineGeneratorList(
                "furnator_dimension_multipliers", "Furnator");
        MAGMATOR_DIMENSION_MULTIPLIERS = defineGeneratorList(
                "magmator_dimension_multipliers", "Magmator");
        REACTOR_DIMENSION_MULTIPLIERS = defineGeneratorList(
                "reactor_dimension_multipliers", "Reactor");
        SOLAR_PANEL_DIMENSION_MULTIPLIERS = defineGeneratorList(
                "solar_panel_dimension_multipliers", "Solar Panel");
        THERMO_GENERATOR_DIMENSION_MULTIPLIERS = defineGeneratorList(
                "thermo_generator_dimension_multipliers", "Thermo Generator");

        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    private DimensionPowahConfig() {}

    /**
     * Each generator list starts empty, so by default only the shared list and the default
     * multiplier apply.
     */
    private static ForgeConfigSpec.ConfigValue<List<? extends String>> defineGeneratorList(
            String key, String generatorName) {
        return BUILDER
                .comment(generatorName + "-only overrides, written as dimension_id=multiplier.",
                        "Example: minecraft:the_nether=2.0")
                .defineListAllowEmpty(key, List.of(),
                        value -> value instanceof String string && isValidEntry(string));
    }

    /**
     * The spec check ignores events for other configs, so reload runs only for this mod's file.
     */
    public static void onConfigLoad(ModConfigEvent event) {
        if (event.getConfig().getSpec() == SPEC) {
            reload();
        }
    }

    /**
     * Holds one config load and never changes after construction. Its maps are the Map.copyOf
     * results built by reload.
     */
    static final class Snapshot {
        private static final Snapshot INACTIVE = new Snapshot(1.0D, Map.of(), Map.of(), false);

        private final double defaultMultiplier;
        private final Map<ResourceLocation, Double> sharedDimensionMultipliers;
        private final Map<String, Map<ResourceLocation, Double>> generatorDimensionMultipliers;
        /**
         * False when the default and every listed multiplier are exactly 1.0, which lets
         * PowahGenerationAccess.apply return before touching Powah.
         */
        final boolean active;

        private Snapshot(double defaultMultiplier,
                         Map<ResourceLocation, Double> sharedDimensionMultipliers,
                         Map<String, Map<ResourceLocation, Double>> generatorDimensionMultipliers,
                         boolean active) {
            this.defaultMultiplier = defaultMultiplier;
            this.sharedDimensionMultipliers = sharedDimensionMultipliers;
            this.generatorDimensionMultipliers = generatorDimensionMultipliers;
            this.active = active;
        }

        /**
         * Example: shared the_nether=2.0 with a reactors override the_nether=0.5 gives reactors
         * 0.5 and furnators 2.0 in the Nether, while a dimension listed nowhere gets
         * defaultMultiplier.
         */
        double multiplierFor(String generator, ResourceLocation dimension) {
            Map<ResourceLocation, Double> generatorValues =
                    generatorDimensionMultipliers.get(generator);
            if (generatorValues != null) {
                Double specific = generatorValues.get(dimension);
                if (specific != null) {
                    return specific;
                }
            }

            Double shared = sharedDimensionMultipliers.get(dimension);
            return shared != null ? shared : defaultMultiplier;
        }
    }

    static Snapshot snapshot() {
        return snapshot;
    }

    /**
     * Synchronized so concurrent config events build snapshots one at a time. The Snapshot is
     * published in a single write, so readers see either the whole old one or the whole new one.
     */
    private static synchronized void reload() {
        double fallback = clamp(DEFAULT_MULTIPLIER.get());
        Map<ResourceLocation, Double> shared =
                parseEntries(DIMENSION_MULTIPLIERS.get());
        Map<String, Map<ResourceLocation, Double>> generators = new HashMap<>();

        // These keys must match GENERATOR_KEYS in PowahGenerationAccess, because multiplierFor
        // looks up overrides by these exact strings.
        addGeneratorEntries(generators, "furnators", FURNATOR_DIMENSION_MULTIPLIERS.get());
        addGeneratorEntries(generators, "magmators", MAGMATOR_DIMENSION_MULTIPLIERS.get());
        addGeneratorEntries(generators, "reactors", REACTOR_DIMENSION_MULTIPLIERS.get());
        addGeneratorEntries(generators, "solar_panels", SOLAR_PANEL_DIMENSION_MULTIPLIERS.get());
        addGeneratorEntries(generators, "thermo_generators",
                THERMO_GENERATOR_DIMENSION_MULTIPLIERS.get());

        // Example: default 1.0, shared overworld=1.0 and the_nether=1.0, with empty overrides,
        // give active=false. Changing the Nether to 2.0 makes it true.
        boolean active = isNonDefault(fallback) || hasNonDefault(shared)
                || hasNonDefaultGenerator(generators);
        snapshot = new Snapshot(fallback, Map.copyOf(shared), Map.copyOf(generators), active);
    }

    /**
     * An empty or fully invalid list adds no map, so multiplierFor falls through to the shared
     * value for that generator.
     */
    private static void addGeneratorEntries(Map<String, Map<ResourceLocation, Double>> target,
                                            String generator, List<? extends String> entries) {
        Map<ResourceLocation, Double> parsed = parseEntries(entries);
        if (!parsed.isEmpty()) {
            target.put(generator, parsed);
        }
    }

    private static Map<ResourceLocation, Double> parseEntries(List<? extends String> entries) {
        if (entries.isEmpty()) {
            return Map.of();
        }

        Map<ResourceLocation, Double> parsed = new HashMap<>();
        for (String entry : entries) {
            int separator = entry.indexOf('=');
            // An index of -1 (no '=') or 0 (empty id) is skipped, and so is a trailing '=' (empty
            // value). For "minecraft:the_nether=2.0" the '=' sits at index 20, which yields the id
            // "minecraft:the_nether" and the value 2.0.
            if (separator <= 0 || separator == entry.length() - 1) {
                continue;
            }

            // Entries for which m_135820_ returns null are dropped.
            ResourceLocation dimension = ResourceLocation.m_135820_(
                    entry.substring(0, separator).trim());
            if (dimension == null) {
                continue;
            }

            try {
                double multiplier = Double.parseDouble(entry.substring(separator + 1).trim());
                // Values outside 0..1000, NaN and infinities are dropped. A later entry for the
                // same dimension overwrites an earlier one.
                if (Double.isFinite(multiplier) && multiplier >= 0.0D && multiplier <= 1000.0D) {
                    parsed.put(dimension, multiplier);
                }
            } catch (NumberFormatException ignored) {
                // 保持其他配置项继续生效；非法项仅被跳过。
            }
        }
        return parsed.isEmpty() ? Map.of() : Map.copyOf(parsed);
    }

    /**
     * Runs the same checks as parseEntries but returns a boolean, so the list validators accept
     * only entries that would parse.
     */
    private static boolean isValidEntry(String entry) {
        int separator = entry.indexOf('=');
        if (separator <= 0 || separator == entry.length() - 1) {
            return false;
        }

        ResourceLocation dimension = ResourceLocation.m_135820_(entry.substring(0, separator).trim());
        if (dimension == null) {
            return false;
        }

        try {
            double multiplier = Double.parseDouble(entry.substring(separator + 1).trim());
            return Double.isFinite(multiplier) && multiplier >= 0.0D && multiplier <= 1000.0D;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Uses an exact comparison, so 1.0000001 still counts as a change.
     */
    private static boolean isNonDefault(double multiplier) {
        return multiplier != 1.0D;
    }

    private static boolean hasNonDefault(Map<ResourceLocation, Double> values) {
        for (double value : values.values()) {
            if (isNonDefault(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasNonDefaultGenerator(
            Map<String, Map<ResourceLocation, Double>> generators) {
        for (Map<ResourceLocation, Double> values : generators.values()) {
            if (hasNonDefault(values)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the default multiplier within 0..1000, the range the spec declares for it.
     */
    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1000.0D, value));
    }
}
