package com.zenmelor.shieldgenerators;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One triangle of a shield mesh. The normal follows the winding a, b, c by the right-hand rule,
 * so swapping b and c turns it around.
 */
final class ShieldTriangle {
    private final Vec3 a;
    private final Vec3 b;
    private final Vec3 c;
    private final Vec3 normal;
    private final AABB bounds;
    private final double area;

    ShieldTriangle(Vec3 a, Vec3 b, Vec3 c) {
        this.a = a;
        this.b = b;
        this.c = c;
        // The cross product of two edges is as long as twice the area. For example, a, b, c at
        // (0,0,0), (1,0,0), (0,1,0) give (0,0,1), so the area is 0.5 and the normal points +Z.
        Vec3 cross = b.subtract(a).cross(c.subtract(a));
        double crossLength = cross.length();
        // A degenerate triangle has no direction, so its normal stays zero.
        this.normal = crossLength > 0.0 ? cross.scale(1.0 / crossLength) : Vec3.ZERO;
        this.area = crossLength * 0.5;
        this.bounds = new AABB(
                Math.min(a.x, Math.min(b.x, c.x)),
                Math.min(a.y, Math.min(b.y, c.y)),
                Math.min(a.z, Math.min(b.z, c.z)),
                Math.max(a.x, Math.max(b.x, c.x)),
                Math.max(a.y, Math.max(b.y, c.y)),
                Math.max(a.z, Math.max(b.z, c.z))
        );
    }

    Vec3 a() {
        return this.a;
    }

    Vec3 b() {
        return this.b;
    }

    Vec3 c() {
        return this.c;
    }

    Vec3 normal() {
        return this.normal;
    }

    AABB bounds() {
        return this.bounds;
    }

    double area() {
        return this.area;
    }
}
