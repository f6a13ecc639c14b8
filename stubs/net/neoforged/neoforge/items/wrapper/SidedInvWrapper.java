// Stand-in for NeoForge's SidedInvWrapper: the slots a WorldlyContainer offers on one face, with
// its face rules for inserting and taking.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class SidedInvWrapper implements IItemHandler {
    protected final WorldlyContainer inv;
    @Nullable
    protected final Direction side;

    public SidedInvWrapper(WorldlyContainer inv, @Nullable Direction side) {
        this.inv = inv;
        this.side = side;
    }

    /** The container slot behind the handler slot; a null side offers all slots in order. */
    private int containerSlot(int slot) {
        // A slot index past the end of the face's slots throws here, while NeoForge's wrapper maps
        // it to no slot, so its methods return the stack unchanged, an empty stack or false.
        return side == null ? slot : inv.getSlotsForFace(side)[slot];
    }

    @Override
    public int getSlots() {
        return side == null ? inv.getContainerSize() : inv.getSlotsForFace(side).length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inv.getItem(containerSlot(slot));
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int containerSlot = containerSlot(slot);
        if (!inv.canPlaceItemThroughFace(containerSlot, stack, side) || !inv.canPlaceItem(containerSlot, stack)) {
            return stack;
        }
        ItemStack present = inv.getItem(containerSlot);
        if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) {
            return stack;
        }
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        int accepted = Math.min(stack.getCount(), limit - present.getCount());
        if (accepted <= 0) {
            return stack;
        }
        if (!simulate) {
            inv.setItem(containerSlot, stack.copyWithCount(present.getCount() + accepted));
            inv.setChanged();
        }
        return stack.copyWithCount(stack.getCount() - accepted);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int containerSlot = containerSlot(slot);
        ItemStack present = inv.getItem(containerSlot);
        if (amount <= 0 || present.isEmpty() || !inv.canTakeItemThroughFace(containerSlot, present, side)) {
            return ItemStack.EMPTY;
        }
        int taken = Math.min(amount, present.getCount());
        if (simulate) {
            return present.copyWithCount(taken);
        }
        ItemStack result = inv.removeItem(containerSlot, taken);
        inv.setChanged();
        return result;
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return inv.canPlaceItem(containerSlot(slot), stack);
    }
}
