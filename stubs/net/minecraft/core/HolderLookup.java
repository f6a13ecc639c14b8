// Stand-in for Minecraft 1.21.1's HolderLookup; the mod passes its Provider through to saving and
// loading without reading it.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
