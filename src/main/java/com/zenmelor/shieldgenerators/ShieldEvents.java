/*
 * Routes NeoForge game events to ShieldRegistry. Projectiles, and other entities that
 * ShieldRegistry.isScorchedGunsProjectile accepts, are checked against shields before and after
 * each tick. Detonating explosions are passed on to be reflected, and each level tick triggers a
 * purge. Explosion and purge handling run only on server levels.
 */
package com.zenmelor.shieldgenerators;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

final class ShieldEvents {
    private ShieldEvents() {
    }

    static void onEntityTickPre(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (entity instanceof Projectile projectile) {
            // The tested path runs from the current position to position plus velocity, which is
            // the step the entity is about to take. A true result cancels the event, so the entity
            // skips this tick's update, including that movement.
            if (ShieldRegistry.tryBlock(projectile, entity.position(), entity.position().add(entity.getDeltaMovement()))) {
                event.setCanceled(true);
            }
        } else if (ShieldRegistry.isScorchedGunsProjectile(entity)
                && ShieldRegistry.tryBlockScorchedGuns(entity, entity.position(), entity.position().add(entity.getDeltaMovement()))) {
            event.setCanceled(true);
        }
    }

    static void onEntityTickPost(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity instanceof Projectile projectile) {
            // This one-argument check runs after movement, and its result is ignored because a
            // post-tick event cannot be cancelled.
            ShieldRegistry.tryBlock(projectile);
        } else if (ShieldRegistry.isScorchedGunsProjectile(entity)) {
            ShieldRegistry.tryBlockScorchedGuns(entity);
        }
    }

    static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ShieldRegistry.reflectExplosion(level, event.getExplosion(), event.getAffectedBlocks(), event.getAffectedEntities());
        }
    }

    static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ShieldRegistry.purge(level);
        }
    }
}
