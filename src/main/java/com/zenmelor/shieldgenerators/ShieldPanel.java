/*
 * Holds one flat shield face as a box plus a face index, precomputing its Direction, center point
 * and face area once so that readers only call accessors. Every field is final and the class
 * exposes no setters.
 */
package com.zenmelor.shieldgenerators;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class ShieldPanel {
    private final AABB box;
    private final int face;
    private final Direction direction;
    private final Vec3 center;
    private final double area;

    ShieldPanel(AABB box, int face) {
        this.box = box;
        this.face = face;
        this.direction = Direction.from3DDataValue(face);
        // The center is the midpoint of the box on each axis.
        this.center = new Vec3(
                (box.minX + box.maxX) * 0.5D,
                (box.minY + box.maxY) * 0.5D,
                (box.minZ + box.maxZ) * 0.5D
        );

        // Sizes are clamped at zero so an inverted box yields zero area instead of a negative one.
        double width = Math.max(0.0D, box.getXsize());
        double height = Math.max(0.0D, box.getYsize());
        double depth = Math.max(0.0D, box.getZsize());

        // Area of the face perpendicular to the panel's axis
        this.area = switch (this.direction.getAxis()) {
            // A box spanning 0 to 0.1 on X, 0 to 3 on Y and 0 to 2 on Z with an X-axis face gets
            // area 3 × 2 = 6, ignoring its thickness.
            case X -> height * depth;
            case Y -> width * depth;
            case Z -> width * height;
        };
    }

    AABB box() {
        return this.box;
    }

    int face() {
        return this.face;
    }

    Direction direction() {
        return this.direction;
    }

    Vec3 center() {
        return this.center;
    }

    double area() {
        return this.area;
    }
}
