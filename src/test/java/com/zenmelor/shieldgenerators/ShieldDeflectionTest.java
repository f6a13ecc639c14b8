/*
 * Tests how the dome treats things that cross it, for a powered generator raised before each test
 * with config reset after. Fast arrows bounce and slow ones pass, using a configurable speed
 * threshold. Outgoing arrows bounce unless configured not to. Repeated heavy shells breach one
 * region only, scorched guns bullets are removed at the shell, and explosions are kept from blocks
 * and entities inside unless a breach is open. The launch helper places an entity, clears its
 * previous position, sets its motion and adds it to the server level.
 */
package com.zenmelor.shieldgenerators;

import static com.zenmelor.shieldgenerators.GroundShieldTest.GENERATOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ShieldGeneratorsHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.effects.particles.impacts.SparkBurstParticleData;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import top.ribs.scguns.common.Gun;
import top.ribs.scguns.entity.projectile.ProjectileEntity;

class ShieldDeflectionTest {
    /** The dome's centre: the generator block's centre. */
    private static final Vec3 CENTER = GENERATOR.getCenter();
    private final ShieldGeneratorsHost host = new ShieldGeneratorsHost();
    private ShieldGeneratorBlockEntity generator;

    /** A cannon shell of the given mass. */
    static final class Shell extends AbstractCannonProjectile {
        /**
         * The entity type's factory builds a 12-mass shell; tests can call the constructor for
         * other masses.
         */
        static final EntityType<Shell> TYPE = EntityType.Builder.<Shell>of((type, level) -> new Shell(level, 12.0F), MobCategory.MISC).sized(0.5F, 0.5F).build("shell");
        private final float mass;

        Shell(Level level, float mass) {
            super(TYPE, level);
            this.mass = mass;
        }

        @Override
        public float getProjectileMass() {
            return mass;
        }
    }

    /**
     * Ticks once after building the generator so the dome is up before any launch.
     */
    @BeforeEach
    void raiseTheDome() {
        generator = GroundShieldTest.poweredGenerator(host, new ItemStack(Items.AMETHYST_SHARD, 8), 15);
        host.tick();
    }

    @AfterEach
    void restoreConfig() {
        Config.SPEC.getValues().forEach(ConfigTestSupport::reset);
    }

    /** Launches the entity from start with the motion, in the server level. */
    private <T extends Entity> T launch(T entity, Vec3 start, Vec3 motion) {
        entity.setPos(start);
        // Sets the previous position to the start, so the first tick's motion is traced from there
        // and not from where the entity was constructed.
        entity.setOldPosAndRot();
        entity.setDeltaMovement(motion);
        host.serverLevel.addFreshEntity(entity);
        return entity;
    }

    private Arrow arrow(Vec3 start, Vec3 motion) {
        return launch(new Arrow(host.serverLevel, 0.0, 0.0, 0.0, ItemStack.EMPTY, null), start, motion);
    }

    private static double fromCenter(Entity entity) {
        return entity.position().distanceTo(CENTER);
    }

    @Test
    void fastArrowsAreReflectedAndSlowOnesPass() {
        // The fast arrow starts 9 east moving 3 per tick; the slow one starts 6 east and 3 south
        // moving 0.3 per tick.
        Arrow fast = arrow(CENTER.add(9.0, 1.0, 0.0), new Vec3(-3.0, 0.0, 0.0));
        Arrow slow = arrow(CENTER.add(6.0, 0.0, 3.0), new Vec3(-0.3, 0.0, 0.0));
        host.tick(2);

        assertTrue(fast.getDeltaMovement().x > 0.0);
        // Two ticks later the fast arrow is heading east again at 3 × 0.92 = 2.76 blocks per tick.
        assertEquals(3.0 * 0.92, fast.getDeltaMovement().length(), 1.0E-9);
        host.tick(20);
        assertTrue(fromCenter(fast) > 5.0);
        // The slow arrow must end up within 4 blocks of the centre, that is, inside the dome.
        assertTrue(fromCenter(slow) < 4.0, slow.position().toString());
    }

    @Test
    void outgoingArrowsAreReflectedUnlessConfiguredToPass() {
        // Starting one block above the centre and flying east, the arrow leaves from inside and by
        // default is turned back.
        Arrow kept = arrow(CENTER.add(0.0, 1.0, 0.0), new Vec3(3.0, 0.0, 0.0));
        host.tick(2);
        assertTrue(kept.getDeltaMovement().x < 0.0);

        // With outgoing reflection off, the same launch must be more than 20 blocks out after 10
        // ticks.
        Config.REFLECT_OUTGOING_OBJECTS.set(false);
        Arrow leaving = arrow(CENTER.add(0.0, 1.0, 0.0), new Vec3(3.0, 0.0, 0.0));
        host.tick(10);
        assertTrue(fromCenter(leaving) > 20.0);
    }

