package com.zenmelor.shieldgenerators;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Puts a config value that a test changed back to its default. */
final class ConfigTestSupport {
    private ConfigTestSupport() {
    }

    static <T> void reset(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }
}
