/*
 * Runs a redstone-controlled shield generator block entity that burns item fuel or received energy
 * to keep a shield up, and syncs the shield's shape to clients. Each server tick, from the block
 * ticker or the sub-level tick hooks, refreshShield runs once per game time. It reads the redstone
 * signal, picks the shield geometry (a hemisphere when the block is not in a sub-level, otherwise
 * a shape built from the sub-level and cached), charges fuel or energy, and then registers or
 * removes the shield in ShieldRegistry. Render panels and triangles are copied into this entity
 * and sent to clients through the block update tag. A one-slot fuel inventory, a 14-value
 * ContainerData for the menu, and an energy buffer that releases input one tick late share the
 * fuel and heat fields.
 */
package com.zenmelor.shieldgenerators;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Also acts as a sub-level actor, so the same refresh is reached through sable$tick and
 * sable$physicsTick as well as serverTick. As a WorldlyContainer it exposes only the fuel slot,
 * and no side may take items out of it.
 */
public class ShieldGeneratorBlockEntity extends BlockEntity implements BlockEntitySubLevelActor, MenuProvider, WorldlyContainer {
    /**
     * Upper bound on client-side impacts kept. New impacts go to the front and the oldest are
     * dropped past this count.
     */
    private static final int MAX_IMPACTS = 8;
    /**
     * Fixed-point scale for synced triangle coordinates, giving a resolution of 1/4096 block; 0.5
     * encodes as 2048. Coordinates must stay inside about ±524288 to fit an int after scaling.
     */
    private static final int TRIANGLE_COORD_SCALE = 4096;
    /**
     * Caps how many triangles writeTriangles sends and readTriangles accepts; 8192 triangles take
     * 73728 ints at 9 per triangle.
     */
    private static final int MAX_SYNC_TRIANGLES = 8192;
    /**
     * Heat of the top fuel tier. shieldStrength divides by it, and configured energy heat is
     * clamped to it.
     */
    private static final int MAX_SHIELD_HEAT = 100;
    /**
     * Distances and radii travel through ContainerData as ints in hundredths of a block; 1.25 is
     * sent as 125.
     */
    static final int SHIELD_DISTANCE_SYNC_SCALE = 100;
    /**
     * Distance change per adjustShieldDistance step, which is 25 in encoded units.
     */
    static final double SHIELD_DISTANCE_STEP = 0.25;
    private static final double MIN_SHIELD_DISTANCE = 0.0;
    /**
     * Ground radius values are clamped to at least this, and non-finite values also become this.
     */
    private static final double MIN_GROUND_SHIELD_RADIUS = 1.0;
    /**
     * Radius used for the ground hemisphere when nothing has been set or saved.
     */
    private static final double DEFAULT_GROUND_SHIELD_RADIUS = 5.0;
    /**
     * Ground radius step, which is 100 in encoded units.
     */
    private static final double GROUND_SHIELD_RADIUS_STEP = 1.0;

    private static final int FUEL_SLOT = 0;
    /**
     * Every face of the block reports this array from getSlotsForFace, so automation sees only
     * slot 0.
     */
    private static final int[] FUEL_SLOTS = {FUEL_SLOT};
    /**
     * Fuel tiers from 1 to 4, with 0 meaning no fuel is loaded. heatForTier turns a tier into a
     * maximum heat.
     */
    static final int FUEL_TIER_COPPER = 1;
    static final int FUEL_TIER_LAPIS = 2;
    static final int FUEL_TIER_QUARTZ = 3;
    static final int FUEL_TIER_AMETHYST = 4;

    /**
     * NBT keys for the render bounds, stored relative to the block position.
     */
    private static final String MIN_X = "MinX";
    private static final String MIN_Y = "MinY";
    private static final String MIN_Z = "MinZ";
    private static final String MAX_X = "MaxX";
    private static final String MAX_Y = "MaxY";
    private static final String MAX_Z = "MaxZ";
    private static final String ACTIVE = "Active";
    private static final String PANELS = "Panels";
    private static final String PANEL_MIN_X = "PanelMinX";
    private static final String PANEL_MIN_Y = "PanelMinY";
    private static final String PANEL_MIN_Z = "PanelMinZ";
    private static final String PANEL_MAX_X = "PanelMaxX";
    private static final String PANEL_MAX_Y = "PanelMaxY";
    private static final String PANEL_MAX_Z = "PanelMaxZ";
    private static final String PANEL_FACE = "PanelFace";
    private static final String TRIANGLES = "Triangles";
    private static final String IMPACTS = "Impacts";
    private static final String IMPACT_X = "X";
    private static final String IMPACT_Y = "Y";
    private static final String IMPACT_Z = "Z";
    private static final String IMPACT_FACE = "Face";
    private static final String IMPACT_NORMAL_X = "NormalX";
    private static final String IMPACT_NORMAL_Y = "NormalY";
    private static final String IMPACT_NORMAL_Z = "NormalZ";
    private static final String IMPACT_TICK = "Tick";
    /**
     * These reuse the names of the bounds keys, but they are written inside each impact's own
     * compound, so they do not overwrite the top-level bounds.
     */
    private static final String IMPACT_MIN_X = "MinX";
    private static final String IMPACT_MIN_Y = "MinY";
    private static final String IMPACT_MIN_Z = "MinZ";
    private static final String IMPACT_MAX_X = "MaxX";
    private static final String IMPACT_MAX_Y = "MaxY";
    private static final String IMPACT_MAX_Z = "MaxZ";
    private static final String IMPACT_STRENGTH = "Strength";
    private static final String FUEL_ITEMS = "FuelItems";
    private static final String SHIELD_HEAT = "ShieldHeat";
    private static final String BURN_TIME = "BurnTime";
    private static final String BURN_DURATION = "BurnDuration";
    private static final String BURN_PROGRESS = "BurnProgress";
    private static final String FUEL_TIER = "FuelTier";
    private static final String SHIELD_SHAPE_MODE = "ShieldShapeMode";
    private static final String CONVEX_HULL_SHIELD_DISTANCE = "ConvexHullShieldDistance";
    private static final String METABALL_SHIELD_DISTANCE = "MetaballShieldDistance";
    private static final String GROUND_SHIELD_RADIUS = "GroundShieldRadius";

