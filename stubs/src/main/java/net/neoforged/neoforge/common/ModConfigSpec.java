// Stand-in for NeoForge's ModConfigSpec (net.neoforged.neoforge.common), written from the mod's callers.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Writes the defaults when the file is missing, reads it, and rewrites it when a value had to be corrected. */
    @Override
    public synchronized void load(Path file) {
        // In NeoForge the config tracker, not the spec, reads and writes the file; here the spec
        // does both.
        if (!Files.exists(file)) {
            values.forEach(ConfigValue::reset);
            write(file);
        }
        CommentedConfig read = new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR);
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            corrected |= !value.accept(read.get(value.path));
        }
        if (corrected) {
            write(file);
        }
    }

    private void write(Path file) {
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            config.set(value.path, value.get());
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new TomlWriter().write(config, file, WritingMode.REPLACE);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(split(path), defaultValue, takeComment(), o -> o instanceof Boolean));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            String text = takeComment();
            String range = "Range: " + min + " ~ " + max;
            return add(new IntValue(split(path), defaultValue, text == null ? range : text + "\n" + range, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            // One invalid element resets the whole list to its default here, while NeoForge's
            // correction drops only the invalid elements.
            return add(new ConfigValue<List<? extends T>>(path, List.copyOf(defaultValue), takeComment(),
                o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private String takeComment() {
            String text = comment;
            comment = null;
            return text;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
            this.value = defaultValue;
        }

        public T get() {
            // Before any load this gives the default; NeoForge throws IllegalStateException when
            // the config is not loaded yet.
            return value;
        }

        void reset() {
            value = defaultValue;
        }

        /** Takes the read value when valid, else falls back to the default; returns false when corrected. */
        @SuppressWarnings("unchecked")
        boolean accept(Object raw) {
            if (!validator.test(raw)) {
                value = defaultValue;
                return false;
            }
            value = (T) (raw instanceof List<?> list ? List.copyOf(list) : raw);
            return true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment, Predicate<Object> validator) {
            super(path, defaultValue, comment, validator);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, o -> o instanceof Integer i && i >= min && i <= max);
            this.min = min;
            this.max = max;
        }

        /** A whole number out of range is clamped to the nearest bound; a value of another type falls back to the default. */
        @Override
        boolean accept(Object raw) {
            if (raw instanceof Integer i && (i < min || i > max)) {
                super.accept(Math.max(min, Math.min(max, i)));
                return false;
            }
            return super.accept(raw);
        }
    }
}
