/*
 * Keeps a per-dimension table of active shield generators and uses it to stop fast projectiles and
 * explosion effects that cross a shield's shell. Generators call update to refresh geometry, pose
 * and strength, and purge drops shields not refreshed in the last two ticks; purge also plays
 * queued tremor sounds and clears sound cooldowns. Projectile checks clip the entity's movement
 * this tick against each shield, then either reflect the projectile or let it leak through, based
 * on breach shudder that builds up near recent hits. Explosion handling removes shielded blocks
 * and entities from the explosion's target lists. Both paths send impact records to the generator
 * block entity and emit particles and layered sounds.
 */
package com.zenmelor.shieldgenerators;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class ShieldRegistry {
    /**
     * Shields per dimension, keyed by the generator's immutable position. Inner maps are dropped
     * once empty, so a missing entry means the level has no shields.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, ShieldInstance>> SHIELDS = new HashMap<>();
    /**
     * Pending tremor pulse sequences per dimension. purge plays them one pulse per tick, and each
     * dimension holds at most MAX_QUEUED_IMPACT_SOUNDS of them.
     */
    private static final Map<ResourceKey<Level>, List<QueuedImpactSound>> QUEUED_IMPACT_SOUNDS = new HashMap<>();
    /**
     * Last tick an impact sound played at each block position, so that only one impact sound burst
     * plays per position per tick.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Long>> RECENT_IMPACT_SOUND_TICKS = new HashMap<>();
    /**
     * Maximum number of breach regions a shield tracks; the least recently hit regions past this
     * count are dropped.
     */
    private static final int MAX_BREACH_REGIONS = 16;
    private static final int MAX_QUEUED_IMPACT_SOUNDS = 32;
    /**
     * Ticks after a leak during which the same entity id passes that shield unchecked; the expiry
     * tick itself still counts as allowed.
     */
    private static final long PROJECTILE_BREACH_GRACE_TICKS = 6L;
    /**
     * impactInput above which the electric sound layer starts; its energy rises linearly and is
     * full at 10 units above this value.
     */
    private static final double ELECTRIC_SOUND_THRESHOLD = 5.0;

    private ShieldRegistry() {
    }

    /**
     * Creates or refreshes the shield for a generator and stamps gameTime as its lastUpdatedTick.
     * It must run at least every couple of ticks, or purge removes the shield.
     */
    static void update(
            ServerLevel level,
            BlockPos generatorPos,
            AABB shieldBounds,
            AABB renderBounds,
            List<ShieldPanel> collisionPanels,
            List<ShieldTriangle> collisionTriangles,
            @Nullable Pose3dc shieldPose,
            long gameTime,
            double shieldStrength
    ) {
        Map<BlockPos, ShieldInstance> levelShields = SHIELDS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        // Copied to an immutable position so that a mutable position passed in cannot change the
        // map key later.
        BlockPos key = generatorPos.immutable();
        ShieldInstance shield = levelShields.get(key);
        if (shield == null) {
            levelShields.put(key, new ShieldInstance(key, shieldBounds, renderBounds, collisionPanels, collisionTriangles, shieldPose, gameTime, shieldStrength));
        } else {
            shield.update(shieldBounds, renderBounds, collisionPanels, collisionTriangles, shieldPose, gameTime, shieldStrength);
        }
    }

    /**
     * Generator positions compare by coordinates, so a mutable position still works for this
     * lookup. The dimension map is dropped when its last shield goes.
     */
    static void remove(Level level, BlockPos generatorPos) {
        Map<BlockPos, ShieldInstance> levelShields = SHIELDS.get(level.dimension());
        if (levelShields != null) {
            levelShields.remove(generatorPos);
            if (levelShields.isEmpty()) {
                SHIELDS.remove(level.dimension());
            }
        }
    }

    /**
     * Per-tick housekeeping for one level, in this order: play due queued sounds, expire sound
     * cooldowns, then drop stale shields.
     */
    static void purge(ServerLevel level) {
        playQueuedImpactSounds(level);
        purgeImpactSoundCooldowns(level);
        Map<BlockPos, ShieldInstance> levelShields = SHIELDS.get(level.dimension());
        if (levelShields != null) {
            // A shield refreshed at tick T survives purges up to tick T+2. For example, a shield
            // updated at tick 100 is removed by the purge at tick 103.
            long oldestValidTick = level.getGameTime() - 2L;
            Iterator<ShieldInstance> iterator = levelShields.values().iterator();
            while (iterator.hasNext()) {
                ShieldInstance shield = iterator.next();
                // Shields whose generator position is no longer loaded are also dropped, even if
                // they were updated recently.
                if (shield.lastUpdatedTick < oldestValidTick || !level.isLoaded(shield.generatorPos)) {
                    iterator.remove();
                }
            }

            if (levelShields.isEmpty()) {
                SHIELDS.remove(level.dimension());
            }
        }
    }

    /**
     * Uses the entity's previous-tick position as the segment start, so the whole movement made
     * this tick is tested.
     */
    static boolean tryBlock(Projectile projectile) {
        return tryBlock(projectile, new Vec3(projectile.xOld, projectile.yOld, projectile.zOld), projectile.position());
    }

    /**
     * Vanilla projectiles are reflected in place and keep flying. Returns true only if a shield
     * blocked the projectile.
     */
    static boolean tryBlock(Projectile projectile, Vec3 start, Vec3 end) {
        return tryBlockEntity(projectile, start, end, (level, shield, hit, gameTime) ->
                handleProjectileImpact(level, projectile, shield, hit, gameTime)
        );
    }

    static boolean isScorchedGunsProjectile(Entity entity) {
        return ScorchedGunsCompat.isProjectile(entity);
    }

    /**
     * Same as tryBlock, but for entities recognised by ScorchedGunsCompat; blocked ones are
     * discarded rather than reflected.
     */
    static boolean tryBlockScorchedGuns(Entity projectile) {
        return tryBlockScorchedGuns(projectile, new Vec3(projectile.xOld, projectile.yOld, projectile.zOld), projectile.position());
    }

    static boolean tryBlockScorchedGuns(Entity projectile, Vec3 start, Vec3 end) {
        // Any other entity type returns false straight away, without looking up shields.
        if (!ScorchedGunsCompat.isProjectile(projectile)) {
            return false;
        }

        return tryBlockEntity(projectile, start, end, (level, shield, hit, gameTime) ->
                handleDiscardingProjectileImpact(level, projectile, shield, hit, gameTime)
        );
    }

    /**
     * Shared segment test: for each shield in the entity's level, clip start to end against the
     * shell and pass qualifying hits to impactHandler. Client-side levels, removed entities and
     * entities slower than the configured speed are ignored.
     */
    private static boolean tryBlockEntity(Entity entity, Vec3 start, Vec3 end, ProjectileImpactHandler impactHandler) {
        if (!(entity.level() instanceof ServerLevel level) || entity.isRemoved() || !isFastEnough(entity)) {
            return false;
        }

        Map<BlockPos, ShieldInstance> levelShields = SHIELDS.get(level.dimension());
        if (levelShields == null || levelShields.isEmpty()) {
            return false;
        }

        long gameTime = level.getGameTime();
        for (ShieldInstance shield : levelShields.values()) {
            Optional<ShieldHit> hit = shield.clipShell(start, end);
            // A hit counts only if the segment is not an allowed outward crossing and the entity
            // is not in a grace window from an earlier leak on this shield.
            if (hit.isPresent() && !shouldAllowOutgoingCrossing(hit.get(), start, end) && !shield.allowsProjectileThrough(entity.getId(), gameTime)) {
                ProjectileImpactResult result = impactHandler.handle(level, shield, hit.get(), gameTime);
                // A LEAKED result does not stop the loop, so another shield later in the map can
                // still block the same segment.
                if (result == ProjectileImpactResult.BLOCKED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes every target a shield blocks from affectedBlocks and affectedEntities. The caller's
     * lists are changed in place, so the explosion only processes what remains.
     */
    static void reflectExplosion(ServerLevel level, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
        Map<BlockPos, ShieldInstance> levelShields = SHIELDS.get(level.dimension());
        if (levelShields == null || levelShields.isEmpty() || explosion.radius() <= 0.0F) {
            return;
        }

        Vec3 center = explosion.center();
        // Blast reach is twice the radius and at least 1 block; for example, radius 3 gives reach
        // 6 for the distance prefilter.
        double blastReach = Math.max(1.0, explosion.radius() * 2.0);
        long gameTime = level.getGameTime();

        // Each shield works on the lists as already trimmed by earlier shields, so a target that
        // one shield blocked is not counted again by another.
        for (ShieldInstance shield : levelShields.values()) {
            if (!shield.mayInteractWithExplosion(center, blastReach)) {
                continue;
            }

            // Tracks the hit nearest to the blast centre. That single point is where the impact,
            // breach and effects are recorded.
            ExplosionReflection reflection = new ExplosionReflection();
            List<ExplosionBlockHit> blockHits = new ArrayList<>();
            for (BlockPos blockPos : affectedBlocks) {
                // Block targets use the block centre, mapped through the shield pose when the
                // block lies inside the local render bounds.
                Vec3 blockCenter = shield.explosionBlockCenter(blockPos);
                Optional<ShieldHit> hit = shield.clipExplosionShell(center, blockCenter);
                if (hit.isEmpty()) {
                    continue;
                }

                ShieldHit shieldHit = hit.get();
                // Targets on a line leaving the shield outward are not shielded, the same rule
                // that applies to projectiles.
                if (shouldAllowOutgoingCrossing(shieldHit, center, blockCenter)) {
                    continue;
                }

                reflection.capture(center, shieldHit);
                blockHits.add(new ExplosionBlockHit(blockPos.immutable(), shieldHit));
            }

            List<ExplosionEntityHit> entityHits = new ArrayList<>();
            for (Entity entity : affectedEntities) {
                Vec3 targetCenter = entityCenter(entity);
                Optional<ShieldHit> hit = shield.clipExplosionShell(center, targetCenter);
                if (hit.isEmpty()) {
                    continue;
                }

                ShieldHit shieldHit = hit.get();
                if (shouldAllowOutgoingCrossing(shieldHit, center, targetCenter)) {
                    continue;
                }

                reflection.capture(center, shieldHit);
                entityHits.add(new ExplosionEntityHit(entity, shieldHit));
            }

            // Nothing changes for this shield when no line from the centre to a target crosses it.
            if (reflection.hasHit()) {
                int targetCount = blockHits.size() + entityHits.size();
                // All targets share one shudder value. For example, radius 4 with 9 targets gives
                // 4 × (0.75 + 3 × 0.12) = 4.44.
                double impactInput = explosionImpactInput(explosion.radius(), targetCount);
                double shudderStrength = shield.explosionShudderStrength(impactInput);
                List<BlockPos> blockedBlocks = new ArrayList<>();
                List<Entity> blockedEntities = new ArrayList<>();
                int leakedTargets = 0;
                for (ExplosionBlockHit blockHit : blockHits) {
                    // previewBreach records nothing, so every target is judged against the same
                    // carried shudder plus this blast, and each target rolls its own leak chance.
                    double leakFraction = shield.previewBreach(blockHit.hit(), gameTime, shudderStrength).leakFraction();
                    if (shouldLeakExplosionTarget(level, leakFraction)) {
                        leakedTargets++;
                        continue;
                    }
                    blockedBlocks.add(blockHit.blockPos());
                }
                for (ExplosionEntityHit entityHit : entityHits) {
                    double leakFraction = shield.previewBreach(entityHit.hit(), gameTime, shudderStrength).leakFraction();
                    if (shouldLeakExplosionTarget(level, leakFraction)) {
                        leakedTargets++;
                        continue;
                    }
                    blockedEntities.add(entityHit.entity());
                }

                affectedBlocks.removeAll(blockedBlocks);
                affectedEntities.removeAll(blockedEntities);
                // Recorded once per shield, after the per-target rolls, so the breach region grows
                // by a single blast. The blocked count is the number of targets minus those that
                // leaked.
                recordExplosionImpact(level, explosion, shield, reflection.hit(), impactInput, shudderStrength, targetCount, targetCount - leakedTargets);
            }
        }
    }

    /**
     * Speed is the length of the per-tick movement vector. A configured threshold of zero or less
     * lets every speed pass this check.
     */
    private static boolean isFastEnough(Entity entity) {
        double threshold = Config.BLOCK_PROJECTILE_SPEED.getAsDouble();
        if (threshold <= 0.0) {
            return true;
        }

        return entity.getDeltaMovement().length() >= threshold;
    }

    /**
     * When outgoing objects are not reflected, a segment moving along the hit normal (positive dot
     * product) passes through. Near-zero-length segments never count as outgoing.
     */
    private static boolean shouldAllowOutgoingCrossing(ShieldHit hit, Vec3 start, Vec3 end) {
        if (Config.REFLECT_OUTGOING_OBJECTS.getAsBoolean()) {
            return false;
        }

        Vec3 movement = end.subtract(start);
        return movement.lengthSqr() > 1.0E-8 && movement.dot(hit.normal()) > 0.0;
    }

    /**
     * Resolves a vanilla projectile hit. It records the breach and the impact, then either lets
     * the projectile leak with a grace window or reflects it off the surface.
     */
    private static ProjectileImpactResult handleProjectileImpact(ServerLevel level, Projectile projectile, ShieldInstance shield, ShieldHit hit, long gameTime) {
        Vec3 velocity = projectile.getDeltaMovement();
        double impactSpeed = velocity.length();
        Vec3 normal = hit.normal();
        // The normal is flipped when needed so it points back toward the side the projectile came
        // from; the reflection and the push-out offset depend on this.
        if (velocity.dot(normal) > 0.0) {
            normal = normal.reverse();
        }
        double projectileMass = projectileMass(projectile);
        // For example, speed 2 and mass 4 give impactInput 2 × √4 = 4 and a shudder of 2.
        double impactInput = visualImpactStrength(impactSpeed, projectileMass);
        // The breach is recorded before the leak roll, so even a reflected hit adds shudder and
        // raises the leak chance of later hits nearby.
        BreachResult breach = shield.recordBreachImpact(hit, gameTime, shudderStrength(impactInput));
        recordShieldImpact(level, shield, hit, gameTime, impactInput);
        Vec3 worldHit = hit.world();
        if (shouldLeakProjectile(level, breach.leakFraction())) {
            // The grace window stops the same projectile from being caught again over the next few
            // ticks while it is still inside the shell.
            shield.allowProjectileThrough(projectile.getId(), gameTime);
            emitProjectileBreachEffects(level, worldHit, normal, velocity, impactSpeed, projectileMass, impactInput, breach.leakFraction());
            return ProjectileImpactResult.LEAKED;
        }

        // Mirrors the velocity about the normal and keeps 92% of the speed; for example, (0,0,-1)
        // against normal (0,0,1) becomes (0,0,0.92).
        Vec3 reflectedVelocity = reflect(velocity, normal).scale(0.92);
        // Speeds under 0.1 are replaced by a push straight off the surface of at least 0.35; a
        // 0.05 hit, for example, leaves at 0.35.
        if (reflectedVelocity.lengthSqr() < 0.01) {
            reflectedVelocity = normal.scale(Math.max(0.35, impactSpeed * 0.65));
        }

        emitImpactEffects(level, worldHit, normal, reflectedVelocity, impactSpeed, projectileMass, impactInput);

        // Half a block off the surface on the incoming side, so the next tick's segment starts
        // clear of the shell.
        Vec3 reflectedPos = worldHit.add(normal.scale(0.5));
        projectile.setDeltaMovement(reflectedVelocity);
        projectile.setPos(reflectedPos);
        // The old position is reset as well. Otherwise tryBlock(projectile) would build a segment
        // from the pre-hit position back through the shield.
        projectile.xOld = reflectedPos.x;
        projectile.yOld = reflectedPos.y;
        projectile.zOld = reflectedPos.z;
        // These flags mark the changed motion so that the server sends it to clients.
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
        projectile.setOnGround(false);
        return ProjectileImpactResult.BLOCKED;
    }

    /**
     * Makes the same leak-or-reflect decision as handleProjectileImpact, but a blocked entity is
     * moved 0.35 off the surface and then discarded instead of flying on.
     */
    private static ProjectileImpactResult handleDiscardingProjectileImpact(ServerLevel level, Entity projectile, ShieldInstance shield, ShieldHit hit, long gameTime) {
        Vec3 velocity = projectile.getDeltaMovement();
        double impactSpeed = velocity.length();
        Vec3 normal = hit.normal();
        if (velocity.dot(normal) > 0.0) {
            normal = normal.reverse();
        }
        double projectileMass = projectileMass(projectile);
        double impactInput = visualImpactStrength(impactSpeed, projectileMass);
        BreachResult breach = shield.recordBreachImpact(hit, gameTime, shudderStrength(impactInput));
        recordShieldImpact(level, shield, hit, gameTime, impactInput);
        Vec3 worldHit = hit.world();
        if (shouldLeakProjectile(level, breach.leakFraction())) {
            shield.allowProjectileThrough(projectile.getId(), gameTime);
            emitProjectileBreachEffects(level, worldHit, normal, velocity, impactSpeed, projectileMass, impactInput, breach.leakFraction());
            return ProjectileImpactResult.LEAKED;
        }

        Vec3 reflectedVelocity = reflect(velocity, normal).scale(0.92);
        if (reflectedVelocity.lengthSqr() < 0.01) {
            reflectedVelocity = normal.scale(Math.max(0.35, impactSpeed * 0.65));
        }

        emitImpactEffects(level, worldHit, normal, reflectedVelocity, impactSpeed, projectileMass, impactInput);

        Vec3 blockedPos = worldHit.add(normal.scale(0.35));
        projectile.setDeltaMovement(reflectedVelocity);
        projectile.setPos(blockedPos);
        projectile.xOld = blockedPos.x;
        projectile.yOld = blockedPos.y;
        projectile.zOld = blockedPos.z;
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
        // Discarded only after the effects are emitted, so the sparks and the sound still use its
        // velocity and impact position.
        projectile.discard();
        return ProjectileImpactResult.BLOCKED;
    }

    /**
     * Forwards the impact to the generator's block entity. Nothing happens if the block entity at
     * the generator position is of another type.
     */
    private static void recordShieldImpact(ServerLevel level, ShieldInstance shield, ShieldHit hit, long gameTime, double impactInput) {
        BlockEntity blockEntity = level.getBlockEntity(shield.generatorPos());
        if (blockEntity instanceof ShieldGeneratorBlockEntity shieldGenerator) {
            shieldGenerator.recordImpact(shield.impactAt(hit, gameTime, impactInput));
        }
    }

    /**
     * Standard mirror reflection, v − 2(v·n)n; n must have unit length for the speed to be kept.
     */
    private static Vec3 reflect(Vec3 velocity, Vec3 normal) {
        return velocity.subtract(normal.scale(2.0 * velocity.dot(normal)));
    }

    /**
     * Takes the mass from the first source that answers: CreateBigCannonsCompat, then
     * ScorchedGunsCompat, then a size estimate from the bounding box.
     */
    private static double projectileMass(Entity projectile) {
        if (projectile instanceof Projectile vanillaProjectile) {
            Double cannonMass = CreateBigCannonsCompat.projectileMass(vanillaProjectile);
            if (cannonMass != null) {
                // Reported masses are clamped to 0.25–12 so that one extreme value cannot dominate
                // impactInput.
                return Math.clamp(cannonMass, 0.25, 12.0);
            }
        }
        Double scorchedMass = ScorchedGunsCompat.projectileMass(projectile);
        if (scorchedMass != null) {
            return Math.clamp(scorchedMass, 0.25, 12.0);
        }

        AABB bounds = projectile.getBoundingBox();
        double volume = bounds.getXsize() * bounds.getYsize() * bounds.getZsize();
        // For example, a 0.5-block cube has volume 0.125; √0.125 ≈ 0.354, and × 1.35 gives about
        // 0.48, inside the 0.20–3.0 clamp.
        double sizeMass = Math.sqrt(Math.max(0.01, volume)) * 1.35;
        return Math.clamp(sizeMass, 0.20, 3.0);
    }

    /**
     * Looks up optional projectile classes and getters by reflection when the class loads. Each
     * handle is null when its class or method is absent, and every use checks for null.
     */
    private static final class ScorchedGunsCompat {
        private static final Class<?> PROJECTILE_CLASS = classOrNull("top.ribs.scguns.entity.projectile.ProjectileEntity");
        private static final Class<?> PROJECTILE_DATA_CLASS = classOrNull("top.ribs.scguns.common.Gun$Projectile");
        private static final Method GET_DAMAGE = methodOrNull(PROJECTILE_CLASS, "getDamage");
        private static final Method GET_PROJECTILE = methodOrNull(PROJECTILE_CLASS, "getProjectile");
        private static final Method PROJECTILE_GET_DAMAGE = methodOrNull(PROJECTILE_DATA_CLASS, "getDamage");
        private static final Method PROJECTILE_GET_SIZE = methodOrNull(PROJECTILE_DATA_CLASS, "getSize");

        private ScorchedGunsCompat() {
        }

        private static boolean isProjectile(Entity entity) {
            return PROJECTILE_CLASS != null && PROJECTILE_CLASS.isInstance(entity);
        }

        /**
         * Mass from damage and size. For example, damage 16 and size 0.5 give 0.25 + 4 × 0.22 +
         * 0.5 × 1.15 ≈ 1.71; heavy types add 1, then the result is clamped to 0.25–9.
         */
        @Nullable
        private static Double projectileMass(Entity entity) {
            if (!isProjectile(entity)) {
                return null;
            }

            double damage = numberOrZero(invokeOrNull(GET_DAMAGE, entity));
            Object projectileData = invokeOrNull(GET_PROJECTILE, entity);
            // The entity's own damage getter comes first; the projectile data's damage is used
            // only when the entity reports zero or less.
            if (damage <= 0.0) {
                damage = numberOrZero(invokeOrNull(PROJECTILE_GET_DAMAGE, projectileData));
            }
            double configuredSize = numberOrZero(invokeOrNull(PROJECTILE_GET_SIZE, projectileData));
            AABB bounds = entity.getBoundingBox();
            double volume = Math.max(0.01, bounds.getXsize() * bounds.getYsize() * bounds.getZsize());
            // Without a positive configured size, the cube root of the box volume serves as an
            // edge length.
            double size = configuredSize > 0.0 ? configuredSize : Math.cbrt(volume);
            double mass = 0.25
                    + Math.sqrt(Math.max(0.0, damage)) * 0.22
                    + Math.max(0.0, size) * 1.15;
            if (isHeavyScorchedProjectile(entity)) {
                mass += 1.0;
            }

            return Math.clamp(mass, 0.25, 9.0);
        }

        /**
         * Heavy types are recognised only by substrings in the runtime class's simple name.
         */
        private static boolean isHeavyScorchedProjectile(Entity entity) {
            String name = entity.getClass().getSimpleName();
            return name.contains("Rocket")
                    || name.contains("Grenade")
                    || name.contains("Shell")
                    || name.contains("MicroJet")
                    || name.contains("Shatter");
        }

        @Nullable
        private static Object invokeOrNull(@Nullable Method method, @Nullable Object target) {
            if (method == null || target == null) {
                return null;
            }
            try {
                return method.invoke(target);
            } catch (LinkageError | ReflectiveOperationException ignored) {
                return null;
            }
        }

        private static double numberOrZero(@Nullable Object value) {
            return value instanceof Number number ? number.doubleValue() : 0.0;
        }

        @Nullable
        private static Class<?> classOrNull(String className) {
            try {
                return Class.forName(className);
            } catch (LinkageError | ReflectiveOperationException ignored) {
                return null;
            }
        }

        @Nullable
        private static Method methodOrNull(@Nullable Class<?> owner, String name) {
            if (owner == null) {
                return null;
            }
            try {
                return owner.getMethod(name);
            } catch (LinkageError | ReflectiveOperationException ignored) {
                return null;
            }
        }
    }

    /**
     * Uses the same lookup pattern as ScorchedGunsCompat: reflective handles are resolved once,
     * and each stays null if its class, method or constructor is absent.
     */
    private static final class CreateBigCannonsCompat {
        private static final Class<?> CANNON_PROJECTILE_CLASS = classOrNull("rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile");
        private static final Method CANNON_PROJECTILE_MASS = methodOrNull(CANNON_PROJECTILE_CLASS, "getProjectileMass");
        private static final Constructor<?> SPARK_BURST_PARTICLE = constructorOrNull(
                "rbasamoyai.createbigcannons.effects.particles.impacts.SparkBurstParticleData",
                float.class, float.class, float.class, boolean.class, int.class
        );

        private CreateBigCannonsCompat() {
        }

        /**
         * Null means the projectile is not a recognised cannon projectile or reports no numeric
         * mass; the caller then falls back to the next source.
         */
        @Nullable
        private static Double projectileMass(Projectile projectile) {
            if (CANNON_PROJECTILE_CLASS == null || CANNON_PROJECTILE_MASS == null || !CANNON_PROJECTILE_CLASS.isInstance(projectile)) {
                return null;
            }

            try {
                Object mass = CANNON_PROJECTILE_MASS.invoke(projectile);
                return mass instanceof Number number ? number.doubleValue() : null;
            } catch (LinkageError | ReflectiveOperationException ignored) {
                return null;
            }
        }

        /**
         * Builds the optional spark burst particle with the given colour, brightness flag and
         * count. Returns null when it is unavailable, and callers then skip the spark particles.
         */
        @Nullable
        private static ParticleOptions sparkBurst(float red, float green, float blue, boolean bright, int count) {
            if (SPARK_BURST_PARTICLE == null) {
                return null;
            }

            try {
                Object particle = SPARK_BURST_PARTICLE.newInstance(red, green, blue, bright, count);
                return particle instanceof ParticleOptions particleOptions ? particleOptions : null;
            } catch (LinkageError | ReflectiveOperationException ignored) {
                return null;
            }
        }

        @Nullable
        private static Class<?> classOrNull(String className) {
            try {
                return Class.forName(className);
            } catch (LinkageError | ReflectiveOperationException ignored) {
                return null;
            }
        }

        @Nullable
        private static Method methodOrNull(@Nullable Class<?> owner, String name) {
            if (owner == null) {
                return null;
            }
            try {
                return owner.getMethod(name);
            } catch (LinkageError | ReflectiveOperationException ignored) {
                return null;
            }
        }

        @Nullable
        private static Constructor<?> constructorOrNull(String className, Class<?>... parameterTypes) {
            Class<?> particleClass = classOrNull(className);
            if (particleClass == null) {
                return null;
            }
            try {
                return particleClass.getConstructor(parameterTypes);
            } catch (LinkageError | ReflectiveOperationException ignored) {
                return null;
            }
        }
    }

    /**
     * Speed times the square root of mass: doubling the mass raises the input by about 41%, while
     * doubling the speed doubles it.
     */
    private static double visualImpactStrength(double impactSpeed, double projectileMass) {
        return impactSpeed * Math.sqrt(projectileMass);
    }

    /**
     * Half the impact input, never negative. This is the raw shudder added to a breach region
     * before any explosion resistance applies.
     */
    private static double shudderStrength(double impactInput) {
        return Math.max(0.0, impactInput * 0.5);
    }

    /**
     * A fraction of zero or less never leaks and 1 or more always leaks; values in between are the
     * probability of a leak on this roll.
     */
    private static boolean shouldLeakProjectile(ServerLevel level, double leakFraction) {
        if (leakFraction <= 0.0) {
            return false;
        }
        return leakFraction >= 1.0 || level.random.nextDouble() < leakFraction;
    }

    private static boolean shouldLeakExplosionTarget(ServerLevel level, double leakFraction) {
        if (leakFraction <= 0.0) {
            return false;
        }
        return leakFraction >= 1.0 || level.random.nextDouble() < leakFraction;
    }

    /**
     * Blast strength is the radius (at least 0.5) scaled by 0.75 + 0.12√n for n targets. The scale
     * reaches its 2.0 cap at about 109 targets.
     */
    private static double explosionImpactInput(float radius, int targetCount) {
        double blastStrength = Math.max(0.5, radius);
        double targetScale = Math.min(2.0, 0.75 + Math.sqrt(Math.max(1, targetCount)) * 0.12);
        return blastStrength * targetScale;
    }

    private static void recordExplosionImpact(
            ServerLevel level,
            Explosion explosion,
            ShieldInstance shield,
            ShieldHit hit,
            double impactInput,
            double shudderStrength,
            int touchedTargets,
            int blockedTargets
    ) {
        // The normal is turned to face the blast centre, so the deflected sparks and smoke come
        // off the side the explosion is on.
        Vec3 blastDirection = hit.world().subtract(explosion.center());
        Vec3 normal = hit.normal();
        if (blastDirection.dot(normal) > 0.0) {
            normal = normal.reverse();
        }

        double blastStrength = Math.max(0.5, explosion.radius());
        // The breach result is ignored here because the leak decisions were already made from
        // previews.
        shield.recordBreachImpact(hit, level.getGameTime(), shudderStrength);
        BlockEntity blockEntity = level.getBlockEntity(shield.generatorPos());
        if (blockEntity instanceof ShieldGeneratorBlockEntity shieldGenerator) {
            shieldGenerator.recordImpact(shield.impactAt(hit, level.getGameTime(), impactInput));
        }
        emitExplosionReflectionEffects(level, hit.world(), normal, blastStrength, impactInput, blockedTargets);
    }

    /**
     * Pushes a spark burst off the surface along the normal, plus a little of the reflected
     * velocity, then plays the impact sound. For example, impulse 2 gives 12 + 24 = 36 sparks.
     */
    private static void emitImpactEffects(
            ServerLevel level,
            Vec3 hit,
            Vec3 normal,
            Vec3 reflectedVelocity,
            double impactSpeed,
            double projectileMass,
            double impactInput
    ) {
        var random = level.random;
        double impactImpulse = impactSpeed * projectileMass;
        // Here strength only shapes the spark speed; impulse 10, for example, gives 2.0.
        double strength = Math.clamp(impactImpulse / 5.0, 0.45, 4.5);
        int sparkCount = Math.clamp(
                (int) Math.round(12 + impactImpulse * 12), 16, 220
        );
        ParticleOptions cbcSparkBurst = CreateBigCannonsCompat.sparkBurst(
                1.0f,
                0.93f,
                0.72f,
                true,
                sparkCount
        );
        if (cbcSparkBurst != null) {
            level.sendParticles(
                    cbcSparkBurst,
                    hit.x, hit.y, hit.z, 1,
                    normal.x * 0.45 + reflectedVelocity.x * 0.08,
                    normal.y * 0.45 + reflectedVelocity.y * 0.08,
                    normal.z * 0.45 + reflectedVelocity.z * 0.08,
                    0.25 + strength * 0.08
            );
        }
        playImpactSound(level, hit, impactInput, 0.86, random);
    }

    /**
     * Leak effects use a cooler colour, more sparks and a spread along the direction of travel,
     * plus a lower base pitch for the sound.
     */
    private static void emitProjectileBreachEffects(
            ServerLevel level,
            Vec3 hit,
            Vec3 normal,
            Vec3 velocity,
            double impactSpeed,
            double projectileMass,
            double impactInput,
            double leakFraction
    ) {
        var random = level.random;
        double impactImpulse = impactSpeed * projectileMass;
        double strength = Math.clamp(impactImpulse / 4.5 + leakFraction * 1.2, 0.65, 5.5);
        int sparkCount = Math.clamp(
                (int) Math.round(18 + impactImpulse * 14 + leakFraction * 70), 24, 260
        );
        ParticleOptions cbcSparkBurst = CreateBigCannonsCompat.sparkBurst(
                0.72f,
                0.95f,
                1.0f,
                true,
                sparkCount
        );
        // The direction of travel scaled to 0.38, or a short push into the surface when the
        // projectile was not moving.
        Vec3 wake = velocity.lengthSqr() > 0.000001
                ? velocity.normalize().scale(0.38)
                : normal.reverse().scale(0.25);
        if (cbcSparkBurst != null) {
            level.sendParticles(
                    cbcSparkBurst,
                    hit.x, hit.y, hit.z, 1,
                    wake.x - normal.x * 0.22,
                    wake.y - normal.y * 0.22,
                    wake.z - normal.z * 0.22,
                    0.32 + strength * 0.08
            );
        }
        playImpactSound(level, hit, impactInput, 0.68, random);
    }

    /**
     * Energy grows with the blast radius and with √ of the blocked targets, clamped to 0.8–7. For
     * example, radius 4 with 9 blocked targets gives 4.8 + 0.54 = 5.34.
     */
    private static void emitExplosionReflectionEffects(
            ServerLevel level,
            Vec3 hit,
            Vec3 normal,
            double blastStrength,
            double impactInput,
            int blockedTargets
    ) {
        var random = level.random;
        double energy = Math.clamp(blastStrength * 1.2 + Math.sqrt(blockedTargets) * 0.18, 0.8, 7.0);
        int sparkCount = Math.clamp(
                (int) Math.round(20 + energy * 22), 24, 220
        );
        ParticleOptions cbcSparkBurst = CreateBigCannonsCompat.sparkBurst(
                0.82f,
                0.95f,
                1.0f,
                true,
                sparkCount
        );
        if (cbcSparkBurst != null) {
            level.sendParticles(
                    cbcSparkBurst,
                    hit.x, hit.y, hit.z, 1,
                    normal.x * 0.65,
                    normal.y * 0.65,
                    normal.z * 0.65,
                    0.30 + energy * 0.08
            );
        }
        emitDeflectedExplosionSmoke(level, hit, normal, energy, random);
        playImpactSound(level, hit, impactInput, 0.78, random);
    }

    /**
     * Scatters smoke over a disc in the surface plane around the hit; each puff drifts outward and
     * away along the normal.
     */
    private static void emitDeflectedExplosionSmoke(ServerLevel level, Vec3 hit, Vec3 normal, double energy, RandomSource random) {
        Vec3 tangentA = perpendicular(normal);
        Vec3 tangentB = normal.cross(tangentA);
        // The second tangent completes a right-angled frame with the normal. It falls back to +Z
        // if the cross product is degenerate.
        tangentB = tangentB.lengthSqr() < 0.000001 ? new Vec3(0.0, 0.0, 1.0) : tangentB.normalize();

        double radius = 0.8 + energy * 0.24;
        int smokeCount = Math.clamp((int) Math.round(14.0 + energy * 8.0), 18, 72);
        for (int i = 0; i < smokeCount; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the centre.
            double radialDistance = Math.sqrt(random.nextDouble()) * radius;
            Vec3 radial = tangentA.scale(Math.cos(angle) * radialDistance).add(tangentB.scale(Math.sin(angle) * radialDistance));
            Vec3 drift = radial.lengthSqr() > 0.00001 ? radial.normalize() : tangentA;
            Vec3 position = hit.add(radial).add(normal.scale(0.12 + random.nextDouble() * 0.28));
            Vec3 velocity = normal.scale(0.18 + random.nextDouble() * 0.28 + energy * 0.025)
                    .add(drift.scale(0.025 + random.nextDouble() * 0.08))
                    .add(tangentB.scale((random.nextDouble() - 0.5) * 0.035));
            ParticleOptions smoke = random.nextDouble() < 0.58
                    ? ParticleTypes.LARGE_SMOKE
                    : ParticleTypes.SMOKE;
            // A count of 0 makes the three offsets the particle's exact velocity, scaled by the
            // final 1.0.
            level.sendParticles(
                    smoke,
                    position.x, position.y, position.z, 0,
                    velocity.x, velocity.y, velocity.z,
                    1.0
            );
        }
    }

    /**
     * Crosses the normal with +Y, unless the normal is close to vertical; then +X is used so the
     * cross product does not vanish.
     */
    private static Vec3 perpendicular(Vec3 normal) {
        Vec3 axis = Math.abs(normal.y) < 0.85 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 tangent = normal.cross(axis);
        return tangent.lengthSqr() < 0.000001 ? new Vec3(1.0, 0.0, 0.0) : tangent.normalize();
    }

    /**
     * Builds one impact as many layered plays of the same sound at varied pitches and volumes,
     * then queues the follow-up tremor pulses. It is skipped entirely if this block position
     * already had an impact sound this tick.
     */
    private static void playImpactSound(ServerLevel level, Vec3 hit, double impactInput, double basePitch, RandomSource random) {
        BlockPos pos = BlockPos.containing(hit);
        if (!claimImpactSoundSlot(level, pos)) {
            return;
        }

        float baseVolume = impactSoundVolume(impactInput);
        double chaos = impactSoundChaos(impactInput);
        double tremor = impactTremor(impactInput);
        // Pulse index 0 is a loud pulse, so with any tremor the first layer is boosted; tremor
        // 0.5, for example, multiplies the volume by 1.325.
        float volume = (float)(baseVolume * tremorGain(tremor, 0));
        level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, volume, impactSoundPitch(impactInput, basePitch, random));
        level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, (float)(volume * Math.clamp(0.24 + chaos * 0.28, 0.24, 0.52)), impactSoundPitch(impactInput, basePitch * 0.58, random));
        // Layer counts grow with chaos; at chaos 0.5 there are 4 mid layers, 3 chaotic layers and
        // 2 high layers.
        int midLayers = 2 + (int) Math.round(chaos * 3.0);
        for (int i = 0; i < midLayers; i++) {
            double midSplit = 0.84 + random.nextDouble() * 0.56;
            float midVolume = (float)(volume * Math.clamp(0.28 + chaos * 0.24 - i * 0.045, 0.16, 0.52));
            level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, midVolume, impactSoundPitch(impactInput, basePitch * midSplit, random));
        }
        int chaoticLayers = 1 + (int) Math.round(chaos * 3.0);
        for (int i = 0; i < chaoticLayers; i++) {
            // Each chaotic layer goes either below the base pitch or well above it, with even
            // odds.
            double pitchSplit = random.nextBoolean()
                    ? 0.66 - random.nextDouble() * 0.16
                    : 1.24 + random.nextDouble() * 0.48;
            float layerVolume = (float)(volume * Math.clamp(0.20 + chaos * 0.32 - i * 0.06, 0.12, 0.58));
            level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, layerVolume, impactSoundPitch(impactInput, basePitch * pitchSplit, random));
        }
        int highLayers = 1 + (int) Math.round(chaos * 2.0);
        for (int i = 0; i < highLayers; i++) {
            double highSplit = 1.68 + random.nextDouble() * 0.62;
            float highVolume = (float)(volume * Math.clamp(0.11 + chaos * 0.16 - i * 0.035, 0.07, 0.27));
            level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, highVolume, impactSoundPitch(impactInput, basePitch * highSplit, random));
        }
        playTremorStutter(level, pos, impactInput, basePitch, baseVolume, chaos, tremor, 0, random);
        double electric = electricSoundEnergy(impactInput);
        // The electric layers appear only once impactInput exceeds ELECTRIC_SOUND_THRESHOLD.
        if (electric > 0.0) {
            float electricVolume = (float)(volume * Math.clamp(electric * 0.88, 0.12, 0.95));
            level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, electricVolume, electricSoundPitch(electric, random));
            level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, (float)(electricVolume * 0.55), electricSoundPitch(electric, random) * 0.9f);
        }
        queueImpactTremor(level, pos, impactInput, basePitch, baseVolume, chaos, electric, tremor);
    }

    private static float impactSoundVolume(double impactInput) {
        // For example, impactInput 4 gives 1.76; inputs below about 1.45 all get the 0.64 floor.
        return (float) Math.clamp(impactInput * 0.44, 0.64, 8.80);
    }

    private static float impactSoundPitch(double impactInput, double basePitch, RandomSource random) {
        double chaos = impactSoundChaos(impactInput);
        // The difference of two uniform draws gives a jitter centred on zero, and the jitter
        // widens as chaos rises.
        double jitter = (random.nextDouble() - random.nextDouble()) * (0.035 + chaos * 0.18);
        return (float) Math.clamp(basePitch + jitter, 0.5, 2.25);
    }

    private static double impactSoundChaos(double impactInput) {
        // Zero up to impactInput 2, then rising by 1/8 per unit to a 0.95 cap; input 6, for
        // example, gives 0.5.
        return Math.clamp((impactInput - 2.0) / 8.0, 0.0, 0.95);
    }

    private static double electricSoundEnergy(double impactInput) {
        return Math.clamp((impactInput - ELECTRIC_SOUND_THRESHOLD) / 10.0, 0.0, 1.0);
    }

    private static float electricSoundPitch(double electric, RandomSource random) {
        double jitter = (random.nextDouble() - random.nextDouble()) * 0.22;
        // Centred on 2.35 with at most ±0.22 of jitter, so the jitter alone never reaches the
        // 1.85–3.0 clamp.
        return (float) Math.clamp(2.35 + jitter, 1.85, 3.0);
    }

    private static double impactTremor(double impactInput) {
        // Zero up to impactInput 0.75 and full at 6.75; input 3.75, for example, gives 0.5.
        return Math.clamp((impactInput - 0.75) / 6.0, 0.0, 1.0);
    }

    /**
     * Even pulse indices are loud and odd ones dip. With tremor 0.5 the gains are 1.325 and 1 −
     * 0.71 = 0.29, and a dip never goes below 0.025.
     */
    private static double tremorGain(double tremor, int pulseIndex) {
        if (tremor <= 0.0) {
            return 1.0;
        }
        boolean loudPulse = pulseIndex % 2 == 0;
        double depth = 0.28 + tremor * 0.86;
        return loudPulse ? 1.0 + tremor * 0.65 : Math.max(0.025, 1.0 - depth);
    }

    /**
     * Plays a short burst right after a pulse. The even/odd alternation continues from pulseIndex
     * + 1, so loud and quiet stutters interleave.
     */
    private static void playTremorStutter(
            ServerLevel level,
            BlockPos pos,
            double impactInput,
            double basePitch,
            float volume,
            double chaos,
            double tremor,
            int pulseIndex,
            RandomSource random
    ) {
        if (tremor <= 0.0) {
            return;
        }

        // Two to four stutters; tremor 0.5, for example, rounds 1.0 and gives 3.
        int stutters = 2 + (int) Math.round(tremor * 2.0);
        for (int i = 0; i < stutters; i++) {
            int stutterPulse = pulseIndex + i + 1;
            double gain = tremorGain(tremor, stutterPulse);
            double decay = 1.0 - i * 0.12;
            double pitchSplit = stutterPulse % 2 == 0
                    ? 1.28 + random.nextDouble() * 0.26
                    : 0.62 + random.nextDouble() * 0.18;
            float stutterVolume = (float)(volume * decay * gain * Math.clamp(0.20 + tremor * 0.34 + chaos * 0.12, 0.20, 0.64));
            level.playSound(
                    null,
                    pos,
                    ExampleMod.SHIELD_IMPACT_DRONE.get(),
                    SoundSource.BLOCKS,
                    stutterVolume,
                    impactSoundPitch(impactInput, basePitch * pitchSplit, random)
            );
        }
    }

    /**
     * Schedules the rest of the tremor as one pulse per tick, starting next tick. For example,
     * tremor 0.5 gives 6 + round(4.5) = 11 pulses.
     */
    private static void queueImpactTremor(ServerLevel level, BlockPos pos, double impactInput, double basePitch, float volume, double chaos, double electric, double tremor) {
        if (tremor <= 0.0) {
            return;
        }

        int pulseCount = 6 + (int) Math.round(tremor * 9.0);
        float tremorVolume = (float)(volume * Math.clamp(0.42 + tremor * 0.68, 0.42, 1.10));
        List<QueuedImpactSound> sounds = QUEUED_IMPACT_SOUNDS.computeIfAbsent(level.dimension(), ignored -> new ArrayList<>());
        sounds.add(new QueuedImpactSound(pos, level.getGameTime() + 1L, pulseCount, tremorVolume, basePitch, impactInput, chaos, electric, tremor));
        // Past the cap, the oldest queued sequence is dropped so that the newest one always plays.
        if (sounds.size() > MAX_QUEUED_IMPACT_SOUNDS) {
            sounds.remove(0);
        }
    }

    /**
     * Returns false if a sound already claimed this position in the current tick; otherwise it
     * records the tick and grants the slot.
     */
    private static boolean claimImpactSoundSlot(ServerLevel level, BlockPos pos) {
        long gameTime = level.getGameTime();
        Map<BlockPos, Long> levelTicks = RECENT_IMPACT_SOUND_TICKS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        Long lastTick = levelTicks.get(pos);
        if (lastTick != null && lastTick == gameTime) {
            return false;
        }

        levelTicks.put(pos.immutable(), gameTime);
        return true;
    }

    private static void purgeImpactSoundCooldowns(ServerLevel level) {
        Map<BlockPos, Long> levelTicks = RECENT_IMPACT_SOUND_TICKS.get(level.dimension());
        if (levelTicks == null) {
            return;
        }

        // Entries older than two ticks can never match the current tick, so they are dropped, and
        // the map is removed once empty.
        long oldestTick = level.getGameTime() - 2L;
        levelTicks.entrySet().removeIf(entry -> entry.getValue() < oldestTick);
        if (levelTicks.isEmpty()) {
            RECENT_IMPACT_SOUND_TICKS.remove(level.dimension());
        }
    }

    /**
     * Called from purge, so queued pulses advance only as often as purge runs. Finished sequences
     * are removed.
     */
    private static void playQueuedImpactSounds(ServerLevel level) {
        List<QueuedImpactSound> sounds = QUEUED_IMPACT_SOUNDS.get(level.dimension());
        if (sounds == null || sounds.isEmpty()) {
            return;
        }

        long gameTime = level.getGameTime();
        Iterator<QueuedImpactSound> iterator = sounds.iterator();
        while (iterator.hasNext()) {
            QueuedImpactSound sound = iterator.next();
            if (sound.playDue(level, gameTime)) {
                iterator.remove();
            }
        }

        if (sounds.isEmpty()) {
            QUEUED_IMPACT_SOUNDS.remove(level.dimension());
        }
    }

    private static Vec3 blockCenter(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * The centre of the bounding box, used as the point an explosion line aims at for an entity.
     */
    private static Vec3 entityCenter(Entity entity) {
        AABB bounds = entity.getBoundingBox();
        return new Vec3(
                (bounds.minX + bounds.maxX) * 0.5,
                (bounds.minY + bounds.maxY) * 0.5,
                (bounds.minZ + bounds.maxZ) * 0.5
        );
    }

    /**
     * Outcome of one shield hit; only BLOCKED ends the scan over shields in tryBlockEntity.
     */
    private enum ProjectileImpactResult {
        BLOCKED,
        LEAKED
    }

    /**
     * shudderAmount is the carried shudder plus the new shudder at the hit; leakFraction is the
     * 0–1 leak probability derived from it.
     */
    private record BreachResult(double shudderAmount, double leakFraction) {
    }

    private record ExplosionBlockHit(BlockPos blockPos, ShieldHit hit) {
    }

    private record ExplosionEntityHit(Entity entity, ShieldHit hit) {
    }

    /**
     * Keeps the shell hit nearest to the blast centre among all targets a shield intercepts; hit
     * stays null until the first capture.
     */
    private static final class ExplosionReflection {
        @Nullable
        private ShieldHit hit;
        private double hitDistanceSqr = Double.MAX_VALUE;

        private void capture(Vec3 center, ShieldHit hit) {
            double distanceSqr = center.distanceToSqr(hit.world());
            if (distanceSqr < hitDistanceSqr) {
                this.hit = hit;
                this.hitDistanceSqr = distanceSqr;
            }
        }

        private boolean hasHit() {
            return hit != null;
        }

        private ShieldHit hit() {
            return hit;
        }
    }

    /**
     * One tremor sequence in progress. pulseIndex starts at 1 because the immediate impact sound
     * already played pulse 0.
     */
    private static final class QueuedImpactSound {
        private final BlockPos pos;
        private final int pulseCount;
        private final float volume;
        private final double basePitch;
        private final double impactInput;
        private final double chaos;
        private final double electric;
        private final double tremor;
        private long nextTick;
        private int pulseIndex = 1;

        private QueuedImpactSound(BlockPos pos, long firstTick, int pulseCount, float volume, double basePitch, double impactInput, double chaos, double electric, double tremor) {
            this.pos = pos.immutable();
            this.nextTick = firstTick;
            this.pulseCount = pulseCount;
            this.volume = volume;
            this.basePitch = basePitch;
            this.impactInput = impactInput;
            this.chaos = chaos;
            this.electric = electric;
            this.tremor = tremor;
        }

        /**
         * Plays one pulse and schedules the next for the following tick. Returns true once all
         * pulseCount pulses are done.
         */
        private boolean playDue(ServerLevel level, long gameTime) {
            if (gameTime < nextTick) {
                return false;
            }

            RandomSource random = level.random;
            boolean loudPulse = pulseIndex % 2 == 0;
            // Fades linearly from 1 on the first pulse to about 0.8 on the last; with 11 pulses,
            // for example, pulse 11 gets 0.8.
            double decay = 1.0 - ((double) (pulseIndex - 1) / Math.max(1, pulseCount)) * 0.22;
            float pulseVolume = (float)(volume * decay * tremorGain(tremor, pulseIndex));
            double pulsePitch = basePitch * (loudPulse ? 1.18 : 0.74);
            level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, pulseVolume, impactSoundPitch(impactInput, pulsePitch, random));
            playTremorStutter(level, pos, impactInput, basePitch, volume * (float) decay, chaos, tremor, pulseIndex, random);
            level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, (float)(pulseVolume * Math.clamp(0.20 + chaos * 0.22, 0.20, 0.42)), impactSoundPitch(impactInput, basePitch * (0.92 + random.nextDouble() * 0.34), random));
            if (loudPulse && chaos > 0.35) {
                level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, (float)(pulseVolume * Math.clamp(0.22 + chaos * 0.35, 0.22, 0.55)), impactSoundPitch(impactInput, basePitch * 1.55, random));
            }
            if (loudPulse || chaos > 0.45) {
                level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, (float)(pulseVolume * Math.clamp(0.10 + chaos * 0.18, 0.10, 0.28)), impactSoundPitch(impactInput, basePitch * (1.82 + random.nextDouble() * 0.42), random));
            }
            if (loudPulse && electric > 0.0) {
                level.playSound(null, pos, ExampleMod.SHIELD_IMPACT_DRONE.get(), SoundSource.BLOCKS, (float)(volume * decay * Math.clamp(electric * 0.44, 0.10, 0.44)), electricSoundPitch(electric, random));
            }

            pulseIndex++;
            nextTick = gameTime + 1L;
            return pulseIndex > pulseCount;
        }
    }

    private record TriangleHit(Vec3 hit, ShieldTriangle triangle) {
    }

    private record LocalPanelHit(Vec3 hit, ShieldPanel panel) {
    }

    /**
     * world is the hit in world space and render is the same point in the shield's local frame.
     * face is a Direction data value or a panel's face index, and normal is renderNormal turned
     * into world space.
     */
    private record ShieldHit(Vec3 world, Vec3 render, int face, AABB surfaceBounds, Vec3 renderNormal, Vec3 normal) {
    }

    /**
     * A patch of recent hits on one face, stored in render space. Its shudder fades linearly over
     * the configured carryover ticks.
     */
    private static final class BreachRegion {
        private Vec3 center;
        private int face;
        private double shudderAmount;
        private long lastImpactTick;

        private BreachRegion(ShieldHit hit) {
            this.center = hit.render();
            this.face = hit.face();
        }

        private void update(ShieldHit hit, double shudderAmount, long gameTime) {
            this.center = hit.render();
            this.face = hit.face();
            this.shudderAmount = shudderAmount;
            this.lastImpactTick = gameTime;
        }

        private int face() {
            return face;
        }

        private double distanceToSqr(Vec3 point) {
            return center.distanceToSqr(point);
        }

        /**
         * For example, shudder 4 with a 20-tick carryover at age 5 gives 4 × 0.75 = 3; at age 20
         * or more it is 0.
         */
        private double decayedShudder(long gameTime) {
            int carryoverTicks = Config.SHIELD_BREACH_CARRYOVER_TICKS.getAsInt();
            if (carryoverTicks <= 0) {
                return 0.0;
            }

            long age = Math.max(0L, gameTime - lastImpactTick);
            if (age >= carryoverTicks) {
                return 0.0;
            }

            double falloff = 1.0 - ((double) age / carryoverTicks);
            return shudderAmount * falloff;
        }
    }

    /**
     * Runtime state for one generator's shield: its geometry in world and render space, an
     * optional pose, its strength, its breach regions and its leak grace windows.
     */
    private static final class ShieldInstance {
        private final BlockPos generatorPos;
        private AABB bounds;
        private AABB renderBounds;
        private List<ShieldPanel> panels = List.of();
        private List<ShieldTriangle> triangles = List.of();
        /**
         * The lists passed in last time. They are compared by reference, so a new copy is made
         * only when a different list object arrives.
         */
        private List<ShieldPanel> panelSource = List.of();
        private List<ShieldTriangle> triangleSource = List.of();
        @Nullable
        private Pose3d shieldPose;
        private long lastUpdatedTick;
        /**
         * Kept in the range 0.05–1; it scales both the breach thresholds and the explosion
         * resistance.
         */
        private double shieldStrength = 1.0;
        private final List<BreachRegion> breachRegions = new ArrayList<>();
        /**
         * Maps an entity id to the last tick of its leak grace window.
         */
        private final Map<Integer, Long> projectileBreachGraceTicks = new HashMap<>();

        private ShieldInstance(BlockPos generatorPos, AABB bounds, AABB renderBounds, List<ShieldPanel> panels, List<ShieldTriangle> triangles, @Nullable Pose3dc shieldPose, long lastUpdatedTick, double shieldStrength) {
            this.generatorPos = generatorPos;
            this.update(bounds, renderBounds, panels, triangles, shieldPose, lastUpdatedTick, shieldStrength);
        }

        private void update(AABB bounds, AABB renderBounds, List<ShieldPanel> panels, List<ShieldTriangle> triangles, @Nullable Pose3dc shieldPose, long lastUpdatedTick, double shieldStrength) {
            this.bounds = bounds;
            this.renderBounds = renderBounds;
            if (this.panelSource != panels) {
                this.panelSource = panels;
                this.panels = List.copyOf(panels);
            }
            if (this.triangleSource != triangles) {
                this.triangleSource = triangles;
                this.triangles = List.copyOf(triangles);
            }
            // The pose is copied so that later changes to the caller's pose object do not move
            // this shield.
            this.shieldPose = shieldPose == null ? null : new Pose3d(shieldPose);
            this.lastUpdatedTick = lastUpdatedTick;
            this.shieldStrength = Math.clamp(shieldStrength, 0.05, 1.0);
            // Expired regions and grace windows are pruned on every refresh.
            pruneBreachState(lastUpdatedTick);
        }

        /**
         * Resistance rises quadratically from 1 at zero strength to the configured maximum at full
         * strength. For example, a maximum of 5 at strength 0.5 gives 1 + 4 × 0.25 = 2, which
         * halves the shudder.
         */
        private double explosionShudderStrength(double impactInput) {
            double maxResistance = Config.MAX_HEAT_EXPLOSION_SHUDDER_RESISTANCE.getAsDouble();
            double heatScale = shieldStrength * shieldStrength;
            double resistance = 1.0 + (maxResistance - 1.0) * heatScale;
            return shudderStrength(impactInput) / resistance;
        }

        private BlockPos generatorPos() {
            return generatorPos;
        }

        /**
         * Adds the new shudder to whatever the nearest matching region still carries, without
         * changing any state.
         */
        private BreachResult previewBreach(ShieldHit hit, long gameTime, double shudderStrength) {
            BreachRegion region = findBreachRegion(hit, gameTime);
            double carriedShudder = region == null ? 0.0 : region.decayedShudder(gameTime);
            double shudderAmount = carriedShudder + Math.max(0.0, shudderStrength);
            return new BreachResult(shudderAmount, leakFraction(shudderAmount));
        }

        /**
         * Moves the matched region, or a new one, to the front of the list with the combined
         * shudder. The list therefore stays ordered from most to least recently hit.
         */
        private BreachResult recordBreachImpact(ShieldHit hit, long gameTime, double shudderStrength) {
            BreachResult result = previewBreach(hit, gameTime, shudderStrength);
            // A hit with no shudder creates no region.
            if (result.shudderAmount() <= 0.0) {
                return result;
            }

            // Looked up again because previewBreach does not return the region. Pruning again at
            // the same tick removes nothing, so the match is the same.
            BreachRegion region = findBreachRegion(hit, gameTime);
            if (region == null) {
                region = new BreachRegion(hit);
            } else {
                breachRegions.remove(region);
            }

            region.update(hit, result.shudderAmount(), gameTime);
            breachRegions.add(0, region);
            trimBreachRegions();
            return result;
        }

        /**
         * Expired entries are removed when this check finds them.
         */
        private boolean allowsProjectileThrough(int projectileId, long gameTime) {
            Long graceUntil = projectileBreachGraceTicks.get(projectileId);
            if (graceUntil == null) {
                return false;
            }
            if (graceUntil < gameTime) {
                projectileBreachGraceTicks.remove(projectileId);
                return false;
            }
            return true;
        }

        private void allowProjectileThrough(int projectileId, long gameTime) {
            projectileBreachGraceTicks.put(projectileId, gameTime + PROJECTILE_BREACH_GRACE_TICKS);
        }

        /**
         * Returns the nearest region on the same face within the configured radius of the hit's
         * render point. Ties go to the later region in the list.
         */
        @Nullable
        private BreachRegion findBreachRegion(ShieldHit hit, long gameTime) {
            pruneBreachState(gameTime);
            double radius = Config.SHIELD_BREACH_REGION_RADIUS.getAsDouble();
            double radiusSqr = radius * radius;
            BreachRegion bestRegion = null;
            double bestDistance = radiusSqr;
            for (BreachRegion region : breachRegions) {
                if (region.face() != hit.face()) {
                    continue;
                }
                double distance = region.distanceToSqr(hit.render());
                if (distance <= bestDistance) {
                    bestRegion = region;
                    bestDistance = distance;
                }
            }
            return bestRegion;
        }

        private void pruneBreachState(long gameTime) {
            // Regions with effectively no shudder left (0.0001 or less) are removed.
            breachRegions.removeIf(region -> region.decayedShudder(gameTime) <= 0.0001);
            projectileBreachGraceTicks.entrySet().removeIf(entry -> entry.getValue() < gameTime);
        }

        private void trimBreachRegions() {
            while (breachRegions.size() > MAX_BREACH_REGIONS) {
                breachRegions.remove(breachRegions.size() - 1);
            }
        }

        /**
         * Maps shudder linearly between the start and full-breach thresholds, both scaled by
         * shield strength. For example, configured values 4 and 8 at strength 0.5 give 2 and 4, so
         * shudder 3 yields 0.5. A full threshold at or below the start is nudged just above it, so
         * the division is never by zero.
         */
        private double leakFraction(double shudderAmount) {
            double threshold = Config.SHIELD_BREACH_THRESHOLD.getAsDouble() * shieldStrength;
            double fullThreshold = Math.max(threshold + 0.0001, Config.SHIELD_FULL_BREACH_THRESHOLD.getAsDouble() * shieldStrength);
            return Math.clamp((shudderAmount - threshold) / (fullThreshold - threshold), 0.0, 1.0);
        }

        /**
         * A cheap prefilter on the world bounds. The padding widens both the box and the reach:
         * reach 6 with padding 1, for example, tests a distance of 7 from a box grown by 1.
         */
        private boolean mayInteractWithExplosion(Vec3 center, double blastReach) {
            double padding = Math.max(0.5, Config.SHIELD_THICKNESS.getAsDouble());
            double reach = blastReach + padding;
            return distanceToBoundsSqr(center, bounds.inflate(padding)) <= reach * reach;
        }

        /**
         * When the pose is set and the block, read as relative to the generator, overlaps the
         * render bounds, its centre is mapped through the pose. Otherwise the plain world centre
         * is used.
         */
        private Vec3 explosionBlockCenter(BlockPos blockPos) {
            Vec3 center = blockCenter(blockPos);
            return shieldPose != null && localBlockIntersectsShield(blockPos)
                    ? fromRenderSpace(center.subtract(generatorPos.getX(), generatorPos.getY(), generatorPos.getZ()))
                    : center;
        }

        private boolean localBlockIntersectsShield(BlockPos blockPos) {
            AABB localBlockBounds = new AABB(
                    blockPos.getX() - generatorPos.getX(),
                    blockPos.getY() - generatorPos.getY(),
                    blockPos.getZ() - generatorPos.getZ(),
                    blockPos.getX() - generatorPos.getX() + 1.0,
                    blockPos.getY() - generatorPos.getY() + 1.0,
                    blockPos.getZ() - generatorPos.getZ() + 1.0
            );
            return renderBounds.intersects(localBlockBounds);
        }

        /**
         * Runs a broad phase in world space, then an exact test in render space: against the
         * triangles if there are any, else the panels, else the render bounds as a box shell.
         */
        Optional<ShieldHit> clipShell(Vec3 start, Vec3 end) {
            double halfThickness = Math.max(0.025, Config.SHIELD_THICKNESS.getAsDouble() * 0.5);
            AABB broadPhase = bounds.inflate(halfThickness);

            // The shield is skipped only when neither end lies in the padded box and the segment
            // does not cross it.
            if (!broadPhase.contains(start) && !broadPhase.contains(end) && broadPhase.clip(start, end).isEmpty()) {
                return Optional.empty();
            }

            Vec3 localStart = toRenderSpace(start);
            Vec3 localEnd = toRenderSpace(end);
            if (!triangles.isEmpty()) {
                return clipLocalTriangles(localStart, localEnd);
            }
            if (!panels.isEmpty()) {
                return clipLocalPanels(localStart, localEnd, halfThickness);
            }

            Optional<Vec3> localHit = clipLocalShell(localStart, localEnd, halfThickness);
            return localHit.map(hit -> {
                Direction face = nearestFace(hit, renderBounds);
                Vec3 renderNormal = localNormal(face);
                return new ShieldHit(fromRenderSpace(hit), hit, face.get3DDataValue(), renderBounds, renderNormal, worldNormal(renderNormal));
            });
        }

        /**
         * When the regular geometry misses, falls back to the box shell with a half thickness of
         * at least 0.1. Explosions are then also caught by the bounding shell around panel or
         * triangle shields.
         */
        Optional<ShieldHit> clipExplosionShell(Vec3 start, Vec3 end) {
            Optional<ShieldHit> hit = clipShell(start, end);
            return hit.isPresent() ? hit : clipExplosionBoundsShell(start, end);
        }

        private Optional<ShieldHit> clipExplosionBoundsShell(Vec3 start, Vec3 end) {
            Vec3 localStart = toRenderSpace(start);
            Vec3 localEnd = toRenderSpace(end);
            double halfThickness = Math.max(0.1, Config.SHIELD_THICKNESS.getAsDouble() * 0.5);
            Optional<Vec3> localHit = clipLocalShell(localStart, localEnd, halfThickness);
            if (localHit.isEmpty()) {
                return Optional.empty();
            }

            Vec3 renderHit = localHit.get();
            Direction face = nearestFace(renderHit, renderBounds);
            Vec3 renderNormal = localNormal(face);
            return Optional.of(new ShieldHit(
                    fromRenderSpace(renderHit),
                    renderHit,
                    face.get3DDataValue(),
                    renderBounds,
                    renderNormal,
                    worldNormal(renderNormal)
            ));
        }

        /**
         * Treats the render bounds as a hollow box of the given thickness. A segment with both
         * ends inside the inner box never hits. The result is the outer box crossing if there is
         * one, else the inner box crossing, else the end point.
         */
        private Optional<Vec3> clipLocalShell(Vec3 start, Vec3 end, double halfThickness) {
            AABB outer = renderBounds.inflate(halfThickness);
            // The deflation is capped at 45% of the average edge length so that a small box does
            // not collapse.
            AABB inner = renderBounds.deflate(Math.min(halfThickness, renderBounds.getSize() * 0.45));
            if (!outer.contains(start) && !outer.contains(end) && outer.clip(start, end).isEmpty()) {
                return Optional.empty();
            }
            if (inner.contains(start) && inner.contains(end)) {
                return Optional.empty();
            }

            Optional<Vec3> outerHit = outer.clip(start, end);
            if (outerHit.isPresent()) {
                return outerHit;
            }

            Optional<Vec3> innerHit = inner.clip(start, end);
            return innerHit.isPresent() ? innerHit : Optional.of(end);
        }

        private Optional<ShieldHit> clipLocalPanels(Vec3 start, Vec3 end, double halfThickness) {
            LocalPanelHit bestHit = null;
            double bestDistance = Double.MAX_VALUE;
            for (ShieldPanel panel : panels) {
                AABB collisionBox = panel.box().inflate(halfThickness);
                Vec3 localNormal = localNormal(panel.direction());
                // A segment that starts inside a panel and moves along its direction is leaving
                // it, so that panel is skipped.
                if (collisionBox.contains(start) && end.subtract(start).dot(localNormal) > 0.0) {
                    continue;
                }

                // Starting inside a panel counts as a hit at the start point.
                Optional<Vec3> hit = collisionBox.contains(start)
                        ? Optional.of(start)
                        : collisionBox.clip(start, end);
                if (hit.isEmpty()) {
                    continue;
                }

                double distance = start.distanceToSqr(hit.get());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestHit = new LocalPanelHit(hit.get(), panel);
                }
            }

            if (bestHit == null) {
                return Optional.empty();
            }

            Vec3 hit = bestHit.hit();
            ShieldPanel panel = bestHit.panel();
            // The hit is moved onto the panel's mid-plane and clamped to its box, so the reported
            // point lies on the panel.
            Vec3 surfaceHit = projectOntoPanel(hit, panel);
            Vec3 renderNormal = localNormal(panel.direction());
            return Optional.of(new ShieldHit(fromRenderSpace(surfaceHit), surfaceHit, panel.face(), panel.box(), renderNormal, worldNormal(renderNormal)));
        }

        /**
         * After an AABB prefilter on the swept segment, finds the triangle hit with the smallest
         * segment parameter, which is the one nearest to start.
         */
        private Optional<ShieldHit> clipLocalTriangles(Vec3 start, Vec3 end) {
            Vec3 delta = end.subtract(start);
            if (delta.lengthSqr() < 1.0E-8) {
                return Optional.empty();
            }

            double broadPadding = Math.max(0.05, Config.SHIELD_THICKNESS.getAsDouble() * 0.5);
            AABB sweptBounds = boundsBetween(start, end).inflate(broadPadding);
            TriangleHit bestHit = null;
            double bestT = Double.MAX_VALUE;
            for (ShieldTriangle triangle : triangles) {
                if (!triangle.bounds().intersects(sweptBounds)) {
                    continue;
                }

                double t = intersectSegmentTriangle(start, delta, triangle);
                if (!Double.isNaN(t) && t < bestT) {
                    bestT = t;
                    bestHit = new TriangleHit(start.add(delta.scale(t)), triangle);
                }
            }

            if (bestHit == null) {
                return Optional.empty();
            }

            Vec3 renderNormal = bestHit.triangle().normal();
            // For triangles, the face index comes from the normal's dominant axis rather than from
            // a panel.
            Direction face = nearestFace(renderNormal);
            return Optional.of(new ShieldHit(fromRenderSpace(bestHit.hit()), bestHit.hit(), face.get3DDataValue(), renderBounds, renderNormal, worldNormal(renderNormal)));
        }

        /**
         * The strength passed on is half of impactInput, clamped to 0.35–3; input 4, for example,
         * gives 2.
         */
        ShieldGeneratorBlockEntity.ShieldImpact impactAt(ShieldHit hit, long gameTime, double impactInput) {
            Vec3 localHit = hit.render();
            Vec3 renderNormal = hit.renderNormal();
            return new ShieldGeneratorBlockEntity.ShieldImpact(
                    localHit.x,
                    localHit.y,
                    localHit.z,
                    hit.face(),
                    renderNormal.x,
                    renderNormal.y,
                    renderNormal.z,
                    gameTime,
                    hit.surfaceBounds(),
                    Math.clamp(impactInput / 2.0, 0.35, 3.0)
            );
        }

        /**
         * Undoes the pose first, then shifts so the generator position becomes the origin.
         * fromRenderSpace applies the inverse steps in reverse order.
         */
        private Vec3 toRenderSpace(Vec3 hit) {
            Vec3 localHit = shieldPose == null ? hit : shieldPose.transformPositionInverse(hit);
            return localHit.subtract(generatorPos.getX(), generatorPos.getY(), generatorPos.getZ());
        }

        private Vec3 fromRenderSpace(Vec3 hit) {
            Vec3 localHit = hit.add(generatorPos.getX(), generatorPos.getY(), generatorPos.getZ());
            return shieldPose == null ? localHit : shieldPose.transformPosition(localHit);
        }

        /**
         * Normalised both before and after the pose transform so the result stays unit length for
         * reflection.
         */
        private Vec3 worldNormal(Vec3 renderNormal) {
            Vec3 normal = renderNormal.normalize();
            return shieldPose == null ? normal : shieldPose.transformNormal(normal).normalize();
        }

        private static Vec3 projectOntoPanel(Vec3 hit, ShieldPanel panel) {
            AABB box = panel.box();
            double x = clamp(hit.x, box.minX, box.maxX);
            double y = clamp(hit.y, box.minY, box.maxY);
            double z = clamp(hit.z, box.minZ, box.maxZ);
            return switch (panel.direction().getAxis()) {
                case X -> new Vec3((box.minX + box.maxX) * 0.5, y, z);
                case Y -> new Vec3(x, (box.minY + box.maxY) * 0.5, z);
                case Z -> new Vec3(x, y, (box.minZ + box.maxZ) * 0.5);
            };
        }

        private static Vec3 localNormal(Direction face) {
            return new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        }

        /**
         * Picks the box plane closest to the point. Ties keep the earlier face in the order west,
         * east, down, up, north, south.
         */
        private Direction nearestFace(Vec3 hit, AABB faceBounds) {
            double bestDistance = Math.abs(hit.x - faceBounds.minX);
            Direction bestFace = Direction.WEST;
            double distance = Math.abs(hit.x - faceBounds.maxX);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestFace = Direction.EAST;
            }
            distance = Math.abs(hit.y - faceBounds.minY);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestFace = Direction.DOWN;
            }
            distance = Math.abs(hit.y - faceBounds.maxY);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestFace = Direction.UP;
            }
            distance = Math.abs(hit.z - faceBounds.minZ);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestFace = Direction.NORTH;
            }
            distance = Math.abs(hit.z - faceBounds.maxZ);
            if (distance < bestDistance) {
                bestFace = Direction.SOUTH;
            }
            return bestFace;
        }

        /**
         * Möller–Trumbore segment–triangle test that returns t in 0–1 along delta, or NaN for a
         * miss. The determinant is tested by magnitude, so hits from either side count. Tolerances
         * of 1e-5 accept hits just past the edges and ends, and t is then clamped.
         */
        private static double intersectSegmentTriangle(Vec3 start, Vec3 delta, ShieldTriangle triangle) {
            Vec3 edge1 = triangle.b().subtract(triangle.a());
            Vec3 edge2 = triangle.c().subtract(triangle.a());
            Vec3 p = delta.cross(edge2);
            double determinant = edge1.dot(p);
            if (Math.abs(determinant) < 1.0E-7) {
                return Double.NaN;
            }

            double inverseDeterminant = 1.0 / determinant;
            Vec3 t = start.subtract(triangle.a());
            double u = t.dot(p) * inverseDeterminant;
            if (u < -1.0E-5 || u > 1.00001) {
                return Double.NaN;
            }

            Vec3 q = t.cross(edge1);
            double v = delta.dot(q) * inverseDeterminant;
            if (v < -1.0E-5 || u + v > 1.00001) {
                return Double.NaN;
            }

            double segmentT = edge2.dot(q) * inverseDeterminant;
            return segmentT < -1.0E-5 || segmentT > 1.00001 ? Double.NaN : Math.clamp(segmentT, 0.0, 1.0);
        }

        /**
         * The normal's dominant axis picks the face; ties go to X, then Y.
         */
        private static Direction nearestFace(Vec3 normal) {
            double x = Math.abs(normal.x);
            double y = Math.abs(normal.y);
            double z = Math.abs(normal.z);
            if (x >= y && x >= z) {
                return normal.x >= 0.0 ? Direction.EAST : Direction.WEST;
            }
            if (y >= z) {
                return normal.y >= 0.0 ? Direction.UP : Direction.DOWN;
            }
            return normal.z >= 0.0 ? Direction.SOUTH : Direction.NORTH;
        }

        private static double clamp(double value, double min, double max) {
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Squared distance from a point to the nearest point of the box; zero when the point is
         * inside.
         */
        private static double distanceToBoundsSqr(Vec3 point, AABB bounds) {
            double dx = point.x < bounds.minX ? bounds.minX - point.x : point.x > bounds.maxX ? point.x - bounds.maxX : 0.0;
            double dy = point.y < bounds.minY ? bounds.minY - point.y : point.y > bounds.maxY ? point.y - bounds.maxY : 0.0;
            double dz = point.z < bounds.minZ ? bounds.minZ - point.z : point.z > bounds.maxZ ? point.z - bounds.maxZ : 0.0;
            return dx * dx + dy * dy + dz * dz;
        }

        private static AABB boundsBetween(Vec3 first, Vec3 second) {
            return new AABB(
                    Math.min(first.x, second.x),
                    Math.min(first.y, second.y),
                    Math.min(first.z, second.z),
                    Math.max(first.x, second.x),
                    Math.max(first.y, second.y),
                    Math.max(first.z, second.z)
            );
        }
    }

    /**
     * Callback for tryBlockEntity that decides what happens to an entity whose segment hits a
     * shield.
     */
    @FunctionalInterface
    private interface ProjectileImpactHandler {
        ProjectileImpactResult handle(ServerLevel level, ShieldInstance shield, ShieldHit hit, long gameTime);
    }
}
