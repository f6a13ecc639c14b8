// Stand-in for NeoForge's DeferredHolder: a registry entry by name, resolved once registered.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    @Nullable
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation name) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, name));
    }

    /** Throws until the registry's RegisterEvent has run. */
    @Override
    public T get() {
        // NeoForge's get() first looks the key up in its registry, but this stub returns only what
        // bind stored, so a holder that was never bound keeps throwing.
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return value;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    void bind(Registry<R> registry) {
        @SuppressWarnings("unchecked")
        T registered = (T) registry.get(key.location());
        value = registered;
    }
}
