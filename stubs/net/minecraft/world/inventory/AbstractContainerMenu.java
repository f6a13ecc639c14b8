// Stand-in for Minecraft 1.21.1's AbstractContainerMenu: slots, synced data values and the
// game's shift-click merging. Changes go out through the synchronizer on broadcastChanges.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSources = new ArrayList<>();
    private final List<Integer> dataIndices = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected static void checkContainerSize(Container container, int minimumSize) {
        if (container.getContainerSize() < minimumSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minimumSize);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int minimumCount) {
        if (data.getCount() < minimumCount) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minimumCount);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSources.add(data);
            dataIndices.add(i);
            lastData.add(0);
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** Called by the client with a value the server sent. */
    public void setData(int id, int value) {
        dataSources.get(id).set(dataIndices.get(id), value);
    }

    /** Called by the client with a slot content the server sent. */
    public void setItem(int slotId, int stateId, ItemStack stack) {
        // Ignores the state id, which the game stores as the menu's current state id.
        getSlot(slotId).set(stack);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        // Marks every slot and data value as unsent so the broadcast below sends each one as a
        // change; the game instead sends the full contents through the synchronizer's initial-data
        // call.
        for (int i = 0; i < lastData.size(); i++) {
            lastData.set(i, Integer.MIN_VALUE);
        }
        for (int i = 0; i < lastSlots.size(); i++) {
            lastSlots.set(i, null);
        }
        broadcastChanges();
    }

    /** Sends every slot and data value that differs from what was last sent. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            ItemStack last = lastSlots.get(i);
            if (last == null || !ItemStack.matches(last, stack)) {
                lastSlots.set(i, stack.copy());
                if (synchronizer != null) {
                    synchronizer.sendSlotChange(this, i, stack.copy());
                }
            }
        }
        for (int i = 0; i < lastData.size(); i++) {
            int value = dataSources.get(i).get(dataIndices.get(i));
            if (value != lastData.get(i)) {
                lastData.set(i, value);
                if (synchronizer != null) {
                    synchronizer.sendDataChange(this, i, value);
                }
            }
        }
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.canInteractWithBlock(pos, 4.0), true);
    }

    /**
     * Merges the stack into slots start (inclusive) to end (exclusive), first onto matching
     * stacks and then into empty slots that accept it, walking backwards when reverse is set.
     * True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack present = slot.getItem();
                if (!present.isEmpty() && ItemStack.isSameItemSameComponents(stack, present)) {
                    int room = slot.getMaxStackSize(present) - present.getCount();
                    int amount = Math.min(room, stack.getCount());
                    if (amount > 0) {
                        present.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(slot.getMaxStackSize(stack)));
                moved = true;
                break;
            }
        }
        return moved;
    }
}
