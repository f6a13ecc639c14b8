// Stand-in for Minecraft 1.21.1's Explosion, plainly shaped: the non-air blocks within its
// radius and the entities within twice its radius are affected. NeoForge's Detonate event gets
// both lists first; only what is left is destroyed or thrown back.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jetbrains.annotations.Nullable;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    /** Gathers what the blast reaches, lets Detonate listeners edit it, then throws entities back. */
    public void explode() {
        BlockPos origin = BlockPos.containing(center);
        int reach = (int) Math.ceil(radius);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    if (!level.getBlockState(pos).isAir() && pos.getCenter().distanceTo(center) <= radius) {
                        toBlow.add(pos);
                    }
                }
            }
        }
        double diameter = radius * 2.0;
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : level.getEntities(source, new AABB(center, center).inflate(diameter))) {
            if (entity.position().distanceTo(center) <= diameter) {
                entities.add(entity);
            }
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, toBlow, entities));
        for (Entity entity : entities) {
            Vec3 away = entity.position().subtract(center);
            double strength = 1.0 - away.length() / diameter;
            entity.setDeltaMovement(entity.getDeltaMovement().add(away.normalize().scale(strength)));
        }
    }

    /** Removes the blocks left in the list. */
    public void finalizeExplosion() {
        for (BlockPos pos : toBlow) {
            level.removeBlock(pos, false);
        }
    }
}
