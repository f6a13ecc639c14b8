// Stand-in for Minecraft 1.21.1's Level with NeoForge's getCapability: blocks by position,
// block entities created and removed with their blocks, redstone read from neighbouring blocks,
// entities and the sounds played, kept in order.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };

    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected long gameTime;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Set<ChunkPos> unloadedChunks = new HashSet<>();
    private final Set<BlockPos> blockUpdates = new LinkedHashSet<>();
    private final List<PlayedSound> playedSounds = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public HolderLookup.Provider registryAccess() {
        // This stub gives an empty lookup, where the game returns its registry access.
        return REGISTRIES;
    }

    public boolean isLoaded(BlockPos pos) {
        return !unloadedChunks.contains(new ChunkPos(pos));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // An unloaded chunk reads as air in this stub, and there is no build height limit; the
        // game's getBlockState goes through the chunk instead.
        return isLoaded(pos) ? blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()) : Blocks.AIR.defaultBlockState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Places the state. A different block removes the old block entity; a block entity block gets
     * a new one, which then loads. The same block in another state keeps its block entity.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState oldState = getBlockState(pos);
        if (oldState.equals(state) || !isLoaded(pos)) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos.immutable(), state);
        }
        BlockEntity oldBlockEntity = blockEntities.get(pos);
        if (oldBlockEntity != null && oldState.getBlock() == state.getBlock()) {
            oldBlockEntity.setBlockState(state);
        } else {
            if (oldBlockEntity != null) {
                blockEntities.remove(pos);
                oldBlockEntity.setRemoved();
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    blockEntity.setLevel(this);
                    blockEntities.put(pos.immutable(), blockEntity);
                    blockEntity.onLoad();
                }
            }
        }
        // Only UPDATE_CLIENTS is read. Unlike the game, this stub sends no neighbour updates and
        // calls neither onPlace nor onRemove on the states.
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, oldState, state, flags);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // This stub always sets air and ignores isMoving; the game puts the fluid's block back, so
        // a waterlogged block leaves water there.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** The power the block at pos sends toward the block it faces in direction's opposite. */
    public int getSignal(BlockPos pos, Direction direction) {
        // Only the block's own signal is read; the game also counts the direct signal into a
        // redstone conductor, so a powered solid block passes no power here.
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
        }
        return best;
    }

    /** Marks the position for the next update the server sends to clients. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates.add(pos.immutable());
    }

    /** Stand-in for the chunk holder's queue: the positions marked since the last call. */
    public List<BlockPos> drainBlockUpdates() {
        List<BlockPos> drained = new ArrayList<>(blockUpdates);
        blockUpdates.clear();
        return drained;
    }

    /** Unloads the chunk: its block entities hear onChunkUnloaded and are removed. */
    public void unload(ChunkPos chunkPos) {
        unloadedChunks.add(chunkPos);
        blockEntities.values().removeIf(blockEntity -> {
            if (!new ChunkPos(blockEntity.getBlockPos()).equals(chunkPos)) {
                return false;
            }
            blockEntity.onChunkUnloaded();
            blockEntity.setRemoved();
            return true;
        });
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(new PlayedSound(sound, pos.getCenter(), source, volume, pitch));
    }

    /** The sounds played so far, oldest first. */
    public List<PlayedSound> getPlayedSounds() {
        return List.copyOf(playedSounds);
    }

    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB area) {
        // Spectators are not filtered out here, unlike the game's default for this call.
        return entities.stream().filter(entity -> entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(area)).toList();
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Unlike the game, there is no Start event, damage, sound or particles here; only the
        // Detonate event and the knockback run, and NONE skips removing blocks.
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        explosion.explode();
        if (interaction != ExplosionInteraction.NONE) {
            explosion.finalizeExplosion();
        }
        return explosion;
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    /** What an explosion may destroy: NONE leaves the blocks standing. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }

    /** One played sound as a listener nearby hears it. */
    public record PlayedSound(SoundEvent sound, Vec3 position, SoundSource source, float volume, float pitch) {
    }
}
