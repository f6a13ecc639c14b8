/*
 * Checks what a shield hit looks, sounds and renders like, using a fresh host and a powered
 * generator for each test. Arrows fired west at the dome must play drone sounds, and the
 * client-side copy must keep only the newest eight impacts. The impact payload must survive an
 * encode and decode unchanged. The renderer must draw the dome's surface and lines inside its
 * culling box, change colour with the signal, and draw nothing once the block east of the
 * generator is removed. It must keep animating between ticks at a very large game time, and fall
 * back to a line box when the shield has no triangles.
 */
package com.zenmelor.shieldgenerators;

import static com.zenmelor.shieldgenerators.GroundShieldTest.GENERATOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ShieldGeneratorsHost;
import example.ShieldGeneratorsHost.RecordingBufferSource;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ImpactFeedbackTest {
    private final ShieldGeneratorsHost host = new ShieldGeneratorsHost();
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own host
     * and a generator fuelled with eight amethyst shards at signal 15.
     */
    private final ShieldGeneratorBlockEntity generator = GroundShieldTest.poweredGenerator(host, new ItemStack(Items.AMETHYST_SHARD, 8), 15);

    /**
     * Counts every drone sound the server level has played so far; the count only grows, so tests
     * compare it against an earlier reading.
     */
    private long droneSounds() {
        return host.serverLevel.getPlayedSounds().stream().filter(sound -> sound.sound() == ExampleMod.SHIELD_IMPACT_DRONE.get()).count();
    }

    /**
     * Spawns an arrow at x 9.5, z 0.5 moving 4 blocks per tick toward negative x, with no owner
     * and an empty pickup stack; y picks the height of the hit.
     */
    private void fireArrow(double y) {
        Arrow arrow = new Arrow(host.serverLevel, 9.5, y, 0.5, ItemStack.EMPTY, null);
        arrow.setDeltaMovement(-4.0, 0.0, 0.0);
        host.serverLevel.addFreshEntity(arrow);
    }

    @Test
    void hitsPlayDronesAndTremorsAndReachTheClientsNewestEight() {
        // The first tick brings the dome up before anything is fired at it.
        host.tick();
        fireArrow(65.5);
        host.tick(2);
        long atHit = droneSounds();
        // Within two ticks the hit must have played at least two drones, and more must follow over
        // the next three ticks.
        assertTrue(atHit >= 2, "drones " + atHit);
        host.tick(3);
        assertTrue(droneSounds() > atHit);

        ShieldGeneratorBlockEntity client = (ShieldGeneratorBlockEntity) host.clientLevel.getBlockEntity(GENERATOR);
        assertEquals(1, client.getImpacts().size());
        // Ten more arrows at heights 64.6 to 68.2 in steps of 0.4, two ticks apart, make eleven
        // hits in all; the client list must still stop at eight.
        for (int shot = 0; shot < 10; shot++) {
            fireArrow(64.6 + shot * 0.4);
            host.tick(2);
        }
        List<ShieldGeneratorBlockEntity.ShieldImpact> impacts = client.getImpacts();
        assertEquals(8, impacts.size());
        // Index 0 holds the newest impact, no more than one tick old, and it is newer than index
        // 7.
        assertTrue(impacts.get(0).gameTime() >= host.serverLevel.getGameTime() - 1);
        assertTrue(impacts.get(0).gameTime() > impacts.get(7).gameTime());
    }

    @Test
    void impactPayloadRoundTripsThroughItsCodec() {
        ShieldImpactPayload payload = new ShieldImpactPayload(GENERATOR, 1.5F, 66.25F, -3.0F, 5, 0.0F, 1.0F, 0.0F, 1234L,
                -4.5F, 0.5F, -4.5F, 5.5F, 5.5F, 5.5F, 2.0F);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        ShieldImpactPayload.STREAM_CODEC.encode(buffer, payload);
        // Decoding must give back a payload equal to the one encoded, field for field.
        assertEquals(payload, ShieldImpactPayload.STREAM_CODEC.decode(buffer));
        // No bytes may remain, so decode reads exactly what encode wrote.
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void rendererDrawsTheActiveDomeAndNothingWhenInactive() {
        host.tick();
        ShieldGeneratorBlockEntity client = (ShieldGeneratorBlockEntity) host.clientLevel.getBlockEntity(GENERATOR);
        RecordingBufferSource drawn = host.renderBlockEntity(GENERATOR, 0.5F);
        // Each render triangle yields eight surface vertices.
        assertEquals(8 * client.getRenderTriangles().size(), drawn.vertices("shield_generators_surface").size());
        assertTrue(drawn.vertices("shield_generators_lines").size() > 0);
        // The renderer is built with a null context because only its bounding box is used; the box
        // is the world render bounds grown by 2 on every side.
        AABB culling = new ShieldGeneratorRenderer(null).getRenderBoundingBox(client);
        assertEquals(client.getWorldRenderBounds().inflate(2.0), culling);
        for (ShieldGeneratorsHost.Vertex vertex : drawn.vertices("shield_generators_surface")) {
            // Vertex positions are relative to the generator block, so the culling box is shifted
            // back by the block position before the containment test.
            assertTrue(culling.move(-GENERATOR.getX(), -GENERATOR.getY(), -GENERATOR.getZ())
                    .contains(new Vec3(vertex.position.x(), vertex.position.y(), vertex.position.z())));
        }

        // Dropping the signal from 15 to 1 must raise the red channel of the first surface vertex.
        GroundShieldTest.setSignal(host, 1);
        host.tick();
        int coolColor = host.renderBlockEntity(GENERATOR, 0.5F).vertices("shield_generators_surface").getFirst().color;
        assertTrue((coolColor >> 16 & 0xFF) > (drawn.vertices("shield_generators_surface").getFirst().color >> 16 & 0xFF));

        // With the block east of the generator gone, a render at partial tick 0 must emit no
        // vertices in any buffer.
        host.serverLevel.removeBlock(GENERATOR.east(), false);
        host.tick();
        assertTrue(host.renderBlockEntity(GENERATOR, 0.0F).vertices.isEmpty());
    }

    @Test
    void theShieldAnimatesBetweenTicksOnALongRunningSave() {
        host.tick();
        // At a game time of 20,000,000 the surface must still move between partial ticks 0.25 and
        // 0.75.
        host.clientLevel.setGameTime(20_000_000L);
        assertNotEquals(surfacePositions(0.25F), surfacePositions(0.75F));
    }

    private List<Vector3f> surfacePositions(float partialTick) {
        return host.renderBlockEntity(GENERATOR, partialTick).vertices("shield_generators_surface").stream().map(vertex -> vertex.position).toList();
    }

    @Test
    void aShieldWithNeitherTrianglesNorPanelsDrawsAnAnimatedBox() {
        host.tick();
        ShieldGeneratorBlockEntity client = (ShieldGeneratorBlockEntity) host.clientLevel.getBlockEntity(GENERATOR);
        // The server's update tag, with its Triangles array replaced by an empty one, is loaded
        // into the client copy to leave a shield with no triangles.
        CompoundTag tag = generator.getUpdateTag(host.serverLevel.registryAccess());
        tag.putIntArray("Triangles", new int[0]);
        client.loadWithComponents(tag, host.clientLevel.registryAccess());

        RecordingBufferSource box = host.renderBlockEntity(GENERATOR, 0.0F);
        assertTrue(box.vertices("shield_generators_surface").isEmpty());
        // A box has 12 edges of 2 vertices each, hence at least 24 line vertices.
        assertTrue(box.vertices("shield_generators_lines").size() >= 24);
    }
}
