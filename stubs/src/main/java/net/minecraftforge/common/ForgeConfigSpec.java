/*
 * Holds each entry's path, default, comment lines and validator for the host to use; unlike Forge,
 * whose spec checks and corrects the loaded values itself, this stub leaves the range and element
 * checks to the host.
 */
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for Forge's ForgeConfigSpec (host code, not the mod's). It keeps each entry's path,
 * default, comment lines and range or element validator, so that the host can write and read the
 * TOML file.
 */
public final class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, List<String>> sectionComments;

    private ForgeConfigSpec(List<ConfigValue<?>> values,
                            Map<List<String>, List<String>> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public Map<List<String>, List<String>> getSectionComments() {
        return sectionComments;
    }

    public static final class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, List<String>> sectionComments = new HashMap<>();
        private List<String> comment = List.of();

        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            sectionComments.put(List.copyOf(section), takeComment());
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            DoubleValue value = new DoubleValue(path(key), defaultValue, takeComment(), min, max);
            values.add(value);
            return value;
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(
                String key, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            ConfigValue<List<? extends T>> value =
                    new ConfigValue<>(path(key), defaultValue, takeComment(), elementValidator);
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values, sectionComments);
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(section);
            path.add(key);
            return List.copyOf(path);
        }

        private List<String> takeComment() {
            List<String> taken = comment;
            comment = List.of();
            return taken;
        }
    }

    /**
     * One entry. get() gives the loaded value, or the default before any load.
     */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final List<String> comment;
        private final Predicate<Object> elementValidator;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, List<String> comment,
                    Predicate<Object> elementValidator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.elementValidator = elementValidator;
        }

        /**
         * Gives the default until set is called, whereas Forge's get throws if the config has not
         * been loaded yet.
         */
        public T get() {
            T loaded = value;
            return loaded != null ? loaded : defaultValue;
        }

        /**
         * Called by the host with the value it loaded.
         */
        public void set(T value) {
            this.value = value;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getComment() {
            return comment;
        }

        /**
         * The element validator of a list entry; null for other entries.
         */
        public Predicate<Object> getElementValidator() {
            return elementValidator;
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, List<String> comment,
                    double min, double max) {
            super(path, defaultValue, comment, null);
            this.min = min;
            this.max = max;
        }

        public boolean inRange(double candidate) {
            return candidate >= min && candidate <= max;
        }
    }
}
