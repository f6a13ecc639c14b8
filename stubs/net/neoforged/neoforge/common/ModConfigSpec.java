// Stand-in for NeoForge's ModConfigSpec: named values that start at their defaults and, when set
// as the in-game config screen sets them, stay within their ranges.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.UnaryOperator;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        /** The comment goes to the next value defined. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, comment, defaultValue, value -> Math.clamp(value, min, max)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, comment, defaultValue, value -> Math.clamp(value, min, max)));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, defaultValue));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private final UnaryOperator<T> correction;
        private T value;

        ConfigValue(String path, String comment, T defaultValue, UnaryOperator<T> correction) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.correction = correction;
            this.value = defaultValue;
        }

        /**
         * Returns a single String here, while NeoForge's getPath returns the path as a list of its
         * parts.
         */
        public String getPath() {
            return path;
        }

        /**
         * Returns the default until set, with no config file behind it, while NeoForge's get
         * throws before its config is loaded.
         */
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** A value outside the range is brought to its nearest end. */
        public void set(T value) {
            this.value = correction.apply(value);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(String path, String comment, double defaultValue, UnaryOperator<Double> correction) {
            super(path, comment, defaultValue, correction);
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(String path, String comment, int defaultValue, UnaryOperator<Integer> correction) {
            super(path, comment, defaultValue, correction);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, UnaryOperator.identity());
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }
}
