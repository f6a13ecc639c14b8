// Stand-in for NeoForge's PayloadRegistrar: keeps each payload type's codec and handler by id.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> PLAY_TO_CLIENT = new HashMap<>();
    private final String version;

    /**
     * The version is only stored with each registration and never compared, while NeoForge checks
     * it against the other side's when connecting.
     */
    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (PLAY_TO_CLIENT.putIfAbsent(type.id(), new Registration<>(version, codec, handler)) != null) {
            throw new IllegalStateException("Duplicate payload registration " + type.id());
        }
        return this;
    }

    /** The codec and handler registered for the id, or null. */
    @Nullable
    public static Registration<?> playToClient(ResourceLocation id) {
        return PLAY_TO_CLIENT.get(id);
    }

    public record Registration<T extends CustomPacketPayload>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }
}
