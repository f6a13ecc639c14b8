// Stand-in for Scorched Guns' ProjectileEntity: a bullet entity (not a vanilla Projectile) with
// its damage and the gun's projectile settings.
package top.ribs.scguns.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import top.ribs.scguns.common.Gun;

public class ProjectileEntity extends Entity {
    private final Gun.Projectile projectile;
    private final float damage;

    public ProjectileEntity(EntityType<? extends ProjectileEntity> type, Level level, Gun.Projectile projectile) {
        super(type, level);
        this.projectile = projectile;
        this.damage = projectile.getDamage();
    }

    public float getDamage() {
        return damage;
    }

    public Gun.Projectile getProjectile() {
        return projectile;
    }
}
