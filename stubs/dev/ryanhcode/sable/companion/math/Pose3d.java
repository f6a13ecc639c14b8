// Stand-in for Sable's Pose3d: a position, an orientation and the plot point they turn about.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    private final Vec3 position;
    private final Quaterniond orientation;
    private final Vec3 rotationPoint;

    public Pose3d(Vec3 position, Quaterniondc orientation, Vec3 rotationPoint) {
        this.position = position;
        this.orientation = new Quaterniond(orientation);
        this.rotationPoint = rotationPoint;
    }

    public Pose3d(Pose3dc other) {
        this(other.position(), other.orientation(), other.rotationPoint());
    }

    @Override
    public Vec3 position() {
        return position;
    }

    @Override
    public Quaterniondc orientation() {
        return orientation;
    }

    @Override
    public Vec3 rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vec3 transformPosition(Vec3 local) {
        return transformNormal(local.subtract(rotationPoint)).add(position);
    }

    @Override
    public Vec3 transformPositionInverse(Vec3 world) {
        Vector3d turned = orientation.transformInverse(new Vector3d(world.x - position.x, world.y - position.y, world.z - position.z));
        return new Vec3(turned.x, turned.y, turned.z).add(rotationPoint);
    }

    @Override
    public Vec3 transformNormal(Vec3 normal) {
        Vector3d turned = orientation.transform(new Vector3d(normal.x, normal.y, normal.z));
        return new Vec3(turned.x, turned.y, turned.z);
    }
}
