// Stand-in for Minecraft 1.21.1's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent CONDUIT_ACTIVATE = vanilla("block.conduit.activate");
    public static final SoundEvent BEACON_ACTIVATE = vanilla("block.beacon.activate");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = vanilla("block.amethyst_block.chime");

    private SoundEvents() {
    }

    private static SoundEvent vanilla(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
