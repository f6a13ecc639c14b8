// Stand-in for Sable's BoundingBox3d: a box in world space.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
}