    @Test
    void configuredSpeedThresholdDecidesWhatIsFastEnough() {
        // Lowering the threshold to 0.1 makes the 0.3 per tick arrow count as fast, so it is
        // turned back outside the dome.
        Config.BLOCK_PROJECTILE_SPEED.set(0.1);
        Arrow slow = arrow(CENTER.add(6.0, 0.0, 3.0), new Vec3(-0.3, 0.0, 0.0));
        host.tick(20);
        assertTrue(fromCenter(slow) > 5.0);
    }

    @Test
    void heavyShellsHittingOneRegionOpenABreachWithGrace() {
        Shell through = null;
        // Fires up to three shells at the same spot; the first one still moving west after two
        // ticks has passed through a breach and ends the loop.
        for (int shot = 0; shot < 3 && through == null; shot++) {
            Shell shell = launch(new Shell(host.serverLevel, 12.0F), CENTER.add(7.0, 1.0, 0.0), new Vec3(-4.0, 0.0, 0.0));
            host.tick(2);
            if (shell.getDeltaMovement().x < 0.0) {
                through = shell;
            }
        }
        assertTrue(through != null, "no shell got through");
        host.tick(3);
        // The passed shell must get more than 5.5 west of the centre, across the dome.
        assertTrue(through.position().x < CENTER.x - 5.5, through.position().toString());
        // Spark burst particles must have been sent for the shell hits.
        long sparks = host.serverLevel.getSentParticles().stream().filter(particles -> particles.type() instanceof SparkBurstParticleData).count();
        assertTrue(sparks > 0);

        // An arrow aimed 3 up and 3 south, away from the breach, must still be turned back.
        Arrow light = arrow(CENTER.add(9.0, 3.0, 3.0), new Vec3(-4.0, 0.0, 0.0));
        host.tick(4);
        assertTrue(fromCenter(light) > 5.0, light.position().toString());
    }

    @Test
    void scorchedGunsBulletsAreStoppedAtTheShellAndDiscarded() {
        EntityType<ProjectileEntity> bulletType = EntityType.Builder.<ProjectileEntity>of(
                (type, level) -> new ProjectileEntity(type, level, new Gun.Projectile(8.0F, 0.2F)), MobCategory.MISC).sized(0.25F, 0.25F).build("bullet");
        // The bullet starts 9 east moving 3 per tick and has three ticks to meet the shell.
        ProjectileEntity bullet = launch(bulletType.create(host.serverLevel), CENTER.add(9.0, 1.0, 0.0), new Vec3(-3.0, 0.0, 0.0));
        host.tick(3);

        assertTrue(bullet.isRemoved());
        // The bullet must be removed more than 4.5 from the centre, at the shell and not inside
        // it.
        assertTrue(fromCenter(bullet) > 4.5, bullet.position().toString());
    }

    @Test
    void explosionsSpareWhatLiesBehindTheShell() {
        // The blast is 6.5 east with power 4; stone 7 east is outside the dome and stone 3 east is
        // inside.
        BlockPos inside = GENERATOR.offset(3, 0, 0);
        BlockPos outside = GENERATOR.offset(7, 0, 0);
        host.serverLevel.setBlockAndUpdate(inside, Blocks.STONE.defaultBlockState());
        host.serverLevel.setBlockAndUpdate(outside, Blocks.STONE.defaultBlockState());
        // Motionless arrows at 2 and 8 east show whether the blast pushes things on each side.
        Arrow sheltered = arrow(CENTER.add(2.0, 0.0, 0.0), Vec3.ZERO);
        Arrow exposed = arrow(CENTER.add(8.0, 0.0, 0.0), Vec3.ZERO);

        host.serverLevel.explode(null, CENTER.x + 6.5, CENTER.y, CENTER.z, 4.0F, Level.ExplosionInteraction.TNT);

        // Only the outside stone is destroyed, only the outside arrow is pushed east, and smoke
        // particles are sent.
        assertTrue(host.serverLevel.getBlockState(outside).isAir());
        assertEquals(Blocks.STONE, host.serverLevel.getBlockState(inside).getBlock());
        assertEquals(Vec3.ZERO, sheltered.getDeltaMovement());
        assertTrue(exposed.getDeltaMovement().x > 0.0);
        assertTrue(host.serverLevel.getSentParticles().stream().anyMatch(particles ->
                particles.type() == ParticleTypes.SMOKE || particles.type() == ParticleTypes.LARGE_SMOKE));
    }

    @Test
    void anOpenBreachLetsTheBlastThrough() {
        // With breach thresholds of 0 and 0.01, the blast itself breaches the shell, so the inner
        // stone is destroyed.
        Config.SHIELD_BREACH_THRESHOLD.set(0.0);
        Config.SHIELD_FULL_BREACH_THRESHOLD.set(0.01);
        BlockPos inside = GENERATOR.offset(3, 0, 0);
        host.serverLevel.setBlockAndUpdate(inside, Blocks.STONE.defaultBlockState());

        host.serverLevel.explode(null, CENTER.x + 6.5, CENTER.y, CENTER.z, 4.0F, Level.ExplosionInteraction.TNT);

        assertTrue(host.serverLevel.getBlockState(inside).isAir());
    }
}
