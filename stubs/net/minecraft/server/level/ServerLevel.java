// Stand-in for Minecraft 1.21.1's ServerLevel. tick runs one game tick the way the server does:
// block entity tickers, Sable's sub-level actors, the entities with NeoForge's tick events, the
// players' open menus, then NeoForge's level tick event. Particles sent are kept in order.
package net.minecraft.server.level;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<SentParticles> sentParticles = new ArrayList<>();

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension, false);
    }

    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return players.add(player);
        }
        return super.addFreshEntity(entity);
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            tickBlockEntity(blockEntity);
        }
        tickSubLevelActors();
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isRemoved()) {
                continue;
            }
            entity.setOldPosAndRot();
            if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
                entity.tick();
            }
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        entities.removeIf(Entity::isRemoved);
        players.forEach(ServerPlayer::tick);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }

    /** What Sable adds to the tick: each sub-level's actors get their tick and physics tick. */
    private void tickSubLevelActors() {
        for (SubLevel subLevel : SubLevelContainer.getContainer(this).getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel)) {
                continue;
            }
            for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
                BlockPos pos = blockEntity.getBlockPos();
                if (blockEntity instanceof BlockEntitySubLevelActor actor && !blockEntity.isRemoved()
                        && subLevel.getPlot().contains(pos.getX() + 0.5, pos.getZ() + 0.5)) {
                    actor.sable$tick(serverSubLevel);
                    actor.sable$physicsTick(serverSubLevel, new RigidBodyHandle(serverSubLevel), 1.0 / 20.0);
                }
            }
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = getBlockState(pos);
        if (blockEntity.isRemoved() || !(state.getBlock() instanceof EntityBlock entityBlock)) {
            return;
        }
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) {
            ticker.tick(this, pos, state, blockEntity);
        }
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        // This stub only records the call and sends nothing; the game sends a particle packet to
        // each player in range.
        sentParticles.add(new SentParticles(type, new Vec3(x, y, z), count, new Vec3(xDist, yDist, zDist), speed));
        // Counts every player in the level, unlike the game, which returns how many players the
        // particles were actually sent to and skips those too far away.
        return players.size();
    }

    /** The particles sent so far, oldest first. */
    public List<SentParticles> getSentParticles() {
        return List.copyOf(sentParticles);
    }

    public record SentParticles(ParticleOptions type, Vec3 position, int count, Vec3 spread, double speed) {
    }
}
