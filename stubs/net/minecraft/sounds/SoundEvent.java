// Stand-in for Minecraft 1.21.1's SoundEvent.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location, float fixedRange, boolean variableRange) {
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        // Stores 16 as the range, where the game leaves the fixed range empty.
        return new SoundEvent(location, 16.0F, true);
    }
}
