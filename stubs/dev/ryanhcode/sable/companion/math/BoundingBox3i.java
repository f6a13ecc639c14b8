// Stand-in for Sable's BoundingBox3i: an inclusive box of block coordinates.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
