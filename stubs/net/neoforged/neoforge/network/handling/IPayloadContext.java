// Stand-in for NeoForge's IPayloadContext: who a payload arrived for.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
