// Stand-in for Create Big Cannons' AbstractCannonProjectile: a vanilla projectile with a mass.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractCannonProjectile extends Projectile {
    protected AbstractCannonProjectile(EntityType<? extends AbstractCannonProjectile> type, Level level) {
        super(type, level);
    }

    public abstract float getProjectileMass();
}
