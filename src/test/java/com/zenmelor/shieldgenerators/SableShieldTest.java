/*
 * Tests a shield mounted on a Sable sub-level: a generator powered by a redstone block on a small
 * stone deck with a mast, built in the plot region. Before each test the sub-level is created with
 * an identity pose centred on the deck and added to the level's container, then the blocks are
 * placed and the generator is given eight amethyst shards. After each test every config value is
 * reset. The tests cover the hull shape and its switch to metaball mode through the screen and a
 * menu button, the shield following pose changes, hits resolved in the object's frame, and the
 * fallback to box panels when the scan limit is exceeded.
 */
package com.zenmelor.shieldgenerators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import example.ShieldGeneratorsHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SableShieldTest {
    /** The object: a 5 by 5 stone deck with a mast, built in the plot at chunk x 20000. */
    private static final BlockPos DECK = new BlockPos(SubLevelContainer.PLOT_REGION_CHUNK_X * 16 + 4, 64, 4);
    /**
     * One block above the middle of the 5 by 5 deck.
     */
    private static final BlockPos GENERATOR = DECK.offset(2, 1, 2);
    private final ShieldGeneratorsHost host = new ShieldGeneratorsHost();
    private ServerSubLevel ship;
    private ShieldGeneratorBlockEntity generator;

    @BeforeEach
    void buildTheShip() {
        // The pose's position and rotation origin are both the deck centre and the rotation is the
        // identity, so local and world coordinates agree until a test moves the ship.
        ship = new ServerSubLevel(host.serverLevel, new ChunkPos(SubLevelContainer.PLOT_REGION_CHUNK_X, 0), 1,
                new Pose3d(DECK.getCenter(), new Quaterniond(), DECK.getCenter()));
        SubLevelContainer.getContainer(host.serverLevel).add(ship);
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                host.serverLevel.setBlockAndUpdate(DECK.offset(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        // The mast occupies the deck corner from y+1 to y+4, so the hull tops out near DECK.y + 5
        // plus a 0.45 margin, which is the 5.45 checked below.
        for (int y = 1; y < 5; y++) {
            host.serverLevel.setBlockAndUpdate(DECK.offset(0, y, 0), Blocks.STONE.defaultBlockState());
        }
        host.serverLevel.setBlockAndUpdate(GENERATOR, ExampleMod.SHIELD_GENERATOR.get().defaultBlockState());
        host.serverLevel.setBlockAndUpdate(GENERATOR.east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        generator = (ShieldGeneratorBlockEntity) host.serverLevel.getBlockEntity(GENERATOR);
        generator.setItem(0, new ItemStack(Items.AMETHYST_SHARD, 8));
    }

    @AfterEach
    void restoreConfig() {
        // Resets each config value so settings changed by one test do not leak into the next.
        Config.SPEC.getValues().forEach(ConfigTestSupport::reset);
    }

    private boolean shieldedAt(Vec3 point) {
        return GroundShieldTest.stopsArrowAt(host.serverLevel, point);
    }

    @Test
    void theShipIsShieldedWhereverItsPoseTakesIt() {
        host.tick();
        assertTrue(generator.isActive());
        assertEquals(0, generator.getFuelData().get(13));
        // Render bounds are relative to the generator, so they are shifted by its position into
        // level coordinates.
        AABB hull = generator.getRenderBounds().move(GENERATOR);
        // The hull reaches 0.45 past the deck's west edge, within 0.3.
        assertEquals(DECK.getX() - 0.45, hull.minX, 0.3);
        assertEquals(DECK.getY() + 5.45, hull.maxY, 0.3);
        assertFalse(generator.getRenderTriangles().isEmpty());
        assertTrue(shieldedAt(DECK.getCenter().add(1.0, 1.0, 2.0)));

        // Stands the player three blocks south of the generator before using the block, which
        // opens the generator screen read below.
        host.serverPlayer.setPos(GENERATOR.getX() + 0.5, GENERATOR.getY(), GENERATOR.getZ() + 3.0);
        host.serverLevel.getBlockState(GENERATOR).useWithoutItem(host.serverLevel, host.serverPlayer,
                new BlockHitResult(GENERATOR.getCenter(), Direction.UP, GENERATOR, false));
        host.tick();
        ShieldGeneratorScreen screen = (ShieldGeneratorScreen) host.minecraft.screen;
        int convexTriangles = generator.getRenderTriangles().size();
        // This click must switch the shape mode to 1, which changes the triangle count.
        screen.mouseClicked(72 + 80, 37 + 55, 0);
        host.tick();
        assertEquals(1, generator.getShieldShapeMode());
        assertNotEquals(convexTriangles, generator.getRenderTriangles().size());
        double metaballMinX = generator.getRenderBounds().minX;
        // One increase-distance press sets the metaball distance to 0.70 and pushes the western
        // bound out by more than 0.2.
        host.minecraft.gameMode.handleInventoryButtonClick(host.serverPlayer.containerMenu.containerId, ShieldGeneratorMenu.BUTTON_INCREASE_DISTANCE);
        host.tick();
        assertEquals(0.70, generator.getMetaballShieldDistance(), 1.0E-9);
        assertTrue(generator.getRenderBounds().minX < metaballMinX - 0.2);

        Vec3 harbour = new Vec3(1_000.5, 80.5, 1_000.5);
        // Moves the ship to the harbour and turns it 90 degrees about the deck centre; after one
        // tick the shield is at the harbour and gone from the old spot.
        ship.setPose(new Pose3d(harbour, new Quaterniond().rotateY(Math.PI / 2.0), DECK.getCenter()));
        host.tick();
        assertTrue(shieldedAt(harbour.add(0.0, 2.0, 0.0)));
        assertFalse(shieldedAt(DECK.getCenter().add(1.0, 1.0, 2.0)));
    }

    @Test
    void posedHitsAreFoundInTheObjectsFrameAndPushedOutInTheWorld() {
        Vec3 harbour = new Vec3(1_000.5, 80.5, 1_000.5);
        // A 45 degree turn makes the object's frame differ from world axes, so a hit test done in
        // world axes would miss.
        ship.setPose(new Pose3d(harbour, new Quaterniond().rotateY(Math.PI / 4.0), DECK.getCenter()));
        host.tick();

        Arrow arrow = new Arrow(host.serverLevel, harbour.x + 9.0, harbour.y + 1.0, harbour.z, ItemStack.EMPTY, null);
        arrow.setDeltaMovement(-3.0, 0.0, 0.0);
        // tryBlock is called directly with the arrow's position as the start and a point one block
        // above the harbour as the end.
        assertTrue(ShieldRegistry.tryBlock(arrow, arrow.position(), harbour.add(0.0, 1.0, 0.0)));

        // The arrow's new position, mapped back into the object's frame, must lie near the hull in
        // an air block while its motion is reversed in world x.
        Vec3 local = ship.logicalPose().transformPositionInverse(arrow.position());
        AABB hull = generator.getRenderBounds().move(GENERATOR);
        assertTrue(hull.inflate(0.6).contains(local), local + " against " + hull);
        assertTrue(host.serverLevel.getBlockState(BlockPos.containing(local)).isAir());
        assertTrue(arrow.getDeltaMovement().x > 0.0);
    }

    @Test
    void hullAndMetaballShapesDifferAndABigScanFallsBackToBoxPanels() {
        host.tick();
        AABB convexBounds = generator.getRenderBounds();
        int convexTriangles = generator.getRenderTriangles().size();
        // Switches from the hull shape to metaballs; the first vertex of each metaball triangle
        // must stay within the hull bounds grown by 1.
        generator.toggleShieldShapeMode();
        host.tick();
        assertNotEquals(convexTriangles, generator.getRenderTriangles().size());
        assertTrue(generator.getRenderTriangles().stream().allMatch(triangle -> convexBounds.inflate(1.0).contains(triangle.a())));

        // A scan limit of one position forces the next shape build to give up on triangles and use
        // six box panels, which still block and are drawn as lines.
        Config.MAX_STATIC_SCAN_POSITIONS.set(1);
        generator.toggleShieldShapeMode();
        host.tick();
        assertTrue(generator.getRenderTriangles().isEmpty());
        assertEquals(6, generator.getRenderPanels().size());
        assertTrue(shieldedAt(DECK.getCenter().add(1.0, 1.0, 2.0)));
        assertFalse(host.renderBlockEntity(GENERATOR, 0.0F).vertices("shield_generators_lines").isEmpty());
    }
}
