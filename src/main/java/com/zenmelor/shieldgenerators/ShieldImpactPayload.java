/*
 * Carries one shield impact from the server to the clients that track the generator's chunk and
 * replays it there. The server-side send call turns a ShieldImpact into a payload, narrowing its
 * doubles to floats, and the codec writes and reads the fields in one fixed order. On the client,
 * handle finds the generator block entity at the sent position and passes it an impact rebuilt
 * from the payload. Payloads are registered under protocol version "1" for play-phase
 * server-to-client traffic only.
 */
package com.zenmelor.shieldgenerators;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

record ShieldImpactPayload(
        BlockPos generatorPos,
        float x,
        float y,
        float z,
        int face,
        float normalX,
        float normalY,
        float normalZ,
        long gameTime,
        float minX,
        float minY,
        float minZ,
        float maxX,
        float maxY,
        float maxZ,
        float strength
) implements CustomPacketPayload {
    static final Type<ShieldImpactPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(ExampleMod.MODID, "shield_impact"));
    /**
     * The buffer carries no field tags, so write and read must keep the same field order and types
     * or every later field is misread.
     */
    static final StreamCodec<RegistryFriendlyByteBuf, ShieldImpactPayload> STREAM_CODEC = StreamCodec.of(ShieldImpactPayload::write, ShieldImpactPayload::read);

    static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, STREAM_CODEC, ShieldImpactPayload::handle);
    }

    static void send(ServerLevel level, BlockPos generatorPos, ShieldGeneratorBlockEntity.ShieldImpact impact) {
        // Only players whose clients track the chunk containing the generator receive the impact;
        // players outside that range get nothing.
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(generatorPos), fromImpact(generatorPos, impact));
    }

    private static ShieldImpactPayload fromImpact(BlockPos generatorPos, ShieldGeneratorBlockEntity.ShieldImpact impact) {
        // The bounds are flattened into six floats because the codec writes only primitive fields
        // and a block position.
        AABB surfaceBounds = impact.surfaceBounds();
        // Each double is narrowed to float, so large world coordinates lose their fractional part;
        // near 30,000,000 floats are spaced 2 apart, so 30000000.3 arrives as 30000000.
        return new ShieldImpactPayload(
                generatorPos,
                (float) impact.x(),
                (float) impact.y(),
                (float) impact.z(),
                impact.face(),
                (float) impact.normalX(),
                (float) impact.normalY(),
                (float) impact.normalZ(),
                impact.gameTime(),
                (float) surfaceBounds.minX,
                (float) surfaceBounds.minY,
                (float) surfaceBounds.minZ,
                (float) surfaceBounds.maxX,
                (float) surfaceBounds.maxY,
                (float) surfaceBounds.maxZ,
                (float) impact.strength()
        );
    }

    private static void write(RegistryFriendlyByteBuf buffer, ShieldImpactPayload payload) {
        buffer.writeBlockPos(payload.generatorPos);
        buffer.writeFloat(payload.x);
        buffer.writeFloat(payload.y);
        buffer.writeFloat(payload.z);
        // The face travels as a single byte and readByte returns it signed, so only values from
        // -128 to 127 survive the round trip unchanged.
        buffer.writeByte(payload.face);
        buffer.writeFloat(payload.normalX);
        buffer.writeFloat(payload.normalY);
        buffer.writeFloat(payload.normalZ);
        // A var-long takes fewer bytes for smaller values than a fixed eight-byte long.
        buffer.writeVarLong(payload.gameTime);
        buffer.writeFloat(payload.minX);
        buffer.writeFloat(payload.minY);
        buffer.writeFloat(payload.minZ);
        buffer.writeFloat(payload.maxX);
        buffer.writeFloat(payload.maxY);
        buffer.writeFloat(payload.maxZ);
        buffer.writeFloat(payload.strength);
    }

    private static ShieldImpactPayload read(RegistryFriendlyByteBuf buffer) {
        // Arguments are read in exactly the order write emits them, which is also the record's
        // component order.
        return new ShieldImpactPayload(
                buffer.readBlockPos(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readByte(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarLong(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    private static void handle(ShieldImpactPayload payload, IPayloadContext context) {
        Player player = context.player();
        Level level = player.level();

        // Any handler call on a server-side level returns at once, so the impact is recorded only
        // in a client world.
        if (!level.isClientSide()) {
            return;
        }

        BlockEntity blockEntity = level.getBlockEntity(payload.generatorPos);
        // If the chunk is not loaded or the block is no longer a shield generator, the impact is
        // dropped without error.
        if (blockEntity instanceof ShieldGeneratorBlockEntity shieldGenerator) {
            shieldGenerator.clientRecordImpact(payload.toImpact());
        }
    }

    /**
     * The floats widen back to doubles here, but precision lost on sending is not restored.
     */
    private ShieldGeneratorBlockEntity.ShieldImpact toImpact() {
        return new ShieldGeneratorBlockEntity.ShieldImpact(
                this.x,
                this.y,
                this.z,
                this.face,
                this.normalX,
                this.normalY,
                this.normalZ,
                this.gameTime,
                new AABB(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ),
                this.strength
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
