// Stand-in for Minecraft 1.21.1's Player: an inventory, an open menu and a block reach.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class Player extends Entity {
    private final Inventory inventory = new Inventory(this);
    @Nullable
    public AbstractContainerMenu containerMenu;

    public Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The survival block reach. */
    public double blockInteractionRange() {
        // Fixed here, where the game reads the player's block interaction range attribute.
        return 4.5;
    }

    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double reach = blockInteractionRange() + buffer;
        return new AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    /** Only a server player opens menus. */
    public OptionalInt openMenu(@Nullable MenuProvider menuProvider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        // The game falls back to the inventory menu here, not null.
        containerMenu = null;
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }
}
