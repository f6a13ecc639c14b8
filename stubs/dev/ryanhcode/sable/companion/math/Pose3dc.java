// Stand-in for Sable's Pose3dc: a read-only pose mapping a sub-level's plot space to the world.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;

public interface Pose3dc {
    Vec3 position();

    Quaterniondc orientation();

    Vec3 rotationPoint();

    /** Plot space to world: rotate about the rotation point, then move to the position. */
    Vec3 transformPosition(Vec3 local);

    Vec3 transformPositionInverse(Vec3 world);

    Vec3 transformNormal(Vec3 normal);
}
