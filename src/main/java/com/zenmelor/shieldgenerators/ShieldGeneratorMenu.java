/*
 * Connects one fuel slot and the player's 36 inventory slots to a 14-value data array, and turns
 * menu button ids into changes on the shield generator block entity. The three-argument
 * constructor wires in the block entity's own fuel container and data. The two-argument
 * constructor has no block entity and uses blank storage, so its values arrive only through
 * data-slot sync, and its button clicks fall through to super. The getters read fixed data
 * indices, decode the scaled distance and radius values, and reduce value pairs to 0–1 fractions
 * for the screen.
 */
package com.zenmelor.shieldgenerators;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class ShieldGeneratorMenu extends AbstractContainerMenu {
    /**
     * Getters below read indices 0 through 13, and checkContainerDataCount rejects a data array
     * with fewer entries than this.
     */
    static final int DATA_COUNT = 14;
    static final int BUTTON_TOGGLE_SHAPE = 0;
    static final int BUTTON_DECREASE_DISTANCE = 1;
    static final int BUTTON_INCREASE_DISTANCE = 2;
    /**
     * Set-distance ids carry a value offset by this base, so an encoded value of 250 is sent as id
     * 1250 and recovered by subtracting 1000.
     */
    static final int BUTTON_SET_DISTANCE_BASE = 1000;

    /**
     * Menu slot layout: 0 is fuel, 1–27 the main inventory, 28–36 the hotbar; PLAYER_INVENTORY_END
     * is exclusive, matching moveItemStackTo's end index.
     */
    private static final int FUEL_SLOT = 0;
    private static final int PLAYER_INVENTORY_START = 1;
    private static final int PLAYER_HOTBAR_START = 28;
    private static final int PLAYER_INVENTORY_END = 37;

    private final Container fuelContainer;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /**
     * Null for menus built by the two-argument constructor; every button branch checks it before
     * acting.
     */
    @Nullable
    private final ShieldGeneratorBlockEntity blockEntity;

    public ShieldGeneratorMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(1), new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL, null);
    }

    ShieldGeneratorMenu(int containerId, Inventory playerInventory, ShieldGeneratorBlockEntity blockEntity) {
        this(
            containerId,
            playerInventory,
            blockEntity.getFuelContainer(),
            blockEntity.getFuelData(),
            ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()),
            blockEntity
        );
    }

    private ShieldGeneratorMenu(
        int containerId,
        Inventory playerInventory,
        Container fuelContainer,
        ContainerData data,
        ContainerLevelAccess access,
        @Nullable ShieldGeneratorBlockEntity blockEntity
    ) {
        super(ExampleMod.SHIELD_GENERATOR_MENU.get(), containerId);
        // Both checks reject storage that is too small, before any slot is added that would index
        // into it.
        checkContainerSize(fuelContainer, 1);
        checkContainerDataCount(data, DATA_COUNT);

        this.fuelContainer = fuelContainer;
        this.data = data;
        this.access = access;
        this.blockEntity = blockEntity;

        // The position 35,53 matches the frame the screen draws; mayPlace limits the slot to fuel
        // items, which also governs shift-click moves into it.
        this.addSlot(new Slot(fuelContainer, FUEL_SLOT, 35, 53) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return ShieldGeneratorBlockEntity.isFuel(stack);
            }
        });

        // Player inventory indices 9–35 become menu slots 1–27, three rows of nine, 18 pixels
        // apart.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        // Hotbar indices 0–8 become menu slots 28–36, added after the main rows so the slot
        // constants line up.
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Registers all 14 values for syncing, which is what fills the blank data in a menu
        // without a block entity.
        this.addDataSlots(data);
    }

    /**
     * Shift-click routing: a returned copy of the original stack means something moved, while
     * EMPTY stops the caller from repeating the move. The fuel slot empties into slots 1–36
     * starting from the hotbar end. A fuel item goes only to the fuel slot, so if that slot is
     * full it stays where it is. Other items move from the main inventory to the hotbar or from
     * the hotbar to the main inventory.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (!slot.hasItem()) {
            return result;
        }

        ItemStack stack = slot.getItem();
        result = stack.copy();

        if (index == FUEL_SLOT) {
            if (!this.moveItemStackTo(stack, PLAYER_INVENTORY_START, PLAYER_INVENTORY_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (ShieldGeneratorBlockEntity.isFuel(stack)) {
            if (!this.moveItemStackTo(stack, FUEL_SLOT, FUEL_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < PLAYER_HOTBAR_START) {
            if (!this.moveItemStackTo(stack, PLAYER_HOTBAR_START, PLAYER_INVENTORY_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, PLAYER_INVENTORY_START, PLAYER_HOTBAR_START, false)) {
            return ItemStack.EMPTY;
        }

        // moveItemStackTo shrinks the stack in place, so an empty stack means it all moved and the
        // slot is cleared.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // With ContainerLevelAccess.NULL this check passes; otherwise the block at the stored
        // position must still be the shield generator and the player must be within reach.
        return stillValid(this.access, player, ExampleMod.SHIELD_GENERATOR.get());
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_TOGGLE_SHAPE && this.blockEntity != null) {
            this.blockEntity.toggleShieldShapeMode();
            return true;
        }
        if (id == BUTTON_DECREASE_DISTANCE && this.blockEntity != null) {
            this.blockEntity.adjustShieldDistance(-1);
            return true;
        }
        if (id == BUTTON_INCREASE_DISTANCE && this.blockEntity != null) {
            this.blockEntity.adjustShieldDistance(1);
            return true;
        }
        // Ids at or above the base carry an encoded slider value
        if (id >= BUTTON_SET_DISTANCE_BASE && this.blockEntity != null) {
            this.blockEntity.setActiveShieldControlFromEncoded(id - BUTTON_SET_DISTANCE_BASE);
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    /**
     * Data indices: 0 heat, 1 max heat, 2 burn time, 3 burn duration, 4 fuel tier, 5 shape mode, 6
     * convex-hull distance, 7 metaball distance, 8 energy input, 9 energy demand, 10 max distance,
     * 11 ground radius, 12 max ground radius, 13 ground-mode flag.
     */
    int shieldHeat() {
        return this.data.get(0);
    }

    int maxShieldHeat() {
        return this.data.get(1);
    }

    int burnTime() {
        return this.data.get(2);
    }

    int burnDuration() {
        return this.data.get(3);
    }

    int fuelTier() {
        return this.data.get(4);
    }

    int shieldShapeMode() {
        return this.data.get(5);
    }

    /**
     * Distances travel as scaled integers, so they are decoded here rather than read as doubles.
     */
    double convexHullShieldDistance() {
        return ShieldGeneratorBlockEntity.decodeShieldDistance(this.data.get(6));
    }

    double metaballShieldDistance() {
        return ShieldGeneratorBlockEntity.decodeShieldDistance(this.data.get(7));
    }

    /**
     * Any shape mode other than metaball uses the convex-hull value.
     */
    double activeShieldDistance() {
        return this.shieldShapeMode() == ShieldGeometry.SHAPE_METABALL
            ? this.metaballShieldDistance()
            : this.convexHullShieldDistance();
    }

    int activeShieldDistanceEncoded() {
        return this.shieldShapeMode() == ShieldGeometry.SHAPE_METABALL ? this.data.get(7) : this.data.get(6);
    }

    /**
     * Clamped so the slider range never starts below zero, even before real data has synced.
     */
    int maxShieldDistanceEncoded() {
        return Math.max(0, this.data.get(10));
    }

    /**
     * Plain division by the sync scale, the same decoding used for the ground radius maximum
     * below.
     */
    double maxShieldDistance() {
        return this.maxShieldDistanceEncoded() / (double) ShieldGeneratorBlockEntity.SHIELD_DISTANCE_SYNC_SCALE;
    }

    double groundShieldRadius() {
        return ShieldGeneratorBlockEntity.decodeGroundShieldRadius(this.data.get(11));
    }

    /**
     * Clamped up to the ground minimum so the knob is never placed left of the slider's start.
     */
    int groundShieldRadiusEncoded() {
        return Math.max(ShieldGeneratorBlockEntity.minGroundShieldRadiusEncoded(), this.data.get(11));
    }

    int maxGroundShieldRadiusEncoded() {
        return Math.max(ShieldGeneratorBlockEntity.minGroundShieldRadiusEncoded(), this.data.get(12));
    }

    double maxGroundShieldRadius() {
        return this.maxGroundShieldRadiusEncoded() / (double) ShieldGeneratorBlockEntity.SHIELD_DISTANCE_SYNC_SCALE;
    }

    boolean groundShieldMode() {
        return this.data.get(13) != 0;
    }

    /**
     * The slider helpers switch on the ground-mode flag: in ground mode they work on the radius,
     * otherwise on the active shape's distance.
     */
    double activeSliderValue() {
        return this.groundShieldMode() ? this.groundShieldRadius() : this.activeShieldDistance();
    }

    int activeSliderEncoded() {
        return this.groundShieldMode() ? this.groundShieldRadiusEncoded() : this.activeShieldDistanceEncoded();
    }

    int activeSliderMinEncoded() {
        return this.groundShieldMode() ? ShieldGeneratorBlockEntity.minGroundShieldRadiusEncoded() : 0;
    }

    int activeSliderMaxEncoded() {
        return this.groundShieldMode() ? this.maxGroundShieldRadiusEncoded() : this.maxShieldDistanceEncoded();
    }

    double activeSliderMaxValue() {
        return this.groundShieldMode() ? this.maxGroundShieldRadius() : this.maxShieldDistance();
    }

    int energyInput() {
        return this.data.get(8);
    }

    int energyDemand() {
        return this.data.get(9);
    }

    /**
     * Each scale is a clamped fraction and is 0 when the denominator is 0 or negative, which
     * avoids dividing by zero; heat 30 of 120 gives 0.25.
     */
    float shieldHeatScale() {
        int max = this.maxShieldHeat();
        return max <= 0 ? 0.0F : Math.clamp((float) this.shieldHeat() / max, 0.0F, 1.0F);
    }

    float burnScale() {
        int duration = this.burnDuration();
        return duration <= 0 ? 0.0F : Math.clamp((float) this.burnTime() / duration, 0.0F, 1.0F);
    }

    float energyScale() {
        int demand = this.energyDemand();
        return demand <= 0 ? 0.0F : Math.clamp((float) this.energyInput() / demand, 0.0F, 1.0F);
    }
}
