/*
 * Loads the mod, its config and the reload event the way a server would, and lets tests and a
 * console drive ticks and stops; unlike a real server, it ticks one dimension only when asked,
 * posting a START event and then an END event.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import cn.ixvemex.dimensionpowah.DimensionPowah;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import owmii.powah.Powah;

/**
 * Stand-in for the Forge dedicated server (host code, not the mod's). It loads the mod and its
 * config files as Forge does, then takes commands from standard input: tick, reload, stop.
 */
public final class StandInServer {
    static {
        // The mod's INFO lines show on the console, as on a server.
        System.setProperty("org.apache.logging.log4j.level", "INFO");
    }

    private static final Logger LOGGER = LogManager.getLogger("StandInServer");

    private final Path configDir;

    public StandInServer(Path configDir) {
        this.configDir = configDir;
    }

    /**
     * Checks mods.toml against the mod's @Mod id, marks the mods loaded, constructs the mod, then
     * loads each config it registered and posts the first-load event.
     */
    public void start() throws IOException {
        String modId;
        try (InputStream in = StandInServer.class.getResourceAsStream("/META-INF/mods.toml")) {
            if (in == null) {
                throw new IllegalStateException("META-INF/mods.toml is not on the class path");
            }
            Config modsToml = new TomlParser().parse(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            List<Config> mods = modsToml.get("mods");
            modId = mods.get(0).get("modId");
        }
        String annotated = DimensionPowah.class.getAnnotation(Mod.class).value();
        if (!annotated.equals(modId)) {
            throw new IllegalStateException(
                    "mods.toml names " + modId + " but @Mod names " + annotated);
        }
        ModList.get().setLoaded(modId, true);
        try {
            Class.forName("owmii.powah.Powah");
            ModList.get().setLoaded("powah", true);
        } catch (ClassNotFoundException absent) {
            LOGGER.info("Powah is not on the class path");
        }

        new DimensionPowah();
        loadConfigs(ModConfigEvent.Loading::new);
        LOGGER.info("Loaded {} from {}", modId, configDir.toAbsolutePath());
    }

    /**
     * Reads every config file again and posts the reload event, as Forge does when a file changes.
     */
    public void reload() {
        loadConfigs(ModConfigEvent.Reloading::new);
    }

    private void loadConfigs(Function<ModConfig, ModConfigEvent> event) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            load(config);
            FMLJavaModLoadingContext.get().getModEventBus().post(event.apply(config));
        }
    }

    /**
     * Writes a missing file with defaults and comments; otherwise loads each value, falling back
     * to the default where it is missing or out of range, and leaving out refused list elements.
     */
    @SuppressWarnings("unchecked")
    private void load(ModConfig modConfig) {
        Path file = configDir.resolve(modConfig.getFileName());
        boolean exists = Files.exists(file);
        ForgeConfigSpec spec = modConfig.getSpec();
        try (CommentedFileConfig toml = CommentedFileConfig.builder(file)
                .preserveInsertionOrder().build()) {
            if (exists) {
                // An existing file is only read: bad values fall back to the default in memory,
                // and the file is never written again, whereas Forge corrects such a file and
                // saves it.
                toml.load();
            }
            for (ForgeConfigSpec.ConfigValue<?> value : spec.getValues()) {
                Object loaded = exists
                        ? check(file, value, toml.get(value.getPath())) : value.getDefault();
                ((ForgeConfigSpec.ConfigValue<Object>) value).set(loaded);
                if (!exists) {
                    toml.set(value.getPath(), loaded);
                    toml.setComment(value.getPath(), comment(value.getComment()));
                }
            }
            if (!exists) {
                for (Map.Entry<List<String>, List<String>> section
                        : spec.getSectionComments().entrySet()) {
                    toml.setComment(section.getKey(), comment(section.getValue()));
                }
                Files.createDirectories(configDir);
                toml.save();
                LOGGER.info("Wrote {} with its defaults", file);
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot write " + file, error);
        }
    }

    private static Object check(Path file, ForgeConfigSpec.ConfigValue<?> value, Object raw) {
        String key = String.join(".", value.getPath());
        if (value instanceof ForgeConfigSpec.DoubleValue range) {
            if (raw instanceof Number number && range.inRange(number.doubleValue())) {
                return number.doubleValue();
            }
        } else if (raw instanceof List<?> list) {
            List<Object> kept = new ArrayList<>();
            for (Object element : list) {
                if (value.getElementValidator().test(element)) {
                    kept.add(element);
                } else {
                    LOGGER.warn("{}: left out {} from {}: not a valid entry", file, element, key);
                }
            }
            return kept;
        }
        LOGGER.warn("{}: {} is missing or invalid ({}); using the default {}",
                file, key, raw, value.getDefault());
        return value.getDefault();
    }

    private static String comment(List<String> lines) {
        return lines.isEmpty() ? null : " " + String.join("\n ", lines);
    }

    /**
     * Posts a server-side tick START and END for the dimension, printing every rate that Powah's
     * generators read during the tick and after it.
     */
    public void tick(String dimensionId) {
        ResourceLocation dimension = ResourceLocation.m_135820_(dimensionId);
        if (dimension == null) {
            System.out.println("Invalid dimension id: " + dimensionId);
            return;
        }
        ServerLevel level = new ServerLevel(new ResourceKey<>(dimension));
        MinecraftForge.EVENT_BUS.post(
                new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
        printRates("During the tick of " + dimension);
        MinecraftForge.EVENT_BUS.post(
                new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        printRates("After the tick");
    }

    private static void printRates(String heading) {
        System.out.println(heading + ":");
        if (!ModList.get().isLoaded("powah")) {
            System.out.println("  Powah is not loaded");
            return;
        }
        rates().forEach((generator, tiers) -> System.out.println("  " + generator + ": " + tiers));
    }

    /**
     * Every tier's rate by generator, as Powah's generators read them.
     */
    public static Map<String, Map<String, Long>> rates() {
        Map<String, Map<String, Long>> rates = new LinkedHashMap<>();
        try {
            for (Field generator : Powah.Generators.class.getFields()) {
                Object values = ((Powah.Generator) generator.get(Powah.config().generators))
                        .generation_rates;
                Map<String, Long> tiers = new LinkedHashMap<>();
                for (Field tier : Powah.GenerationRates.class.getFields()) {
                    tiers.put(tier.getName(), tier.getLong(values));
                }
                rates.put(generator.getName(), tiers);
            }
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
        return rates;
    }

    public void stop() {
        // Forge's ServerStoppedEvent carries the server, while this one carries nothing.
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        System.out.println("Server stopped");
    }

    /**
     * Argument: the config folder, config by default. Commands, one a line: tick DIMENSION,
     * reload, stop. End of input ends the program.
     */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "config"));
        server.start();
        BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("tick") && words.length == 2) {
                server.tick(words[1]);
            } else if (words[0].equals("reload") && words.length == 1) {
                server.reload();
            } else if (words[0].equals("stop") && words.length == 1) {
                server.stop();
            } else if (!words[0].isEmpty()) {
                System.out.println("Unknown command: " + line.trim()
                        + " (commands: tick DIMENSION, reload, stop)");
            }
        }
    }
}
