// Stand-in for NeoForge's PacketDistributor: sends a payload as bytes through its registered
// codec to the clients of the players within view distance of a chunk, where its handler runs.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Chunks a player tracks around the one it stands in. */
    public static final int VIEW_DISTANCE = 10;

    private PacketDistributor() {
    }

    /**
     * Reaches each player within a fixed square of VIEW_DISTANCE chunks around where the player
     * stands, not the chunks the server has that player tracking. It also runs the handler at once
     * on the calling thread, where NeoForge sends the payload over the connection.
     */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            ChunkPos playerChunk = new ChunkPos(BlockPos.containing(player.position()));
            if (player.client != null && Math.max(Math.abs(playerChunk.x - chunkPos.x), Math.abs(playerChunk.z - chunkPos.z)) <= VIEW_DISTANCE) {
                deliver(player.client, payload);
                for (CustomPacketPayload extra : payloads) {
                    deliver(player.client, extra);
                }
            }
        }
    }

    private static void deliver(Minecraft client, CustomPacketPayload payload) {
        deliver(client, payload, PayloadRegistrar.playToClient(payload.type().id()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Minecraft client, CustomPacketPayload payload, PayloadRegistrar.Registration<T> registration) {
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        ((StreamEncoder<RegistryFriendlyByteBuf, T>) registration.codec()).encode(buffer, (T) payload);
        T received = ((StreamDecoder<RegistryFriendlyByteBuf, T>) registration.codec()).decode(buffer);
        registration.handler().handle(received, () -> client.player);
    }
}
