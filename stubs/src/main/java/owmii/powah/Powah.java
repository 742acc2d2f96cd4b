package owmii.powah;

/**
 * Stand-in for the Powah mod (host code, not this mod's): only its generator rate config, with
 * baselines made up for testing. Powah's generators read these fields as they generate.
 */
public final class Powah {
    private static final Config CONFIG = new Config();

    private Powah() {
    }

    public static Config config() {
        return CONFIG;
    }

    public static final class Config {
        public final Generators generators = new Generators();
    }

    public static final class Generators {
        public final Generator furnators = new Generator(10L);
        public final Generator magmators = new Generator(15L);
        public final Generator reactors = new Generator(30L);
        public final Generator solar_panels = new Generator(3L);
        public final Generator thermo_generators = new Generator(5L);
    }

    public static final class Generator {
        public final GenerationRates generation_rates;

        private Generator(long starter) {
            generation_rates = new GenerationRates(starter);
        }
    }

    /**
     * Energy per tick of each tier.
     */
    public static final class GenerationRates {
        public long starter;
        public long basic;
        public long hardened;
        public long blazing;
        public long niotic;
        public long spirited;
        public long nitro;

        private GenerationRates(long starter) {
            this.starter = starter;
            basic = starter * 2L;
            hardened = starter * 4L;
            blazing = starter * 8L;
            niotic = starter * 16L;
            spirited = starter * 32L;
            nitro = starter * 64L;
        }
    }
}
