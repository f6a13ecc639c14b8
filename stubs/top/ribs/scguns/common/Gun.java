// Stand-in for Scorched Guns' Gun: only its Projectile settings, which the shield reads.
package top.ribs.scguns.common;

public class Gun {
    public static class Projectile {
        private final float damage;
        private final float size;

        public Projectile(float damage, float size) {
            this.damage = damage;
            this.size = size;
        }

        public float getDamage() {
            return damage;
        }

        public float getSize() {
            return size;
        }
    }
}
