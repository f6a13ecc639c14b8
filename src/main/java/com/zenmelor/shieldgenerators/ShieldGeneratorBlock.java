/*
 * Defines the generator as a block with one boolean state property, LIT, that starts false. The
 * block creates a ShieldGeneratorBlockEntity for each placed generator. That entity gets a ticker
 * only on the server. When a player uses the block without an item, the server opens the entity's
 * menu.
 */
package com.zenmelor.shieldgenerators;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The generator block. LIT is true while the shield is up; the block entity sets it.
 */
public class ShieldGeneratorBlock extends Block implements EntityBlock {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public ShieldGeneratorBlock(Properties properties) {
        super(properties);
        // setValue can name LIT here because the Block constructor has already built the state
        // definition through createBlockStateDefinition. Without that, setting a property the
        // definition lacks would throw.
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShieldGeneratorBlockEntity(pos, state);
    }

    /**
     * Only the server ticks the generator; the client gets its state through block updates.
     */
    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // Returns null on the client, and for any other block entity type. The type check is also
        // what lets the unchecked cast below hold.
        if (level.isClientSide() || blockEntityType != ExampleMod.SHIELD_GENERATOR_BLOCK_ENTITY.get()) {
            return null;
        }
        // The double cast turns the generator's own tick method into the caller's generic T. This
        // is right only because T was just matched to the generator type.
        return (BlockEntityTicker<T>) (BlockEntityTicker<ShieldGeneratorBlockEntity>) ShieldGeneratorBlockEntity::serverTick;
    }

    /**
     * The server opens the generator's menu; the block entity is its MenuProvider.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The pattern match skips the call when the position holds no generator entity. The client
        // never opens the menu itself.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ShieldGeneratorBlockEntity blockEntity) {
            player.openMenu(blockEntity);
        }
        // Gives SUCCESS on the client and CONSUME on the server; GeneratorMenuTest expects
        // CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