    /**
     * Render bounds in block-local coordinates. This box is also what deactivateShield sets, so an
     * idle generator and a fresh one report the same bounds.
     */
    private AABB renderBounds = new AABB(-1.0, -1.0, -1.0, 2.0, 2.0, 2.0);
    private boolean active;
    /**
     * Game time of the last refresh. The block ticker and both sub-level hooks can fire in the
     * same tick, and this keeps the work to one pass per tick.
     */
    private long lastUpdateTick = Long.MIN_VALUE;
    /**
     * Bumped each time the stored render shape is replaced. Callers compare it through
     * getRenderShapeVersion to see whether the shape changed.
     */
    private long renderShapeVersion;
    /**
     * Last geometry kept for reuse. cachedStaticShape marks a ground hemisphere, and
     * cachedStaticRadius is the radius it was built with. The radius is NaN for sub-level shapes
     * so that no radius compare matches it.
     */
    private ShieldGeometry.@Nullable Bounds cachedBounds;
    private boolean cachedStaticShape;
    private double cachedStaticRadius = Double.NaN;
    /**
     * True when the generator is not inside a sub-level. It is reset at each refresh and reported
     * to the menu as data index 13.
     */
    private boolean groundShieldMode = true;
    /**
     * Owned copies of the render shape, which are the lists serialized and exposed to renderers.
     */
    private final List<ShieldPanel> renderPanels = new ArrayList<>();
    private final List<ShieldTriangle> renderTriangles = new ArrayList<>();
    /**
     * Identity of the last lists passed to updateRenderShape. When the same list objects arrive
     * again, the element-by-element compare is skipped.
     */
    private List<ShieldPanel> renderPanelSource = List.of();
    private List<ShieldTriangle> renderTriangleSource = List.of();
    /**
     * Recent impacts, newest first. They are filled only on the client by clientRecordImpact and
     * cleared whenever the shape changes.
     */
    private final List<ShieldImpact> impacts = new ArrayList<>();
    private final InternalEnergyStorage energyStorage = new InternalEnergyStorage();
    /**
     * Single fuel slot. canPlaceItem admits only the four fuel items. setChanged also marks this
     * block entity dirty and sends a block update, so each fuel change is saved and reaches
     * clients.
     */
    private final SimpleContainer fuelContainer = new SimpleContainer(1) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return ShieldGeneratorBlockEntity.isFuel(stack);
        }

        @Override
        public void setChanged() {
            super.setChanged();
            ShieldGeneratorBlockEntity.this.setChanged();
            ShieldGeneratorBlockEntity.this.syncToClient();
        }
    };
    /**
     * Fourteen int values for the menu. Distances and radii are in hundredths (see
     * SHIELD_DISTANCE_SYNC_SCALE), and index 13 is the ground flag as 0 or 1.
     */
    private final ContainerData fuelData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // Indices 1, 10 and 12 return constants or configured maximums. set ignores them,
                // so they cannot be overwritten.
                case 0 -> shieldHeat;
                case 1 -> MAX_SHIELD_HEAT;
                case 2 -> burnTime;
                case 3 -> burnDuration;
                case 4 -> fuelTier;
                case 5 -> shieldShapeMode;
                case 6 -> encodeShieldDistance(convexHullShieldDistance);
                case 7 -> encodeShieldDistance(metaballShieldDistance);
                case 8 -> lastEnergyInput;
                case 9 -> lastEnergyDemand;
                case 10 -> encodeMaxShieldDistance();
                case 11 -> encodeGroundShieldRadius(groundShieldRadius);
                case 12 -> encodeMaxGroundShieldRadius();
                case 13 -> groundShieldMode ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> shieldHeat = value;
                case 2 -> burnTime = value;
                case 3 -> burnDuration = value;
                case 4 -> fuelTier = value;
                // Incoming values are normalized the same way as in readFuel, so an unknown mode
                // becomes convex hull and a distance is clamped to its range.
                case 5 -> shieldShapeMode = normalizedShapeMode(value);
                case 6 -> convexHullShieldDistance = decodeShieldDistance(value);
                case 7 -> metaballShieldDistance = decodeShieldDistance(value);
                case 8 -> lastEnergyInput = value;
                case 9 -> lastEnergyDemand = value;
                case 11 -> groundShieldRadius = decodeGroundShieldRadius(value);
                case 13 -> groundShieldMode = value != 0;
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of indices handled by get, 0 through 13.
            return 14;
        }
    };
    /**
     * Current output heat from 0 to MAX_SHIELD_HEAT. The shield is up only while this is positive.
     */
    private int shieldHeat;
    /**
     * burnTime is the ticks left on the loaded fuel item and burnDuration is that item's full burn
     * length. burnProgress holds the fractional burn not yet taken off burnTime.
     */
    private int burnTime;
    private int burnDuration;
    private double burnProgress;
    /**
     * Tier of the item now burning, or 0 when none is loaded.
     */
    private int fuelTier;
    private int shieldShapeMode = ShieldGeometry.SHAPE_CONVEX_HULL;
    /**
     * These initializers read Config when each instance is built. The values are normalized into
     * the configured ranges.
     */
    private double convexHullShieldDistance = defaultShieldDistance();
    private double metaballShieldDistance = defaultShieldDistance();
    private double groundShieldRadius = defaultGroundShieldRadius();
    /**
     * Energy available and energy needed in the last fuel tick. They are kept only for display
     * through fuelData.
     */
    private int lastEnergyInput;
    private int lastEnergyDemand;

    public ShieldGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(ExampleMod.SHIELD_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Block ticker entry. It runs only on a ServerLevel and passes the containing sub-level, or
     * null when the block is on the ground.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ShieldGeneratorBlockEntity blockEntity) {
        if (level instanceof ServerLevel serverLevel) {
            blockEntity.refreshShield(serverLevel, SableSupport.findContainingSubLevel(serverLevel, pos));
        }
    }

    @Override
    public void sable$tick(ServerSubLevel subLevel) {
        refreshShield(subLevel.getLevel(), subLevel);
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle bodyHandle, double delta) {
        refreshShield(subLevel.getLevel(), subLevel);
    }

    /**
     * Runs one shield tick: roll the energy buffer, check redstone and fuel, compute geometry,
     * charge fuel, then register the shield and update the render shape, or tear it down.
     */
    private void refreshShield(ServerLevel level, @Nullable ServerSubLevel subLevel) {
        long gameTime = level.getGameTime();
        if (lastUpdateTick == gameTime) {
            return;
        }
        lastUpdateTick = gameTime;
        // Rolls last tick's received energy into the usable pool before tickFuel reads it. Without
        // this roll, energy received since the last tick would never become usable.
        energyStorage.beginTick(gameTime);
        // Ground mode is decided fresh each tick from whether a sub-level holds the block.
        groundShieldMode = subLevel == null;
        int redstoneSignal = level.getBestNeighborSignal(worldPosition);
        // With no redstone, tickFuel(false, …) zeroes heat and burn progress but keeps the loaded
        // item's remaining burnTime for later.
        if (redstoneSignal <= 0) {
            tickFuel(false, 0.0, 0);
            clearCachedShape();
            deactivateShield(level);
            return;
        }
        // With no source at all, tickFuel still runs with shouldRun true so the energy readouts
        // and fuel fields get updated. It ends with every fuel field at zero.
        if (!hasShieldFuelSource()) {
            tickFuel(true, 0.0, redstoneSignal);
            clearCachedShape();
            deactivateShield(level);
            return;
        }

        // Geometry is computed before fuel because the burn rate and energy cost scale with the
        // shield's surface area.
        ShieldGeometry.Bounds bounds = currentBounds(level, subLevel);
        boolean wasActive = active;
        tickFuel(bounds.active(), bounds.surfaceArea(), redstoneSignal);
        // The shield is up only when the geometry is valid and this tick actually produced heat.
        active = bounds.active() && shieldHeat > 0;
        if (!active) {
            // A valid shape with no heat stays cached for the next tick. An invalid shape is
            // dropped so it is rebuilt.
            if (!bounds.active()) {
                clearCachedShape();
            }
            deactivateShield(level);
            return;
        }
        setGeneratorLight(level, true);
        // Registers the world bounds, collision panels and triangles. It also passes the sub-level
        // pose when there is one, the tick, and the current strength.
        ShieldRegistry.update(level, worldPosition, bounds.worldShieldBounds(), bounds.renderShieldBounds(), bounds.collisionPanels(), bounds.collisionTriangles(), subLevel == null ? null : subLevel.logicalPose(), gameTime, shieldStrength());
        updateRenderShape(bounds.renderShieldBounds(), bounds.renderPanels(), bounds.renderTriangles());
        // Sounds play only on the change from inactive to active, not on every active tick.
        if (!wasActive) {
            playActivationSound(level);
        }
    }

    /**
     * Picks the shield geometry. On the ground it builds a hemisphere and reuses it until the
     * radius moves by 0.000001 or more. In a sub-level it reuses the cached local shape and
     * recomputes only its world-space bounds, because the sub-level can move.
     */
    private ShieldGeometry.Bounds currentBounds(ServerLevel level, @Nullable ServerSubLevel subLevel) {
        if (subLevel == null) {
            double staticRadius = groundShieldRadius();
            if (cachedBounds != null && cachedStaticShape && Math.abs(cachedStaticRadius - staticRadius) < 0.000001) {
                return cachedBounds;
            }
            clearCachedShape();
            ShieldGeometry.Bounds bounds = ShieldGeometry.staticHemisphere(worldPosition, staticRadius);
            cachedBounds = bounds;
            cachedStaticShape = true;
            cachedStaticRadius = staticRadius;
            return bounds;
        }
        // A cached hemisphere does not fit a sub-level, so it is dropped before the sub-level path
        // runs.
        if (cachedBounds != null && cachedStaticShape) {
            clearCachedShape();
        }
        if (cachedBounds != null) {
            AABB localObjectBounds = SableSupport.localBounds(subLevel);
            AABB worldObjectBounds = SableSupport.worldBounds(subLevel);
            if (localObjectBounds != null && worldObjectBounds != null) {
                // When both local and world object bounds are known, the world shield bounds are
                // derived from the cached render bounds and the block position.
                return ShieldGeometry.withWorldShieldBounds(cachedBounds, ShieldGeometry.worldShieldBounds(worldObjectBounds, localObjectBounds, cachedBounds.renderShieldBounds(), worldPosition, activeShieldDistance()));
            }
            // Without local bounds this falls back to padding the world bounds. If world bounds
            // are unknown too, the cached bounds are returned unchanged.
            return worldObjectBounds == null ? cachedBounds : ShieldGeometry.withWorldShieldBounds(cachedBounds, ShieldGeometry.worldShieldBounds(worldObjectBounds, activeShieldDistance()));
        }
        ShieldGeometry.Bounds bounds = ShieldGeometry.fromSubLevel(level, worldPosition, subLevel, shieldShapeMode, activeShieldDistance());
        // Only active results are cached, so an invalid shape is rebuilt from the sub-level on
        // every tick until it becomes valid.
        cachedBounds = bounds.active() ? bounds : null;
        cachedStaticShape = false;
        cachedStaticRadius = Double.NaN;
        return bounds;
    }

    /**
     * True if any of these holds: energy usable this tick, burn time left on a loaded item, or a
     * fuel item waiting in the slot.
     */
    private boolean hasShieldFuelSource() {
        return energyStorage.availableForShieldTick() > 0 || burnTime > 0 || isFuel(fuelContainer.getItem(FUEL_SLOT));
    }

    /**
     * Forces the next currentBounds call to rebuild. Settings changes call this because the cached
     * shape used the old mode, distance or radius.
     */
    private void clearCachedShape() {
        cachedBounds = null;
        cachedStaticShape = false;
        cachedStaticRadius = Double.NaN;
    }

    /**
     * Sets heat and burn state for one tick. Energy is tried first, and fuel items burn only when
     * energy cannot cover the cost. The old values are kept so that saving and client sync happen
     * only when something changed.
     */
    private void tickFuel(boolean shouldRun, double surfaceArea, int redstoneSignal) {
        int oldHeat = shieldHeat;
        int oldBurnTime = burnTime;
        int oldBurnDuration = burnDuration;
        int oldFuelTier = fuelTier;
        double oldBurnProgress = burnProgress;
        int oldEnergyInput = lastEnergyInput;
        int oldEnergyDemand = lastEnergyDemand;
        // Refreshed every tick, even when off, so the displayed input stays current.
        lastEnergyInput = energyStorage.availableForShieldTick();
        lastEnergyDemand = 0;
        int signal = Math.clamp(redstoneSignal, 0, 15);
        if (shouldRun && signal > 0) {
            // When energy powers the tick, the fuel branch is skipped entirely, so the loaded
            // item's burnTime is paused rather than spent.
            boolean poweredByEnergy = tryRunOnEnergy(surfaceArea, signal, groundShieldMode);
            if (!poweredByEnergy) {
                // Loads the next item only once the current one has run out.
                if (burnTime <= 0) {
                    consumeFuel();
                }
                if (burnTime > 0) {
                    int maxTierHeat = heatForTier(fuelTier);
                    // Heat scales with signal strength. With quartz (max 75) and signal 8, heat is
                    // round(75 × 8 / 15) = 40.
                    shieldHeat = heatForSignal(maxTierHeat, signal);
                    // In that example the scale is 40/75 ≈ 0.53, so fuel burns about half as fast
                    // at half output.
                    double outputScale = maxTierHeat <= 0 ? 0.0 : (double) shieldHeat / maxTierHeat;
                    // Burn rate is often fractional. It builds up in burnProgress and only whole
                    // ticks are taken from burnTime.
                    burnProgress += burnRateForSurfaceArea(surfaceArea, groundShieldMode) * outputScale;
                    // Example: burnProgress 2.4 with burnTime 1 burns 1 tick, leaving progress 1.4
                    // and burnTime 0. The next pass loads another item and burns 1 more tick,
                    // leaving 0.4. If no item is left, the loop stops with the progress still
                    // unspent.
                    while (burnProgress >= 1.0) {
                        if (burnTime <= 0) {
                            consumeFuel();
                            if (burnTime <= 0) {
                                break;
                            }
                        }
                        // Taking at most burnTime keeps burnTime from going negative when the
                        // progress is larger than what is left.
                        int burnTicks = Math.min(burnTime, (int) Math.floor(burnProgress));
                        burnTime -= burnTicks;
                        burnProgress -= burnTicks;
                    }
                    // fuelTier is 0 only if consumeFuel found no item, so this clears what is left
                    // of the burn state. If the item merely ran out, tier and heat stay until the
                    // next tick loads or fails to load another.
                    if (burnTime <= 0 && fuelTier == 0) {
                        burnProgress = 0.0;
                        burnDuration = 0;
                        shieldHeat = 0;
                    }
                } else {
                    // No item could be loaded at all, so every fuel field is reset.
                    burnProgress = 0.0;
                    burnDuration = 0;
                    fuelTier = 0;
                    shieldHeat = 0;
                }
            }
        } else {
            // Off, heat and progress are dropped, but burnTime, burnDuration and fuelTier stay so
            // the partly burned item resumes later.
            burnProgress = 0.0;
            shieldHeat = 0;
        }
        // burnProgress is a double, so it is compared within 0.000001 to avoid saving on tiny
        // rounding changes.
        if (
                oldBurnTime != burnTime
                        || oldBurnDuration != burnDuration
                        || oldFuelTier != fuelTier
                        || oldHeat != shieldHeat
                        || oldEnergyInput != lastEnergyInput
                        || oldEnergyDemand != lastEnergyDemand
                        || Math.abs(oldBurnProgress - burnProgress) > 0.000001
        ) {
            setChanged();
            // Only tier and heat changes trigger a client block update. Burn counters changing
            // alone just mark the entity dirty.
            if (oldFuelTier != fuelTier || oldHeat != shieldHeat) {
                syncToClient();
            }
        }
    }

    /**
     * Tries to run this tick on stored energy. The configured energy heat is scaled by the signal
     * just like fuel heat, and the demand is recorded before the supply is checked so the readout
     * shows the need even when unpowered.
     */
    private boolean tryRunOnEnergy(double surfaceArea, int signal, boolean useGroundShieldRate) {
        int maxEnergyHeat = configuredEnergyShieldHeat();
        int energyHeat = heatForSignal(maxEnergyHeat, signal);
        // A configured energy heat of 0 turns energy mode off, so fuel is used.
        if (energyHeat <= 0) {
            return false;
        }
        int energyCost = energyCostForShieldTick(surfaceArea, energyHeat, maxEnergyHeat, useGroundShieldRate);
        lastEnergyDemand = energyCost;
        lastEnergyInput = energyStorage.availableForShieldTick();
        if (lastEnergyInput <= 0) {
            return false;
        }
        // A simulated draw comes first, so a partial supply is not spent when it cannot cover the
        // full cost.
        if (energyStorage.consumeInput(energyCost, true) < energyCost) {
            return false;
        }
        energyStorage.consumeInput(energyCost, false);
        shieldHeat = energyHeat;
        // Resetting burnProgress stops fuel progress built up earlier from carrying into a later
        // fuel tick.
        burnProgress = 0.0;
        return true;
    }

    /**
     * Cost is burn rate × output fraction × configured energy per burn tick, rounded up with a
     * minimum of 1. Example: rate 2, heat 50 of 100 and 40 energy per burn tick give ceil(2 × 0.5
     * × 40) = 40.
     */
    private static int energyCostForShieldTick(double surfaceArea, int heat, int maxEnergyHeat, boolean useGroundShieldRate) {
        if (heat <= 0 || maxEnergyHeat <= 0) {
            return 0;
        }
        // A zero or negative setting makes energy cost nothing. In that case any buffered energy
        // still passes the supply check and runs the shield for free.
        double energyPerBurnTick = Math.max(0.0, Config.ENERGY_PER_BURN_TICK.getAsDouble());
        if (energyPerBurnTick <= 0.0) {
            return 0;
        }
        double outputScale = (double) heat / maxEnergyHeat;
        double rawCost = burnRateForSurfaceArea(surfaceArea, useGroundShieldRate) * outputScale * energyPerBurnTick;
        return Math.max(1, (int) Math.ceil(rawCost));
    }

    /**
     * Burn rate is surface area over the reference area, clamped to the configured minimum and
     * maximum. Ground shields use their own maximum. Example: area 150 with reference 100 gives a
     * raw rate of 1.5 before clamping.
     */
    private static double burnRateForSurfaceArea(double surfaceArea, boolean useGroundShieldRate) {
        // The reference area is at least 1, so there is never a division by zero.
        double referenceArea = Math.max(1.0, Config.SHIELD_BURN_REFERENCE_SURFACE_AREA.getAsDouble());
        double minRate = Math.max(0.0, Config.MIN_SHIELD_BURN_RATE.getAsDouble());
        double configuredMaxRate = useGroundShieldRate
                ? Config.MAX_GROUND_SHIELD_BURN_RATE.getAsDouble()
                : Config.MAX_SHIELD_BURN_RATE.getAsDouble();
        // Math.clamp throws when the minimum exceeds the maximum, so the maximum is raised to at
        // least the minimum.
        double maxRate = Math.max(minRate, configuredMaxRate);
        // A negative area counts as zero, which yields the minimum rate.
        double rawRate = Math.max(0.0, surfaceArea) / referenceArea;
        return Math.clamp(rawRate, minRate, maxRate);
    }

    /**
     * Loads one item from the slot into the burn state, setting tier, heat and burn ticks from
     * fuelInfo. With no valid fuel it zeroes everything.
     */
    private void consumeFuel() {
        ItemStack stack = fuelContainer.getItem(FUEL_SLOT);
        FuelInfo fuel = fuelInfo(stack);
        if (fuel == null) {
            burnTime = 0;
            burnDuration = 0;
            fuelTier = 0;
            shieldHeat = 0;
            return;
        }

        stack.shrink(1);
        burnTime = fuel.burnTicks();
        burnDuration = fuel.burnTicks();
        fuelTier = fuel.tier();
        shieldHeat = fuel.heat();
        // Calling this sends the shrunk stack through the container's setChanged, which saves the
        // block entity and updates clients.
        fuelContainer.setChanged();
    }

    private void playActivationSound(ServerLevel level) {
        float strength = (float) shieldStrength();
        // Strength runs from 0 to 1, so volume runs from 0.85 to 1.6. The chime's pitch also rises
        // with strength.
        float volume = 0.85f + strength * 0.75f;
        level.playSound(null, worldPosition, SoundEvents.CONDUIT_ACTIVATE, SoundSource.BLOCKS, volume, 0.82f);
        level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, volume * 0.65f, 1.18f);
        level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, volume * 0.8f, 1.45f + strength * 0.25f);
    }

    /**
     * Runs on every inactive tick. It drops impacts, removes the shield from ShieldRegistry,
     * resets the render shape to the idle box and turns the light off.
     */
    private void deactivateShield(ServerLevel level) {
        boolean wasActive = active;
        // A new box each call means updateRenderShape's identity check never matches. Its value
        // compare still avoids resyncing an unchanged idle shape.
        AABB inactiveBounds = new AABB(-1.0, -1.0, -1.0, 2.0, 2.0, 2.0);
        boolean shapeChanged = !sameBounds(renderBounds, inactiveBounds) || !renderPanels.isEmpty() || !renderTriangles.isEmpty();
        active = false;
        impacts.clear();
        ShieldRegistry.remove(level, worldPosition);
        updateRenderShape(inactiveBounds, List.of(), List.of());
        setGeneratorLight(level, false);
        // updateRenderShape already saves and syncs when the shape changes. This covers the case
        // where only the active flag flipped, for example a shield that was still showing the idle
        // box.
        if (wasActive && !shapeChanged) {
            setChanged();
            syncToClient();
        }
    }

    private void setGeneratorLight(ServerLevel level, boolean lit) {
        BlockState state = getBlockState();
        // Writes the block state only when LIT differs, so a steady generator causes no block
        // updates each tick.
        if (state.hasProperty(ShieldGeneratorBlock.LIT) && state.getValue(ShieldGeneratorBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(ShieldGeneratorBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /**
     * Replaces the stored render shape only when it differs by value. Bounds, panels and triangles
     * are compared within 0.0001. A real change copies the lists, bumps the version, clears
     * impacts, saves and syncs.
     */
    private void updateRenderShape(AABB newBounds, List<ShieldPanel> newPanels, List<ShieldTriangle> newTriangles) {
        if (renderBounds == newBounds && renderPanelSource == newPanels && renderTriangleSource == newTriangles) {
            return;
        }
        boolean sameShape = sameBounds(renderBounds, newBounds)
                && (renderPanelSource == newPanels || samePanels(renderPanels, newPanels))
                && (renderTriangleSource == newTriangles || sameTriangles(renderTriangles, newTriangles));
        // Sources are stored even when the shape matches, so the next tick's identity check can
        // skip the compare.
        renderPanelSource = newPanels;
        renderTriangleSource = newTriangles;
        if (sameShape) {
            // When the shape matches, the new bounds object is stored without a version bump or
            // sync.
            renderBounds = newBounds;
            return;
        }
        renderBounds = newBounds;
        renderPanels.clear();
        renderPanels.addAll(newPanels);
        renderTriangles.clear();
        renderTriangles.addAll(newTriangles);
        markRenderShapeChanged();
        setChanged();
        syncToClient();
    }

    /**
     * The server keeps no impacts. It forwards each one to clients through ShieldImpactPayload,
     * and clients store it with clientRecordImpact.
     */
    public void recordImpact(ShieldImpact impact) {
        if (level instanceof ServerLevel serverLevel) {
            ShieldImpactPayload.send(serverLevel, worldPosition, impact);
        }
    }

    /**
     * Client-only. The newest impact goes first and the list is trimmed to MAX_IMPACTS.
     */
    void clientRecordImpact(ShieldImpact impact) {
        if (level == null || !level.isClientSide()) {
            return;
        }
        impacts.add(0, impact);
        trimImpacts();
    }

    private void trimImpacts() {
        while (impacts.size() > MAX_IMPACTS) {
            impacts.remove(impacts.size() - 1);
        }
    }

    /**
     * Sends a block update to clients. The server then sends the packet from getUpdatePacket,
     * which carries getUpdateTag.
     */
    private void syncToClient() {
        if (level != null) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Impacts are cleared here because their positions and surface bounds belong to the old shape.
     */
    private void markRenderShapeChanged() {
        renderShapeVersion++;
        impacts.clear();
    }

    /**
     * Corner-by-corner compare within 0.0001 on each of the six coordinates.
     */
    private static boolean sameBounds(AABB first, AABB second) {
        double epsilon = 0.0001;
        return Math.abs(first.minX - second.minX) < epsilon
                && Math.abs(first.minY - second.minY) < epsilon
                && Math.abs(first.minZ - second.minZ) < epsilon
                && Math.abs(first.maxX - second.maxX) < epsilon
                && Math.abs(first.maxY - second.maxY) < epsilon
                && Math.abs(first.maxZ - second.maxZ) < epsilon;
    }

    /**
     * Order-sensitive: the same panels in a different order count as a change.
     */
    private static boolean samePanels(List<ShieldPanel> first, List<ShieldPanel> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            ShieldPanel firstPanel = first.get(i);
            ShieldPanel secondPanel = second.get(i);
            if (firstPanel.face() != secondPanel.face() || !sameBounds(firstPanel.box(), secondPanel.box())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order-sensitive compare of vertices a, b and c, each within 0.0001 per axis.
     */
    private static boolean sameTriangles(List<ShieldTriangle> first, List<ShieldTriangle> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            ShieldTriangle firstTriangle = first.get(i);
            ShieldTriangle secondTriangle = second.get(i);
            if (!sameVec(firstTriangle.a(), secondTriangle.a())
                    || !sameVec(firstTriangle.b(), secondTriangle.b())
                    || !sameVec(firstTriangle.c(), secondTriangle.c())) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameVec(Vec3 first, Vec3 second) {
        double epsilon = 0.0001;
        return Math.abs(first.x - second.x) < epsilon
                && Math.abs(first.y - second.y) < epsilon
                && Math.abs(first.z - second.z) < epsilon;
    }

    /**
     * Bounds are local to the block position. Use getWorldRenderBounds for world space.
     */
    public AABB getRenderBounds() {
        return renderBounds;
    }

    public AABB getWorldRenderBounds() {
        return renderBounds.move(worldPosition);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Read-only views of the live lists, so later shape updates show through them.
     */
    public List<ShieldPanel> getRenderPanels() {
        return Collections.unmodifiableList(renderPanels);
    }

    public List<ShieldTriangle> getRenderTriangles() {
        return Collections.unmodifiableList(renderTriangles);
    }

    public List<ShieldImpact> getImpacts() {
        return Collections.unmodifiableList(impacts);
    }

    public long getRenderShapeVersion() {
        return renderShapeVersion;
    }

    /**
     * Empties the slot and drops all burn state, so a partly burned item is lost too.
     */
    @Override
    public void clearContent() {
        fuelContainer.clearContent();
        burnTime = 0;
        burnDuration = 0;
        burnProgress = 0.0;
        fuelTier = 0;
        shieldHeat = 0;
        setChanged();
        syncToClient();
    }

    @Override
    public int getContainerSize() {
        return fuelContainer.getContainerSize();
    }

    @Override
    public boolean isEmpty() {
        return fuelContainer.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return fuelContainer.getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return fuelContainer.removeItem(slot, count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return fuelContainer.removeItemNoUpdate(slot);
    }

    /**
     * Goes through the fuel container, whose setChanged saves and syncs the block entity.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        fuelContainer.setItem(slot, stack);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    /**
     * Only slot 0 and only the four fuel items may be inserted.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == FUEL_SLOT && isFuel(stack);
    }

    /**
     * Items can never be taken out through the container or automation interfaces.
     */
    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        return false;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return FUEL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    /**
     * A new wrapper each call. It applies the face rules above, so automation can insert fuel but
     * never extract it.
     */
    IItemHandler getAutomationItemHandler(@Nullable Direction side) {
        return new SidedInvWrapper(this, side);
    }

    /**
     * The same buffer serves every side, including a null side.
     */
    IEnergyStorage getEnergyStorage(@Nullable Direction side) {
        return energyStorage;
    }

    Container getFuelContainer() {
        return fuelContainer;
    }

    ContainerData getFuelData() {
        return fuelData;
    }

    public int getShieldHeat() {
        return shieldHeat;
    }

    public int getFuelTier() {
        return fuelTier;
    }

    public int getShieldShapeMode() {
        return shieldShapeMode;
    }

    /**
     * The getters normalize too, so a lower configured maximum applies even to values stored
     * earlier.
     */
    public double getConvexHullShieldDistance() {
        return normalizeShieldDistance(convexHullShieldDistance);
    }

    public double getMetaballShieldDistance() {
        return normalizeShieldDistance(metaballShieldDistance);
    }

    public double getGroundShieldRadius() {
        return groundShieldRadius();
    }

    /**
     * Alternates between the two shape modes. Any mode other than metaball switches to metaball.
     */
    void toggleShieldShapeMode() {
        setShieldShapeMode(shieldShapeMode == ShieldGeometry.SHAPE_METABALL ? ShieldGeometry.SHAPE_CONVEX_HULL : ShieldGeometry.SHAPE_METABALL);
    }

    /**
     * Moves the current mode's distance by whole steps. Example: 1.0 with stepDelta -2 becomes
     * 0.5, then it is clamped to 0 through the configured maximum.
     */
    void adjustShieldDistance(int stepDelta) {
        setShieldDistance(shieldShapeMode, activeShieldDistance() + stepDelta * SHIELD_DISTANCE_STEP);
    }

    void setActiveShieldDistanceFromEncoded(int encodedDistance) {
        setShieldDistance(shieldShapeMode, decodeShieldDistance(encodedDistance));
    }

    /**
     * One encoded control value does two jobs. In ground mode it is a radius, otherwise the active
     * mode's distance, in hundredths either way. The server checks for a sub-level live, while the
     * client relies on the synced flag.
     */
    void setActiveShieldControlFromEncoded(int encodedValue) {
        boolean useGroundShield = isGroundShieldMode();
        groundShieldMode = useGroundShield;
        if (useGroundShield) {
            setGroundShieldRadius(decodeGroundShieldRadius(encodedValue));
        } else {
            setActiveShieldDistanceFromEncoded(encodedValue);
        }
    }

    /**
     * Changing mode clears the cache so the next tick rebuilds the shape with the new mode.
     */
    private void setShieldShapeMode(int shapeMode) {
        int normalizedMode = normalizedShapeMode(shapeMode);
        if (shieldShapeMode == normalizedMode) {
            return;
        }
        shieldShapeMode = normalizedMode;
        clearCachedShape();
        setChanged();
        syncToClient();
    }

    /**
     * Each shape mode keeps its own distance. Changes smaller than 0.000001 are ignored, so there
     * is no needless rebuild or sync.
     */
    private void setShieldDistance(int shapeMode, double shieldDistance) {
        int normalizedMode = normalizedShapeMode(shapeMode);
        double normalizedDistance = normalizeShieldDistance(shieldDistance);
        if (normalizedMode == ShieldGeometry.SHAPE_METABALL) {
            if (Math.abs(metaballShieldDistance - normalizedDistance) < 0.000001) {
                return;
            }
            metaballShieldDistance = normalizedDistance;
        } else {
            if (Math.abs(convexHullShieldDistance - normalizedDistance) < 0.000001) {
                return;
            }
            convexHullShieldDistance = normalizedDistance;
        }
        clearCachedShape();
        setChanged();
        syncToClient();
    }

    /**
     * Distance for the current shape mode, clamped to the configured range.
     */
    private double activeShieldDistance() {
        return normalizeShieldDistance(shieldShapeMode == ShieldGeometry.SHAPE_METABALL ? metaballShieldDistance : convexHullShieldDistance);
    }

    /**
     * On the server this asks for the sub-level directly instead of using the flag from the last
     * refresh.
     */
    private boolean isGroundShieldMode() {
        if (level instanceof ServerLevel serverLevel) {
            return SableSupport.findContainingSubLevel(serverLevel, worldPosition) == null;
        }
        return groundShieldMode;
    }

    private double groundShieldRadius() {
        return normalizeGroundShieldRadius(groundShieldRadius);
    }

    /**
     * Stores a clamped radius and forces a rebuild of the hemisphere. Changes below 0.000001 are
     * ignored.
     */
    private void setGroundShieldRadius(double radius) {
        double normalizedRadius = normalizeGroundShieldRadius(radius);
        if (Math.abs(groundShieldRadius - normalizedRadius) < 0.000001) {
            return;
        }
        groundShieldRadius = normalizedRadius;
        clearCachedShape();
        setChanged();
        syncToClient();
    }

    /**
     * Heat as a fraction of MAX_SHIELD_HEAT; heat 75 gives 0.75.
     */
    public double shieldStrength() {
        return Math.clamp(shieldHeat / (double) MAX_SHIELD_HEAT, 0.0, 1.0);
    }

    public int shieldColor() {
        return colorForHeat(shieldHeat);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.shield_generators.shield_generator");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ShieldGeneratorMenu(containerId, inventory, this);
    }

    /**
     * Clients register each loaded generator with ShieldClientTracker. setRemoved and
     * onChunkUnloaded undo this.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide()) {
            ShieldClientTracker.track(this);
        }
    }

    /**
     * Removes the shield from ShieldRegistry on both sides before the entity goes away.
     */
    @Override
    public void setRemoved() {
        if (level != null) {
            ShieldRegistry.remove(level, worldPosition);
            if (level.isClientSide()) {
                ShieldClientTracker.untrack(this);
            }
        }
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        if (level != null) {
            ShieldRegistry.remove(level, worldPosition);
            if (level.isClientSide()) {
                ShieldClientTracker.untrack(this);
            }
        }
        super.onChunkUnloaded();
    }

    /**
     * On disk only bounds, fuel, settings and the active flag are kept. Panels and triangles are
     * rebuilt the next time an active refresh calls updateRenderShape.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeBounds(tag);
        writeFuel(tag, registries);
        tag.putBoolean(ACTIVE, active);
    }

    /**
     * Reads disk data and also client update tags. Panels and triangles are read even when the
     * bounds keys are missing.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readBounds(tag);
        readPanels(tag);
        readTriangles(tag);
        readFuel(tag, registries);
        active = tag.getBoolean(ACTIVE);
        // An inactive state clears any impacts the client was showing.
        if (!active) {
            impacts.clear();
        }
    }

    /**
     * The client tag also carries panels and triangles so the client can draw the full shape.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        writeBounds(tag);
        writePanels(tag);
        writeTriangles(tag);
        writeFuel(tag, registries);
        tag.putBoolean(ACTIVE, active);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void writeBounds(CompoundTag tag) {
        tag.putDouble(MIN_X, renderBounds.minX);
        tag.putDouble(MIN_Y, renderBounds.minY);
        tag.putDouble(MIN_Z, renderBounds.minZ);
        tag.putDouble(MAX_X, renderBounds.maxX);
        tag.putDouble(MAX_Y, renderBounds.maxY);
        tag.putDouble(MAX_Z, renderBounds.maxZ);
    }

    /**
     * Needs both MinX and MaxX to treat the tag as carrying bounds. A change in bounds bumps the
     * render version.
     */
    private void readBounds(CompoundTag tag) {
        if (tag.contains(MIN_X) && tag.contains(MAX_X)) {
            AABB newBounds = new AABB(
                    tag.getDouble(MIN_X),
                    tag.getDouble(MIN_Y),
                    tag.getDouble(MIN_Z),
                    tag.getDouble(MAX_X),
                    tag.getDouble(MAX_Y),
                    tag.getDouble(MAX_Z)
            );
            boolean shapeChanged = !sameBounds(renderBounds, newBounds);
            renderBounds = newBounds;
            if (shapeChanged) {
                markRenderShapeChanged();
            }
            readPanels(tag);
            readTriangles(tag);
            readImpacts(tag);
        }
    }

    private void writePanels(CompoundTag tag) {
        ListTag panelList = new ListTag();
        for (ShieldPanel panel : renderPanels) {
            CompoundTag panelTag = new CompoundTag();
            AABB box = panel.box();
            panelTag.putDouble(PANEL_MIN_X, box.minX);
            panelTag.putDouble(PANEL_MIN_Y, box.minY);
            panelTag.putDouble(PANEL_MIN_Z, box.minZ);
            panelTag.putDouble(PANEL_MAX_X, box.maxX);
            panelTag.putDouble(PANEL_MAX_Y, box.maxY);
            panelTag.putDouble(PANEL_MAX_Z, box.maxZ);
            panelTag.putInt(PANEL_FACE, panel.face());
            panelList.add(panelTag);
        }
        tag.put(PANELS, panelList);
    }

    /**
     * Skipped when the tag has no panel list. The stored list is replaced, and the version bumped,
     * only when the panels differ.
     */
    private void readPanels(CompoundTag tag) {
        if (!tag.contains(PANELS, Tag.TAG_LIST)) {
            return;
        }
        List<ShieldPanel> newPanels = new ArrayList<>();
        ListTag panelList = tag.getList(PANELS, Tag.TAG_COMPOUND);
        for (int i = 0; i < panelList.size(); i++) {
            CompoundTag panelTag = panelList.getCompound(i);
            newPanels.add(new ShieldPanel(
                    new AABB(
                            panelTag.getDouble(PANEL_MIN_X),
                            panelTag.getDouble(PANEL_MIN_Y),
                            panelTag.getDouble(PANEL_MIN_Z),
                            panelTag.getDouble(PANEL_MAX_X),
                            panelTag.getDouble(PANEL_MAX_Y),
                            panelTag.getDouble(PANEL_MAX_Z)
                    ),
                    panelTag.getInt(PANEL_FACE)
            ));
        }
        if (!samePanels(renderPanels, newPanels)) {
            renderPanels.clear();
            renderPanels.addAll(newPanels);
            markRenderShapeChanged();
        }
    }

    /**
     * Packs each triangle as 9 fixed-point ints, a.xyz then b.xyz then c.xyz. Triangles beyond
     * MAX_SYNC_TRIANGLES are not written.
     */
    private void writeTriangles(CompoundTag tag) {
        int triangleCount = Math.min(renderTriangles.size(), MAX_SYNC_TRIANGLES);
        int[] triangleData = new int[triangleCount * 9];
        int index = 0;
        for (int i = 0; i < triangleCount; i++) {
            ShieldTriangle triangle = renderTriangles.get(i);
            triangleData[index++] = encodeCoordinate(triangle.a().x);
            triangleData[index++] = encodeCoordinate(triangle.a().y);
            triangleData[index++] = encodeCoordinate(triangle.a().z);
            triangleData[index++] = encodeCoordinate(triangle.b().x);
            triangleData[index++] = encodeCoordinate(triangle.b().y);
            triangleData[index++] = encodeCoordinate(triangle.b().z);
            triangleData[index++] = encodeCoordinate(triangle.c().x);
            triangleData[index++] = encodeCoordinate(triangle.c().y);
            triangleData[index++] = encodeCoordinate(triangle.c().z);
        }
        tag.putIntArray(TRIANGLES, triangleData);
    }

    /**
     * Rebuilds triangles from groups of 9 ints. Leftover ints that do not fill a group are
     * ignored, and the count is capped at MAX_SYNC_TRIANGLES.
     */
    private void readTriangles(CompoundTag tag) {
        if (!tag.contains(TRIANGLES, Tag.TAG_INT_ARRAY)) {
            return;
        }
        List<ShieldTriangle> newTriangles = new ArrayList<>();
        int[] triangleData = tag.getIntArray(TRIANGLES);
        int triangleCount = Math.min(triangleData.length / 9, MAX_SYNC_TRIANGLES);
        for (int i = 0; i < triangleCount * 9; i += 9) {
            newTriangles.add(new ShieldTriangle(
                    readVec(triangleData, i),
                    readVec(triangleData, i + 3),
                    readVec(triangleData, i + 6)
            ));
        }
        // Replacing only on a real difference keeps repeated identical updates from bumping the
        // version and clearing impacts.
        if (!sameTriangles(renderTriangles, newTriangles)) {
            renderTriangles.clear();
            renderTriangles.addAll(newTriangles);
            markRenderShapeChanged();
        }
    }

    /**
     * Each impact becomes its own compound, holding position, face, normal, tick, surface bounds
     * and strength.
     */
    private void writeImpacts(CompoundTag tag) {
        ListTag impactList = new ListTag();
        for (ShieldImpact impact : impacts) {
            CompoundTag impactTag = new CompoundTag();
            impactTag.putDouble(IMPACT_X, impact.x());
            impactTag.putDouble(IMPACT_Y, impact.y());
            impactTag.putDouble(IMPACT_Z, impact.z());
            impactTag.putInt(IMPACT_FACE, impact.face());
            impactTag.putDouble(IMPACT_NORMAL_X, impact.normalX());
            impactTag.putDouble(IMPACT_NORMAL_Y, impact.normalY());
            impactTag.putDouble(IMPACT_NORMAL_Z, impact.normalZ());
            impactTag.putLong(IMPACT_TICK, impact.gameTime());
            AABB surfaceBounds = impact.surfaceBounds();
            impactTag.putDouble(IMPACT_MIN_X, surfaceBounds.minX);
            impactTag.putDouble(IMPACT_MIN_Y, surfaceBounds.minY);
            impactTag.putDouble(IMPACT_MIN_Z, surfaceBounds.minZ);
            impactTag.putDouble(IMPACT_MAX_X, surfaceBounds.maxX);
            impactTag.putDouble(IMPACT_MAX_Y, surfaceBounds.maxY);
            impactTag.putDouble(IMPACT_MAX_Z, surfaceBounds.maxZ);
            impactTag.putDouble(IMPACT_STRENGTH, impact.strength());
            impactList.add(impactTag);
        }
        tag.put(IMPACTS, impactList);
    }

    /**
     * Replaces the impact list with at most MAX_IMPACTS entries. Missing fields fall back: surface
     * bounds to the render bounds, the normal to the face direction's unit step, and strength to
     * 1.0.
     */
    private void readImpacts(CompoundTag tag) {
        if (!tag.contains(IMPACTS, Tag.TAG_LIST)) {
            return;
        }
        impacts.clear();
        ListTag impactList = tag.getList(IMPACTS, Tag.TAG_COMPOUND);
        int impactCount = Math.min(impactList.size(), MAX_IMPACTS);
        for (int i = 0; i < impactCount; i++) {
            CompoundTag impactTag = impactList.getCompound(i);
            AABB surfaceBounds = impactTag.contains(IMPACT_MIN_X)
                    ? new AABB(
                            impactTag.getDouble(IMPACT_MIN_X),
                            impactTag.getDouble(IMPACT_MIN_Y),
                            impactTag.getDouble(IMPACT_MIN_Z),
                            impactTag.getDouble(IMPACT_MAX_X),
                            impactTag.getDouble(IMPACT_MAX_Y),
                            impactTag.getDouble(IMPACT_MAX_Z)
                    )
                    : renderBounds;
            impacts.add(new ShieldImpact(
                    impactTag.getDouble(IMPACT_X),
                    impactTag.getDouble(IMPACT_Y),
                    impactTag.getDouble(IMPACT_Z),
                    impactTag.getInt(IMPACT_FACE),
                    impactTag.contains(IMPACT_NORMAL_X) ? impactTag.getDouble(IMPACT_NORMAL_X) : Direction.from3DDataValue(impactTag.getInt(IMPACT_FACE)).getStepX(),
                    impactTag.contains(IMPACT_NORMAL_Y) ? impactTag.getDouble(IMPACT_NORMAL_Y) : Direction.from3DDataValue(impactTag.getInt(IMPACT_FACE)).getStepY(),
                    impactTag.contains(IMPACT_NORMAL_Z) ? impactTag.getDouble(IMPACT_NORMAL_Z) : Direction.from3DDataValue(impactTag.getInt(IMPACT_FACE)).getStepZ(),
                    impactTag.getLong(IMPACT_TICK),
                    surfaceBounds,
                    impactTag.contains(IMPACT_STRENGTH) ? impactTag.getDouble(IMPACT_STRENGTH) : 1.0
            ));
        }
    }

    /**
     * Distances and radius are normalized before writing, so out-of-range values are never saved.
     */
    private void writeFuel(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put(FUEL_ITEMS, fuelContainer.createTag(registries));
        tag.putInt(SHIELD_HEAT, shieldHeat);
        tag.putInt(BURN_TIME, burnTime);
        tag.putInt(BURN_DURATION, burnDuration);
        tag.putDouble(BURN_PROGRESS, burnProgress);
        tag.putInt(FUEL_TIER, fuelTier);
        tag.putInt(SHIELD_SHAPE_MODE, shieldShapeMode);
        tag.putDouble(CONVEX_HULL_SHIELD_DISTANCE, normalizeShieldDistance(convexHullShieldDistance));
        tag.putDouble(METABALL_SHIELD_DISTANCE, normalizeShieldDistance(metaballShieldDistance));
        tag.putDouble(GROUND_SHIELD_RADIUS, groundShieldRadius());
    }

    /**
     * A missing fuel list leaves the slot as it is. Missing distances fall back to the configured
     * padding and a missing radius to the default, and every value is clamped on read.
     */
    private void readFuel(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains(FUEL_ITEMS, Tag.TAG_LIST)) {
            fuelContainer.fromTag(tag.getList(FUEL_ITEMS, Tag.TAG_COMPOUND), registries);
        }
        shieldHeat = tag.getInt(SHIELD_HEAT);
        burnTime = tag.getInt(BURN_TIME);
        burnDuration = tag.getInt(BURN_DURATION);
        burnProgress = tag.getDouble(BURN_PROGRESS);
        fuelTier = tag.getInt(FUEL_TIER);
        shieldShapeMode = normalizedShapeMode(tag.getInt(SHIELD_SHAPE_MODE));
        double defaultDistance = defaultShieldDistance();
        convexHullShieldDistance = normalizeShieldDistance(tag.contains(CONVEX_HULL_SHIELD_DISTANCE, Tag.TAG_DOUBLE)
                ? tag.getDouble(CONVEX_HULL_SHIELD_DISTANCE)
                : defaultDistance);
        metaballShieldDistance = normalizeShieldDistance(tag.contains(METABALL_SHIELD_DISTANCE, Tag.TAG_DOUBLE)
                ? tag.getDouble(METABALL_SHIELD_DISTANCE)
                : defaultDistance);
        groundShieldRadius = normalizeGroundShieldRadius(tag.contains(GROUND_SHIELD_RADIUS, Tag.TAG_DOUBLE)
                ? tag.getDouble(GROUND_SHIELD_RADIUS)
                : DEFAULT_GROUND_SHIELD_RADIUS);
    }

    /**
     * Rounds to the nearest 1/4096; 1.3 becomes 5325, which decodes to about 1.300049.
     */
    private static int encodeCoordinate(double value) {
        return (int) Math.round(value * TRIANGLE_COORD_SCALE);
    }

    private static double decodeCoordinate(int value) {
        return value / (double) TRIANGLE_COORD_SCALE;
    }

    private static Vec3 readVec(int[] values, int index) {
        return new Vec3(
                decodeCoordinate(values[index]),
                decodeCoordinate(values[index + 1]),
                decodeCoordinate(values[index + 2])
        );
    }

    static boolean isFuel(ItemStack stack) {
        return fuelInfo(stack) != null;
    }

    /**
     * Each fuel gives its tier, maximum heat and burn ticks, at 20 ticks per second, so amethyst
     * burns 2400 ticks. Heat rises with tier and matches heatForTier.
     */
    private static @Nullable FuelInfo fuelInfo(ItemStack stack) {
        if (stack.is(Items.AMETHYST_SHARD)) {
            return new FuelInfo(FUEL_TIER_AMETHYST, 100, 20 * 120);
        }
        if (stack.is(Items.QUARTZ)) {
            return new FuelInfo(FUEL_TIER_QUARTZ, 75, 20 * 90);
        }
        if (stack.is(Items.LAPIS_LAZULI)) {
            return new FuelInfo(FUEL_TIER_LAPIS, 50, 20 * 60);
        }
        if (stack.is(Items.COPPER_INGOT)) {
            return new FuelInfo(FUEL_TIER_COPPER, 25, 20 * 40);
        }
        return null;
    }

    private static int heatForTier(int tier) {
        return switch (tier) {
            case FUEL_TIER_COPPER -> 25;
            case FUEL_TIER_LAPIS -> 50;
            case FUEL_TIER_QUARTZ -> 75;
            case FUEL_TIER_AMETHYST -> MAX_SHIELD_HEAT;
            default -> 0;
        };
    }

    /**
     * Scales maximum heat by signal / 15, then clamps to at least 1 so any positive signal gives
     * some heat. Copper at signal 1 gives round(25 / 15) = 2.
     */
    private static int heatForSignal(int maxTierHeat, int redstoneSignal) {
        if (maxTierHeat <= 0 || redstoneSignal <= 0) {
            return 0;
        }
        return Math.clamp((int) Math.round(maxTierHeat * (redstoneSignal / 15.0)), 1, maxTierHeat);
    }

    static int colorForTier(int tier) {
        return colorForHeat(heatForTier(tier));
    }

    /**
     * A piecewise linear gradient over four RGB stops. It holds the first stop up to heat 25, then
     * blends across each 25-heat band. Heat 30 is 0.2 of the way from the first stop to the
     * second.
     */
    static int colorForHeat(int heat) {
        int clampedHeat = Math.clamp(heat, 0, MAX_SHIELD_HEAT);
        if (clampedHeat <= 25) {
            return 0xFF8A2A;
        }
        if (clampedHeat <= 50) {
            return lerpColor(0xFF8A2A, 0x2F64FF, (clampedHeat - 25) / 25.0);
        }
        if (clampedHeat <= 75) {
            return lerpColor(0x2F64FF, 0xF7FBFF, (clampedHeat - 50) / 25.0);
        }
        return lerpColor(0xF7FBFF, 0xB86CFF, (clampedHeat - 75) / 25.0);
    }

    /**
     * Blends each 8-bit channel separately and rounds it. The result holds only the 24 RGB bits.
     */
    private static int lerpColor(int from, int to, double amount) {
        double value = Math.clamp(amount, 0.0, 1.0);
        int red = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * value);
        int green = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * value);
        int blue = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * value);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Any value other than the metaball constant maps to convex hull, so only two modes can exist.
     */
    private static int normalizedShapeMode(int shapeMode) {
        return shapeMode == ShieldGeometry.SHAPE_METABALL ? ShieldGeometry.SHAPE_METABALL : ShieldGeometry.SHAPE_CONVEX_HULL;
    }

    private static double defaultShieldDistance() {
        return normalizeShieldDistance(Config.SHIELD_PADDING.getAsDouble());
    }

    private static double defaultGroundShieldRadius() {
        return normalizeGroundShieldRadius(DEFAULT_GROUND_SHIELD_RADIUS);
    }

    /**
     * NaN and infinities become the minimum. The configured maximum is at least the minimum, so
     * Math.clamp never throws.
     */
    private static double normalizeShieldDistance(double shieldDistance) {
        return !Double.isFinite(shieldDistance) ? MIN_SHIELD_DISTANCE : Math.clamp(shieldDistance, MIN_SHIELD_DISTANCE, configuredMaxShieldDistance());
    }

    private static double configuredMaxShieldDistance() {
        return Math.max(MIN_SHIELD_DISTANCE, Config.MAX_SHIELD_DISTANCE.getAsDouble());
    }

    private static double normalizeGroundShieldRadius(double radius) {
        return !Double.isFinite(radius) ? MIN_GROUND_SHIELD_RADIUS : Math.clamp(radius, MIN_GROUND_SHIELD_RADIUS, configuredMaxGroundShieldRadius());
    }

    private static double configuredMaxGroundShieldRadius() {
        return Math.max(MIN_GROUND_SHIELD_RADIUS, Config.MAX_GROUND_SHIELD_RADIUS.getAsDouble());
    }

    private static int configuredEnergyCapacity() {
        return Math.max(0, Config.ENERGY_CAPACITY.getAsInt());
    }

    private static int configuredEnergyMaxReceive() {
        return Math.max(0, Config.ENERGY_MAX_RECEIVE.getAsInt());
    }

    /**
     * Configured energy heat is clamped from 0 to MAX_SHIELD_HEAT, and 0 turns energy mode off.
     */
    private static int configuredEnergyShieldHeat() {
        return Math.clamp(Config.ENERGY_SHIELD_HEAT.getAsInt(), 0, MAX_SHIELD_HEAT);
    }

    /**
     * Normalizes and then scales by 100; 1.25 becomes 125 and decodes back to 1.25.
     */
    static int encodeShieldDistance(double shieldDistance) {
        return (int) Math.round(normalizeShieldDistance(shieldDistance) * SHIELD_DISTANCE_SYNC_SCALE);
    }

    static double decodeShieldDistance(int value) {
        return normalizeShieldDistance(value / (double) SHIELD_DISTANCE_SYNC_SCALE);
    }

    /**
     * Encoded size of one distance step: 0.25 × 100 = 25, with a floor of 1.
     */
    static int shieldDistanceStepEncoded() {
        return Math.max(1, (int) Math.round(SHIELD_DISTANCE_STEP * SHIELD_DISTANCE_SYNC_SCALE));
    }

    static int encodeGroundShieldRadius(double radius) {
        return (int) Math.round(normalizeGroundShieldRadius(radius) * SHIELD_DISTANCE_SYNC_SCALE);
    }

    static double decodeGroundShieldRadius(int value) {
        return normalizeGroundShieldRadius(value / (double) SHIELD_DISTANCE_SYNC_SCALE);
    }

    /**
     * Encoded minimum radius: 1.0 × 100 = 100.
     */
    static int minGroundShieldRadiusEncoded() {
        return (int) Math.round(MIN_GROUND_SHIELD_RADIUS * SHIELD_DISTANCE_SYNC_SCALE);
    }

    static int groundShieldRadiusStepEncoded() {
        return Math.max(1, (int) Math.round(GROUND_SHIELD_RADIUS_STEP * SHIELD_DISTANCE_SYNC_SCALE));
    }

    private static int encodeMaxShieldDistance() {
        return (int) Math.round(configuredMaxShieldDistance() * SHIELD_DISTANCE_SYNC_SCALE);
    }

    private static int encodeMaxGroundShieldRadius() {
        return (int) Math.round(configuredMaxGroundShieldRadius() * SHIELD_DISTANCE_SYNC_SCALE);
    }

    private record FuelInfo(int tier, int heat, int burnTicks) {
    }

    public record ShieldImpact(
            double x,
            double y,
            double z,
            int face,
            double normalX,
            double normalY,
            double normalZ,
            long gameTime,
            AABB surfaceBounds,
            double strength
    ) {
    }

    // Energy received during one tick only becomes usable by the shield on the following tick.
    private final class InternalEnergyStorage implements IEnergyStorage {
        /**
         * Long.MIN_VALUE means no tick has been seen yet. energyReceivedThisTick collects input
         * during the current tick. energyReceivedLastTick is the pool the shield may spend, and it
         * is overwritten at each roll, so unspent energy is lost.
         */
        private long inputTick = Long.MIN_VALUE;
        private int energyReceivedThisTick;
        private int energyReceivedLastTick;

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            if (!canReceive() || toReceive <= 0) {
                return 0;
            }
            beginTick(currentEnergyTick());
            int received = Math.min(toReceive, Math.min(configuredEnergyMaxReceive(), Math.max(0, getMaxEnergyStored() - energyReceivedThisTick)));
            if (!simulate && received > 0) {
                energyReceivedThisTick += received;
            }
            return received;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            // Energy cannot be pulled out. The shield alone spends it, through consumeInput.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            beginTick(currentEnergyTick());
            return energyReceivedThisTick;
        }

        @Override
        public int getMaxEnergyStored() {
            return configuredEnergyCapacity();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return configuredEnergyMaxReceive() > 0 && getMaxEnergyStored() > 0;
        }

        private int consumeInternal(int amount, boolean simulate) {
            if (amount <= 0) {
                return 0;
            }
            // Draws only from last tick's pool, and never more than that pool holds.
            int consumed = Math.min(amount, energyReceivedLastTick);
            if (!simulate && consumed > 0) {
                energyReceivedLastTick -= consumed;
            }
            return consumed;
        }

        /**
         * Moves this tick's input into the spendable pool once per new game time. The first tick
         * seen only records the time, and the Long.MIN_VALUE sentinel from an absent level is
         * ignored.
         */
        private void beginTick(long gameTime) {
            if (gameTime == Long.MIN_VALUE || inputTick == gameTime) {
                return;
            }
            if (inputTick != Long.MIN_VALUE) {
                energyReceivedLastTick = energyReceivedThisTick;
                energyReceivedThisTick = 0;
            }
            inputTick = gameTime;
        }

        private int availableForShieldTick() {
            return energyReceivedLastTick;
        }

        private int consumeInput(int amount, boolean simulate) {
            return consumeInternal(amount, simulate);
        }

        /**
         * Without a level this returns inputTick, so beginTick sees the same tick and does
         * nothing.
         */
        private long currentEnergyTick() {
            return level == null ? inputTick : level.getGameTime();
        }
    }
}
