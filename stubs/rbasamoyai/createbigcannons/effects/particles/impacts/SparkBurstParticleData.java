// Stand-in for Create Big Cannons' SparkBurstParticleData: a burst of coloured sparks.
package rbasamoyai.createbigcannons.effects.particles.impacts;

import net.minecraft.core.particles.ParticleOptions;

public record SparkBurstParticleData(float red, float green, float blue, boolean bright, int count) implements ParticleOptions {
}
