// Stand-in for Minecraft 1.21.1's ParticleTypes: the vanilla particles the mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");

    private ParticleTypes() {
    }
}
