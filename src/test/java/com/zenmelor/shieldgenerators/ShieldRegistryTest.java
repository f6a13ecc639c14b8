/*
 * Tests the registry's collision rules on shields registered directly at the origin, with config
 * reset after each test. One test checks triangle, panel and plain-box shields in turn; the other
 * checks that repeated hits open a local breach, which closes again after the carry-over ticks.
 */
package com.zenmelor.shieldgenerators;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ShieldGeneratorsHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The registry's collision rules, on shields registered directly at the origin. */
class ShieldRegistryTest {
    private final ShieldGeneratorsHost host = new ShieldGeneratorsHost();

    @AfterEach
    void restoreConfig() {
        Config.SPEC.getValues().forEach(ConfigTestSupport::reset);
    }

    private void shield(AABB renderBounds, List<ShieldPanel> panels, List<ShieldTriangle> triangles) {
        // Registers the same box for both bounds arguments, at the current game time.
        ShieldRegistry.update(host.serverLevel, BlockPos.ZERO, renderBounds, renderBounds, panels, triangles, null, host.serverLevel.getGameTime(), 1.0);
    }

    /** Whether an arrow flying west along y and z is stopped between x 7 and -2. */
    private boolean blocks(double y, double z) {
        return GroundShieldTest.stopsArrowAt(host.serverLevel, new Vec3(-2.0, y, z));
    }

    @Test
    void eachShellKindClipsOnlyWhereItLies() {
        // The triangle lies in the plane x = 3 and covers the points where y + z ≤ 10; at y 1, z
        // 0.5 the sum is 1.5, so the arrow is stopped, while at y 9, z 9 the sum is 18, so it
        // passes even though the point is inside the wall box.
        AABB wall = new AABB(2.5, -10.0, -10.0, 3.5, 20.0, 20.0);
        shield(wall, List.of(), List.of(new ShieldTriangle(new Vec3(3.0, -10.0, -10.0), new Vec3(3.0, 20.0, -10.0), new Vec3(3.0, -10.0, 20.0))));
        assertTrue(blocks(1.0, 0.5));
        assertFalse(blocks(9.0, 9.0));

        // The panel spans y and z from -2 to 2 at x 3, so height 1 is stopped and height 3 passes.
        shield(wall, List.of(new ShieldPanel(new AABB(2.95, -2.0, -2.0, 3.05, 2.0, 2.0), Direction.EAST.get3DDataValue())), List.of());
        assertTrue(blocks(1.0, 0.5));
        assertFalse(blocks(3.0, 0.5));

        // With neither panels nor triangles, the box's own faces stop the arrow.
        shield(new AABB(-4.0, -4.0, -4.0, 4.0, 4.0, 4.0), List.of(), List.of());
        assertTrue(blocks(1.0, 0.5));
        Arrow inside = new Arrow(host.serverLevel, 2.0, 0.0, 0.0, ItemStack.EMPTY, null);
        inside.setDeltaMovement(-3.0, 0.0, 0.0);
        // A path from x 2 to x -1 stays inside the box, so nothing is stopped; a path at height 6
        // misses the box entirely.
        assertFalse(ShieldRegistry.tryBlock(inside, inside.position(), new Vec3(-1.0, 0.0, 0.0)));
        assertFalse(blocks(6.0, 0.5));
    }

    @Test
    void repeatedHitsInOneRegionBreachUntilTheShudderDecays() {
        // Low thresholds make the first hit at height 1 breach that spot, so a second hit 0.2
        // higher gets through while a far corner still blocks.
        Config.SHIELD_BREACH_THRESHOLD.set(1.5);
        Config.SHIELD_FULL_BREACH_THRESHOLD.set(2.0);
        AABB box = new AABB(-4.0, -4.0, -4.0, 4.0, 4.0, 4.0);
        shield(box, List.of(), List.of());
        assertTrue(blocks(1.0, 0.5));
        assertFalse(blocks(1.2, 0.5));
        assertTrue(blocks(-3.0, -3.0));

        // Re-registers the shield each tick for the carry-over period, after which the same spot
        // stops arrows again.
        for (int tick = 0; tick < Config.SHIELD_BREACH_CARRYOVER_TICKS.getAsInt(); tick++) {
            host.tick();
            shield(box, List.of(), List.of());
        }
        assertTrue(blocks(1.0, 0.5));
    }
}
