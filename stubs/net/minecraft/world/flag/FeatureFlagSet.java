// Stand-in for Minecraft 1.21.1's FeatureFlagSet: the experimental features a content piece needs.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
}
