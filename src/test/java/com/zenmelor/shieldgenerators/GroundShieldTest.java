/*
 * Drives one generator at a fixed position through a host world and checks its ground dome. The
 * checks run from placement and lighting to removal and chunk unload. They cover the fuel tiers
 * and their heat ceilings scaled by the redstone signal, Forge Energy as a power source,
 * automation through capabilities, and saving, loading and client sync. Whether the dome is up is
 * judged by asking ShieldRegistry.tryBlock about an arrow aimed at a point inside it.
 * GeneratorMenuTest reuses the static helpers. restoreConfig resets every config value after each
 * test because Config outlives the host.
 */
package com.zenmelor.shieldgenerators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ShieldGeneratorsHost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GroundShieldTest {
    /**
     * The generator sits at the origin column at height 64.
     */
    static final BlockPos GENERATOR = new BlockPos(0, 64, 0);
    private final ShieldGeneratorsHost host = new ShieldGeneratorsHost();

    /** Places the generator with the stack in its fuel slot and a redstone source beside it. */
    static ShieldGeneratorBlockEntity poweredGenerator(ShieldGeneratorsHost host, ItemStack fuel, int signal) {
        // The generator's power comes from its east neighbour, which setSignal replaces.
        host.serverLevel.setBlockAndUpdate(GENERATOR, ExampleMod.SHIELD_GENERATOR.get().defaultBlockState());
        ShieldGeneratorBlockEntity generator = (ShieldGeneratorBlockEntity) host.serverLevel.getBlockEntity(GENERATOR);
        generator.setItem(0, fuel);
        setSignal(host, signal);
        return generator;
    }

    static void setSignal(ShieldGeneratorsHost host, int signal) {
        // Signal 15 uses a redstone block. Any other value uses a wire set to that power level, so
        // 0 leaves the generator placed but unpowered.
        host.serverLevel.setBlockAndUpdate(GENERATOR.east(), signal == 15 ? Blocks.REDSTONE_BLOCK.defaultBlockState()
                : Blocks.REDSTONE_WIRE.defaultBlockState().setValue(RedStoneWireBlock.POWER, signal));
    }

    /** Whether an arrow flying west at 3 blocks a tick from 9 blocks east of the point to it is stopped. */
    static boolean stopsArrowAt(Level level, Vec3 point) {
        // The arrow starts 9 blocks east of the point. tryBlock gets the arrow's position and the
        // point as the two ends of the path to test.
        Arrow arrow = new Arrow(level, point.x + 9.0, point.y, point.z, ItemStack.EMPTY, null);
        arrow.setDeltaMovement(-3.0, 0.0, 0.0);
        return ShieldRegistry.tryBlock(arrow, arrow.position(), point);
    }

    /** Whether an arrow flying into the dome from the east is stopped. */
    static boolean shielded(Level level) {
        // This point is 3 blocks east of the generator's centre at (0.5, 64.5, 0.5) and 1 block
        // up, inside the default radius of 5.
        return stopsArrowAt(level, new Vec3(3.5, 65.5, 0.5));
    }

    @AfterEach
    void restoreConfig() {
        // Config values are static and shared by every host, so each one goes back to its default.
        Config.SPEC.getValues().forEach(ConfigTestSupport::reset);
    }

    @Test
    void placingLightingAndRemovingTheGenerator() throws IOException {
        ShieldGeneratorBlockEntity generator = poweredGenerator(host, ItemStack.EMPTY, 0);
        assertFalse(generator.getBlockState().getValue(ShieldGeneratorBlock.LIT));
        // The unlit generator still emits light level 8; once lit it emits 15.
        assertEquals(8, host.serverLevel.getBlockState(GENERATOR).getLightEmission());

        generator.setItem(0, new ItemStack(Items.AMETHYST_SHARD, 2));
        setSignal(host, 15);
        host.tick();

        assertEquals(15, host.serverLevel.getBlockState(GENERATOR).getLightEmission());
        // Changing LIT keeps the same block entity instance.
        assertSame(generator, host.serverLevel.getBlockEntity(GENERATOR));
        assertTrue(shielded(host.serverLevel));
        // Replacing the block removes the entity and drops the shield at once, with no tick.
        host.serverLevel.setBlockAndUpdate(GENERATOR, Blocks.STONE.defaultBlockState());
        assertTrue(generator.isRemoved());
        assertFalse(shielded(host.serverLevel));

        // The loot table and the pickaxe tag on the classpath must both name the block.
        for (String data : List.of("/data/shield_generators/loot_table/blocks/shield_generator.json", "/data/minecraft/tags/block/mineable/pickaxe.json")) {
            try (InputStream file = getClass().getResourceAsStream(data)) {
                assertTrue(new String(file.readAllBytes(), StandardCharsets.UTF_8).contains("\"shield_generators:shield_generator\""), data);
            }
        }
        assertTrue(ExampleMod.SHIELD_GENERATOR.get().properties().isRequiresCorrectToolForDrops());
    }

    @Test
    void unloadingTheChunkTakesTheShieldDown() {
        poweredGenerator(host, new ItemStack(Items.AMETHYST_SHARD), 15);
        host.tick();
        assertTrue(shielded(host.serverLevel));

        // Unloading the chunk alone takes the shield down, with no tick.
        host.serverLevel.unload(new ChunkPos(GENERATOR));

        assertFalse(shielded(host.serverLevel));
    }

    @Test
    void crystalFuelRaisesTheGroundDomeWhilePowered() {
        ShieldGeneratorBlockEntity generator = poweredGenerator(host, new ItemStack(Items.AMETHYST_SHARD, 2), 15);
        // A single tick burns one of the two shards and plays the three sounds in this order.
        host.tick();

        assertTrue(generator.isActive());
        assertEquals(100, generator.getShieldHeat());
        assertEquals(5.0, generator.getGroundShieldRadius());
        // The render bounds reach about x 5.5: the centre x of 0.5 plus the 5.0 radius, within
        // 0.6.
        assertEquals(5.5, generator.getRenderBounds().maxX, 0.6);
        assertEquals(List.of(SoundEvents.CONDUIT_ACTIVATE, SoundEvents.BEACON_ACTIVATE, SoundEvents.AMETHYST_BLOCK_CHIME),
                host.serverLevel.getPlayedSounds().stream().map(Level.PlayedSound::sound).toList());
        assertEquals(1, generator.getItem(0).getCount());
        // Index 2 is the remaining burn time, already below the 20 × 120 ticks it started from.
        int burnTime = generator.getFuelData().get(2);
        assertTrue(burnTime < 20 * 120, "burning " + burnTime);

        setSignal(host, 7);
        host.tick();
        // Signal 7 scales the ceiling of 100 by 7/15, giving 46.67, which rounds to 47.
        assertEquals(47, generator.getShieldHeat());

        // With no signal, the shield drops and LIT goes back to false.
        host.serverLevel.removeBlock(GENERATOR.east(), false);
        host.tick();
        assertFalse(generator.isActive());
        assertFalse(host.serverLevel.getBlockState(GENERATOR).getValue(ShieldGeneratorBlock.LIT));
        assertFalse(shielded(host.serverLevel));
    }

    @Test
    void spentFuelDropsTheShield() {
        // With the minimum burn rate raised to 400, one copper ingot runs out within the next 10
        // ticks.
        Config.MIN_SHIELD_BURN_RATE.set(400.0);
        ShieldGeneratorBlockEntity generator = poweredGenerator(host, new ItemStack(Items.COPPER_INGOT), 15);
        host.tick();
        assertTrue(generator.isActive());

        host.tick(10);

        assertFalse(generator.isActive());
        assertEquals(0, generator.getFuelTier());
        assertFalse(shielded(host.serverLevel));
    }

    @Test
    void forgeEnergyReceivedOneTickRunsTheShieldTheNext() {
        ShieldGeneratorBlockEntity generator = poweredGenerator(host, ItemStack.EMPTY, 15);
        IEnergyStorage energy = host.serverLevel.getCapability(Capabilities.EnergyStorage.BLOCK, GENERATOR, Direction.UP);

        // An insert of 5000 is capped at 2000. Extraction is refused and returns 0.
        assertEquals(2_000, energy.receiveEnergy(5_000, false));
        assertEquals(0, energy.extractEnergy(100, false));
        host.tick();

        assertTrue(generator.isActive());
        assertEquals(100, generator.getShieldHeat());
        // Index 9 is the demand and index 8 is the energy input. The demand lies below the 2000
        // received, so stored energy alone runs the shield.
        int demand = generator.getFuelData().get(9);
        assertTrue(demand > 0 && demand < 2_000, "demand " + demand);
        assertEquals(2_000, generator.getFuelData().get(8));

        // No energy arrives for the next tick, so the shield drops: energy received in one tick
        // runs only the tick after.
        host.tick();
        assertFalse(generator.isActive());
    }

    @Test
    void tooLittleEnergyFallsBackToFuel() {
        ShieldGeneratorBlockEntity generator = poweredGenerator(host, new ItemStack(Items.QUARTZ, 3), 15);
        // One FE is below the demand, so the generator falls back to burning one of the three
        // quartz.
        host.serverLevel.getCapability(Capabilities.EnergyStorage.BLOCK, GENERATOR, null).receiveEnergy(1, false);
        host.tick();

        assertTrue(generator.isActive());
        assertEquals(Items.QUARTZ, generator.getItem(0).getItem());
        assertEquals(2, generator.getItem(0).getCount());
        assertEquals(ShieldGeneratorBlockEntity.FUEL_TIER_QUARTZ, generator.getFuelTier());
    }

    @Test
    void energyIsCappedPerInsertAndPerTick() {
        // With a capacity of 5000, inserts of 3000 take 2000 and 2000, then 1000 fills the store.
        // The simulated insert reports 1000 but stores nothing, and once the store is full an
        // insert takes 0.
        Config.ENERGY_CAPACITY.set(5_000);
        poweredGenerator(host, ItemStack.EMPTY, 15);
        IEnergyStorage energy = host.serverLevel.getCapability(Capabilities.EnergyStorage.BLOCK, GENERATOR, Direction.NORTH);

        assertEquals(2_000, energy.receiveEnergy(3_000, false));
        assertEquals(2_000, energy.receiveEnergy(3_000, false));
        assertEquals(1_000, energy.receiveEnergy(3_000, true));
        assertEquals(1_000, energy.receiveEnergy(3_000, false));
        assertEquals(0, energy.receiveEnergy(3_000, false));
        assertEquals(5_000, energy.getEnergyStored());
        host.tick();
        // The tick empties the store, and the next insert is again capped at 2000.
        assertEquals(0, energy.getEnergyStored());
        assertEquals(2_000, energy.receiveEnergy(3_000, false));
    }

    @Test
    void automationInsertsFuelFromAnySideAndNothingElse() {
        ShieldGeneratorBlockEntity generator = poweredGenerator(host, ItemStack.EMPTY, 0);
        for (Direction side : Direction.values()) {
            // Each of the six sides gives the same handler behaviour.
            IItemHandler items = host.serverLevel.getCapability(Capabilities.ItemHandler.BLOCK, GENERATOR, side);
            assertTrue(items.insertItem(0, new ItemStack(Items.LAPIS_LAZULI, 2), false).isEmpty());
            ItemStack dirt = new ItemStack(Items.DIRT, 5);
            // Dirt is refused whole, returning all 5, and extraction returns nothing, so the slot
            // only accepts insertions.
            assertEquals(5, items.insertItem(0, dirt, false).getCount());
            assertTrue(items.extractItem(0, 1, false).isEmpty());
        }
        // Six sides times 2 lapis each makes 12.
        assertEquals(12, generator.getItem(0).getCount());
    }

    @Test
    void savedGeneratorLoadsIntoAFreshOneAndSyncsToTheClient() {
        ShieldGeneratorBlockEntity generator = poweredGenerator(host, new ItemStack(Items.AMETHYST_SHARD, 3), 15);
        // After the toggle the mode is 1. Four distance steps bring the metaball distance to 1.45,
        // and 725 hundredths set the radius to 7.25.
        generator.toggleShieldShapeMode();
        generator.adjustShieldDistance(4);
        generator.setActiveShieldControlFromEncoded(725);
        host.tick();

        CompoundTag saved = generator.saveWithoutMetadata(host.serverLevel.registryAccess());
        ShieldGeneratorBlockEntity loaded = new ShieldGeneratorBlockEntity(GENERATOR, generator.getBlockState());
        loaded.loadWithComponents(saved, host.serverLevel.registryAccess());

        // Three shards minus the one burned on the tick leaves 2.
        assertEquals(2, loaded.getItem(0).getCount());
        // Only these synced indices are compared; the other indices are left out.
        for (int index : new int[] {0, 2, 3, 4, 5, 6, 7, 11}) {
            assertEquals(generator.getFuelData().get(index), loaded.getFuelData().get(index), "data " + index);
        }
        assertEquals(1, loaded.getShieldShapeMode());
        assertEquals(1.45, loaded.getMetaballShieldDistance(), 1.0E-9);
        assertEquals(7.25, loaded.getGroundShieldRadius(), 1.0E-9);
        assertTrue(loaded.isActive());

        // The client copy arrives through the update packet in host.tick. It is a separate
        // instance with the same bounds, mesh and fuel state.
        ShieldGeneratorBlockEntity client = (ShieldGeneratorBlockEntity) host.clientLevel.getBlockEntity(GENERATOR);
        assertNotSame(generator, client);
        assertTrue(client.isActive());
        assertEquals(generator.getRenderBounds(), client.getRenderBounds());
        assertEquals(generator.getRenderTriangles().size(), client.getRenderTriangles().size());
        assertEquals(generator.getRenderPanels().size(), client.getRenderPanels().size());
        assertEquals(ShieldGeneratorBlockEntity.FUEL_TIER_AMETHYST, client.getFuelTier());
        assertEquals(100, client.getShieldHeat());
    }

    @Test
    void eachFuelTierSetsTheHeatCeilingThatTheSignalScales() {
        List<ItemStack> fuels = List.of(new ItemStack(Items.COPPER_INGOT), new ItemStack(Items.LAPIS_LAZULI),
                new ItemStack(Items.QUARTZ), new ItemStack(Items.AMETHYST_SHARD));
        for (int tier = 1; tier <= 4; tier++) {
            // Each tier gets its own host and dimension, so earlier shields don't carry over.
            ShieldGeneratorsHost world = new ShieldGeneratorsHost();
            ShieldGeneratorBlockEntity generator = poweredGenerator(world, fuels.get(tier - 1), 15);
            world.tick();
            assertEquals(tier, generator.getFuelTier());
            // The ceiling is 25 per tier: 25, 50, 75 and 100.
            assertEquals(25 * tier, generator.getShieldHeat());
            setSignal(world, 1);
            world.tick();
            // Signal 1 gives 25 × tier / 15, rounded and at least 1. Tier 1 gives 1.67, which
            // rounds to 2; tier 4 gives 6.67, which rounds to 7.
            assertEquals(Math.max(1, Math.round(25 * tier / 15.0F)), generator.getShieldHeat());
        }
        assertFalse(ShieldGeneratorBlockEntity.isFuel(new ItemStack(Items.DIRT)));
    }

    @Test
    void distancesAndRadiiTravelInHundredthsWithinTheirLimits() {
        // Values travel in hundredths: 2.25 becomes 225 and NaN becomes 0. Decoding clamps a
        // distance to 0–5 and a radius to 1–50.
        assertEquals(225, ShieldGeneratorBlockEntity.encodeShieldDistance(2.25));
        assertEquals(0, ShieldGeneratorBlockEntity.encodeShieldDistance(Double.NaN));
        assertEquals(5.0, ShieldGeneratorBlockEntity.decodeShieldDistance(10_000));
        assertEquals(0.0, ShieldGeneratorBlockEntity.decodeShieldDistance(-50));
        assertEquals(1.0, ShieldGeneratorBlockEntity.decodeGroundShieldRadius(0));
        assertEquals(50.0, ShieldGeneratorBlockEntity.decodeGroundShieldRadius(999_999));

        ShieldGeneratorBlockEntity generator = poweredGenerator(host, ItemStack.EMPTY, 0);
        // 4000 hundredths is 40 blocks, within the default maximum of 50.
        generator.setActiveShieldControlFromEncoded(4_000);
        CompoundTag saved = generator.saveWithoutMetadata(host.serverLevel.registryAccess());
        // Lowering the maximum to 12 and reloading the saved 40 clamps the radius to 12.
        Config.MAX_GROUND_SHIELD_RADIUS.set(12.0);
        generator.loadWithComponents(saved, host.serverLevel.registryAccess());
        assertEquals(12.0, generator.getGroundShieldRadius());
    }
}
