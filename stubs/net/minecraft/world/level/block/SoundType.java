// Stand-in for Minecraft 1.21.1's SoundType.
package net.minecraft.world.level.block;

/**
 * Holds only volume and pitch, without vanilla's break, step, place, hit and fall sound events.
 */
public record SoundType(float volume, float pitch) {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);
}
