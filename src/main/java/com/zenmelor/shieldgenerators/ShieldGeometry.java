/*
 * Builds the geometry of a shield around a block structure. It first gathers occupied block
 * positions, either by scanning a sublevel's local box or by flood-filling connected non-air
 * blocks outward from the generator. It then samples a scalar field on a grid and extracts the
 * field's zero surface as triangles with a surface-net pass. Two fields are available: a convex
 * hull made of support planes in a fixed table of directions, or a metaball sum over the
 * structure's exterior surface blocks. Each shield gets a finer render mesh and a coarser
 * collision mesh with separate triangle budgets, and falls back to six thin box panels when no
 * blocks are known. Triangles are stored relative to the generator position and packed with world
 * bounds and surface area into a Bounds record.
 */
package com.zenmelor.shieldgenerators;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A static-only helper. The private constructor prevents instances, and the only shared state is
 * the set of static final constants and the direction table built when the class loads.
 */
final class ShieldGeometry {
    /**
     * Shape selectors compared against shapeMode in withPadding. Only SHAPE_METABALL is tested
     * explicitly, so any other value produces the convex hull.
     */
    static final int SHAPE_CONVEX_HULL = 0;
    static final int SHAPE_METABALL = 1;

    /**
     * Half-thickness of each box panel. A panel spans this distance on both sides of its face, so
     * it is 0.05 thick in total.
     */
    private static final double PANEL_EPSILON = 0.025;
    /**
     * When true, withPadding ignores shapeMode and builds both meshes from the padded
     * signed-distance field in marchingCubes.
     */
    private static final boolean USE_MARCHING_CUBE_SHIELD = false;
    /**
     * Per-axis limits on the sampling grid for render and collision meshes. cellCount enforces
     * these limits, so very large structures get a coarser spacing instead of a larger grid.
     */
    private static final int MAX_MARCHING_CELLS_PER_AXIS = 32;
    private static final int COLLISION_MAX_MARCHING_CELLS_PER_AXIS = 16;
    /**
     * Floor for the render triangle budget. The configured hard maximum can still push the budget
     * below this value.
     */
    private static final int MIN_SHIELD_TRIANGLES = 320;
    private static final int MIN_COLLISION_TRIANGLES = 96;
    private static final int MAX_COLLISION_TRIANGLES = 768;
    /**
     * Ranges used to clamp the base grid step before targetStepForBudget or
     * targetCollisionStepForBudget can raise it.
     */
    private static final double MIN_MARCHING_STEP = 0.45;
    private static final double MAX_MARCHING_STEP = 1.25;
    private static final double MIN_COLLISION_STEP = 0.9;
    private static final double MAX_COLLISION_STEP = 2.5;
    /**
     * Collision triangles allowed per exposed block face. For example, 100 exposed faces allow 150
     * collision triangles before the 96 and 768 limits are applied.
     */
    private static final double COLLISION_TRIANGLES_PER_SURFACE_BLOCK = 1.5;
    /**
     * Metaball tuning. The radius is max(0.75, (0.5 + padding) * 1.3). Contributions end at radius
     * * 2.25. The softening term, radius² * 0.08, is added to each squared distance so the
     * contribution stays finite at a block centre.
     */
    private static final double METABALL_ISO_LEVEL = 1.0;
    private static final double METABALL_RADIUS_SCALE = 1.3;
    private static final double METABALL_SUPPORT_SCALE = 2.25;
    private static final double METABALL_SOFTENING_RATIO = 0.08;
    /**
     * Hull directions are built from integer vectors whose components run from minus this value to
     * plus this value.
     */
    private static final int CONVEX_HULL_DIRECTION_RANGE = 2;
    /**
     * Ring and segment counts for the dome. The render dome is finer than the collision dome.
     */
    private static final int STATIC_DOME_RENDER_RINGS = 16;
    private static final int STATIC_DOME_RENDER_SEGMENTS = 32;
    private static final int STATIC_DOME_COLLISION_RINGS = 8;
    private static final int STATIC_DOME_COLLISION_SEGMENTS = 24;
    /**
     * Centre of the generator block in generator-relative coordinates. The dome is built around
     * this point and later moved by the generator position.
     */
    private static final Vec3 STATIC_DOME_CENTER = new Vec3(0.5, 0.5, 0.5);
    /**
     * Filled at class initialisation. CONVEX_HULL_DIRECTION_RANGE is a compile-time constant, so
     * it is already set when convexHullDirections runs.
     */
    private static final Vec3[] CONVEX_HULL_DIRECTIONS = convexHullDirections();

    private static final int[][] CUBE_EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    private static final int[][] TETRAHEDRA = {
            {0, 5, 1, 6},
            {0, 1, 2, 6},
            {0, 2, 3, 6},
            {0, 3, 7, 6},
            {0, 7, 4, 6},
            {0, 4, 5, 6}
    };

    private ShieldGeometry() {
    }

    /**
     * Uses the sublevel's local bounds to scan blocks and its world bounds for the world-space
     * shield box. If either bounds value is null, the method falls back to the connected-block
     * flood fill around the generator. If the scan returns an empty set, withPadding produces box
     * panels instead of a mesh.
     */
    static Bounds fromSubLevel(ServerLevel level, BlockPos generatorPos, ServerSubLevel subLevel, int shapeMode, double shieldDistance) {
        AABB localObjectBounds = SableSupport.localBounds(subLevel);
        AABB worldObjectBounds = SableSupport.worldBounds(subLevel);
        if (localObjectBounds == null || worldObjectBounds == null) {
            return fromConnectedBlocks(level, generatorPos, shapeMode, shieldDistance);
        }

        Set<BlockPos> occupiedBlocks = collectOccupiedBlocks(level, localObjectBounds, Config.MAX_STATIC_SCAN_BLOCKS.getAsInt(), Config.MAX_STATIC_SCAN_POSITIONS.getAsInt());
        return withPadding(localObjectBounds, worldObjectBounds, generatorPos, occupiedBlocks, shapeMode, shieldDistance);
    }

    /**
     * Pads the world object box by the shield distance plus a fixed margin on every side. For
     * example, a distance of 2 inflates the box by 2.75.
     */
    static AABB worldShieldBounds(AABB worldObjectBounds, double shieldDistance) {
        return worldObjectBounds.inflate(baseWorldShieldInflation(shieldDistance));
    }

    /**
     * Render bounds are generator-relative, so they are shifted back to local coordinates before
     * being compared with the local object box. The world box is then inflated by the larger of
     * the base margin and the furthest the render bounds reach past the object on any side.
     * Example: with distance 2 the base is 2.75. If the mesh reaches 3.4 past the object's local
     * minX, the box is inflated by 3.4.
     */
    static AABB worldShieldBounds(AABB worldObjectBounds, AABB localObjectBounds, AABB renderBounds, BlockPos generatorPos, double shieldDistance) {
        AABB localRenderBounds = renderBounds.move(generatorPos.getX(), generatorPos.getY(), generatorPos.getZ());
        return worldObjectBounds.inflate(Math.max(baseWorldShieldInflation(shieldDistance), extraInflation(localObjectBounds, localRenderBounds)));
    }

    private static double baseWorldShieldInflation(double shieldDistance) {
        return shieldDistance + 0.75;
    }

    /**
     * Takes the largest of the six per-side overhangs of expandedBounds beyond objectBounds. The
     * result is floored at 0 so a smaller expanded box never shrinks the inflation.
     */
    private static double extraInflation(AABB objectBounds, AABB expandedBounds) {
        return Math.max(0.0, Math.max(
                Math.max(objectBounds.minX - expandedBounds.minX, expandedBounds.maxX - objectBounds.maxX),
                Math.max(Math.max(objectBounds.minY - expandedBounds.minY, expandedBounds.maxY - objectBounds.maxY), Math.max(objectBounds.minZ - expandedBounds.minZ, expandedBounds.maxZ - objectBounds.maxZ))
        ));
    }

    /**
     * Returns a copy of the record with only the world box replaced. All other fields, including
     * the meshes, are passed through unchanged.
     */
    static Bounds withWorldShieldBounds(Bounds bounds, AABB worldShieldBounds) {
        return new Bounds(
                bounds.active(),
                bounds.renderShieldBounds(),
                worldShieldBounds,
                bounds.renderPanels(),
                bounds.renderTriangles(),
                bounds.collisionPanels(),
                bounds.collisionTriangles(),
                bounds.surfaceArea()
        );
    }

    /**
     * Breadth-first search from the generator over face-adjacent non-air blocks. The search stays
     * inside a cube of the configured radius and tracks the integer min and max of every block
     * reached. The generator position is seeded without checking its state. If the block limit
     * stops the search early, the result is a box shell covering the whole radius cube; otherwise
     * the found blocks are meshed.
     */
    static Bounds fromConnectedBlocks(ServerLevel level, BlockPos generatorPos, int shapeMode, double shieldDistance) {
        int maxBlocks = Config.MAX_STATIC_SCAN_BLOCKS.getAsInt();
        int radius = Config.STATIC_SCAN_RADIUS.getAsInt();
        Queue<BlockPos> frontier = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        frontier.add(generatorPos.immutable());
        visited.add(generatorPos.immutable());

        int minX = generatorPos.getX();
        int minY = generatorPos.getY();
        int minZ = generatorPos.getZ();
        int maxX = generatorPos.getX();
        int maxY = generatorPos.getY();
        int maxZ = generatorPos.getZ();

        // visited can overshoot maxBlocks by up to six in one step, because each dequeued block
        // may add every neighbour before the condition is checked again.
        while (!frontier.isEmpty() && visited.size() <= maxBlocks) {
            BlockPos pos = frontier.remove();
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());

            // Positions are marked visited when they are enqueued, so each block is queued at most
            // once. Air neighbours are never marked, so they may be queried again from another
            // side.
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction).immutable();
                if (visited.contains(next) || outsideRadius(generatorPos, next, radius)) {
                    continue;
                }

                BlockState state = level.getBlockState(next);
                if (state.isAir()) {
                    continue;
                }

                visited.add(next);
                frontier.add(next);
            }
        }

        // Max coordinates get +1 because each block fills the unit cube starting at its position.
        AABB objectBounds = new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0);
        // Leftover frontier entries mean the limit cut the search short, so the found blocks are
        // an incomplete picture of the structure.
        if (!frontier.isEmpty()) {
            ExampleMod.LOGGER.debug("Shield connected-block scan hit {} blocks near {}; using box shell instead.", maxBlocks, generatorPos);
            // A cube of Chebyshev radius r around the generator. For example, radius 8 at x = 10
            // spans x from 2 to 19. It is passed with an empty block set, so withPadding yields
            // box panels.
            AABB radiusBounds = new AABB(
                    generatorPos.getX() - radius,
                    generatorPos.getY() - radius,
                    generatorPos.getZ() - radius,
                    generatorPos.getX() + radius + 1.0,
                    generatorPos.getY() + radius + 1.0,
                    generatorPos.getZ() + radius + 1.0
            );
            return withPadding(radiusBounds, radiusBounds, generatorPos, Set.of(), shapeMode, shieldDistance);
        }
        return withPadding(objectBounds, objectBounds, generatorPos, visited, shapeMode, shieldDistance);
    }

    /**
     * Builds a dome over the generator block with a radius of at least 1, so 0.4 becomes 1.0. The
     * render mesh uses 16 rings by 32 segments and the collision mesh uses 8 by 24. That gives up
     * to 32 + 15·32·2 = 992 render triangles and 24 + 7·24·2 = 360 collision triangles. Both
     * meshes are generator-relative, and no panels are produced.
     */
    static Bounds staticHemisphere(BlockPos generatorPos, double radius) {
        double clampedRadius = Math.max(1.0, radius);
        List<ShieldTriangle> renderTriangles = hemisphereTriangles(clampedRadius, STATIC_DOME_RENDER_RINGS, STATIC_DOME_RENDER_SEGMENTS);
        List<ShieldTriangle> collisionTriangles = hemisphereTriangles(clampedRadius, STATIC_DOME_COLLISION_RINGS, STATIC_DOME_COLLISION_SEGMENTS);
        // The box starts at the centre's height because the dome has no lower half.
        AABB renderBounds = new AABB(
                STATIC_DOME_CENTER.x - clampedRadius,
                STATIC_DOME_CENTER.y,
                STATIC_DOME_CENTER.z - clampedRadius,
                STATIC_DOME_CENTER.x + clampedRadius,
                STATIC_DOME_CENTER.y + clampedRadius,
                STATIC_DOME_CENTER.z + clampedRadius
        );
        AABB worldBounds = renderBounds.move(generatorPos);
        // The analytic value 2πr² is the area of a half sphere. It is used only if every triangle
        // was dropped as degenerate.
        double surfaceArea = !renderTriangles.isEmpty() ? triangleSurfaceArea(renderTriangles) : (2.0 * Math.PI * clampedRadius * clampedRadius);
        return new Bounds(
                true,
                renderBounds,
                worldBounds,
                List.of(),
                renderTriangles,
                List.of(),
                collisionTriangles,
                surfaceArea
        );
    }

    /**
     * Ring 0 is the pole, where theta is 0 and all vertices collapse to one apex point. The last
     * ring is the equator at the centre's height, where theta is π/2. Each ring has evenly spaced
     * vertices at horizontal radius sin(theta)·r. Rings are raised to at least 2 and segments to
     * at least 8. The dome is left open at the bottom.
     */
    private static List<ShieldTriangle> hemisphereTriangles(double radius, int rings, int segments) {
        int safeRings = Math.max(2, rings);
        int safeSegments = Math.max(8, segments);
        Vec3[][] ringVertices = new Vec3[safeRings + 1][safeSegments];
        for (int ring = 0; ring <= safeRings; ring++) {
            double theta = Math.PI / 2.0 * ring / safeRings;
            double horizontal = Math.sin(theta) * radius;
            double y = STATIC_DOME_CENTER.y + Math.cos(theta) * radius;
            for (int segment = 0; segment < safeSegments; segment++) {
                double angle = Math.PI * 2.0 * segment / safeSegments;
                ringVertices[ring][segment] = new Vec3(
                        STATIC_DOME_CENTER.x + Math.cos(angle) * horizontal,
                        y,
                        STATIC_DOME_CENTER.z + Math.sin(angle) * horizontal
                );
            }
        }

        List<ShieldTriangle> triangles = new ArrayList<>(safeRings * safeSegments * 2);
        Vec3 top = ringVertices[0][0];
        // The first band is a fan from the apex, because ring 0 has zero width and quads there
        // would degenerate.
        for (int segment = 0; segment < safeSegments; segment++) {
            // The modulo wraps the last segment back to segment 0, which closes the seam.
            int nextSegment = (segment + 1) % safeSegments;
            addOrientedTriangle(top, ringVertices[1][nextSegment], ringVertices[1][segment], triangles);
        }

        for (int ring = 2; ring <= safeRings; ring++) {
            for (int segment = 0; segment < safeSegments; segment++) {
                int nextSegment = (segment + 1) % safeSegments;
                Vec3 upperCurrent = ringVertices[ring - 1][segment];
                Vec3 upperNext = ringVertices[ring - 1][nextSegment];
                Vec3 lowerCurrent = ringVertices[ring][segment];
                Vec3 lowerNext = ringVertices[ring][nextSegment];
                // Each quad between two rings is split into two triangles along the
                // upperNext–lowerCurrent diagonal.
                addOrientedTriangle(upperNext, lowerNext, lowerCurrent, triangles);
                addOrientedTriangle(upperNext, lowerCurrent, upperCurrent, triangles);
            }
        }

        return List.copyOf(triangles);
    }

    /**
     * Drops triangles whose cross product has a squared length below 1e-8, which means an area
     * under 5e-5. It reverses the winding when the normal points back toward the dome centre,
     * judged by comparing the normal against the vector from the centre to the centroid.
     */
    private static void addOrientedTriangle(Vec3 a, Vec3 b, Vec3 c, List<ShieldTriangle> triangles) {
        if (b.subtract(a).cross(c.subtract(a)).lengthSqr() < 1.0E-8) {
            return;
        }
        ShieldTriangle triangle = new ShieldTriangle(a, b, c);
        Vec3 centroid = new Vec3((a.x + b.x + c.x) / 3.0, (a.y + b.y + c.y) / 3.0, (a.z + b.z + c.z) / 3.0);
        Vec3 outward = centroid.subtract(STATIC_DOME_CENTER);
        if (triangle.normal().dot(outward) < 0.0) {
            triangle = new ShieldTriangle(a, c, b);
        }
        triangles.add(triangle);
    }

    /**
     * Per-axis test, so the allowed region is a cube rather than a sphere. With radius 8, an
     * offset of 9 on any single axis is outside.
     */
    private static boolean outsideRadius(BlockPos origin, BlockPos pos, int radius) {
        return Math.abs(pos.getX() - origin.getX()) > radius
                || Math.abs(pos.getY() - origin.getY()) > radius
                || Math.abs(pos.getZ() - origin.getZ()) > radius;
    }

    /**
     * Walks every integer position in the floored and ceiled bounds and keeps the non-air ones,
     * preserving scan order. An empty result signals the caller to fall back to a box. That
     * happens when the position cap is reached, or when the block cap fills before every position
     * was read.
     */
    private static Set<BlockPos> collectOccupiedBlocks(ServerLevel level, AABB bounds, int maxBlocks, int maxScanPositions) {
        Set<BlockPos> occupied = new LinkedHashSet<>();
        int minX = (int) Math.floor(bounds.minX);
        int minY = (int) Math.floor(bounds.minY);
        int minZ = (int) Math.floor(bounds.minZ);
        int maxX = (int) Math.ceil(bounds.maxX);
        int maxY = (int) Math.ceil(bounds.maxY);
        int maxZ = (int) Math.ceil(bounds.maxZ);
        long inspected = 0;
        // The position cap is forced to at least 1. The total is computed in long so large boxes
        // don't overflow int multiplication.
        long maxInspected = Math.max(1, maxScanPositions);
        long totalPositions = Math.max(0, (long) (maxX - minX) * (maxY - minY) * (maxZ - minZ));

        for (int x = minX; x < maxX && occupied.size() < maxBlocks; x++) {
            for (int y = minY; y < maxY && occupied.size() < maxBlocks; y++) {
                for (int z = minZ; z < maxZ && occupied.size() < maxBlocks; z++) {
                    // The check uses the count before the increment, so at most maxInspected
                    // positions are read. With a cap of 1000, reading the 1001st position aborts
                    // the scan.
                    if (inspected++ >= maxInspected) {
                        ExampleMod.LOGGER.debug("Shield shape scan exceeded {} positions for {}; using box shell instead.", maxInspected, bounds);
                        return Set.of();
                    }

                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).isAir()) {
                        occupied.add(pos.immutable());
                    }
                }
            }
        }

        // If the block cap is reached exactly on the last position, inspected equals
        // totalPositions and the full set is kept.
        if (occupied.size() >= maxBlocks && inspected < totalPositions) {
            ExampleMod.LOGGER.debug("Shield shape scan hit {} occupied blocks before finishing {}; using box shell instead.", maxBlocks, bounds);
            return Set.of();
        }
        return occupied;
    }

    /**
     * Builds the final record. The padded local object box is shifted to generator-relative
     * coordinates, which are the same coordinates addTriangle writes into triangles. The render
     * and collision meshes are generated independently from the same block set. Panels stand in
     * for whichever mesh came out empty.
     */
    private static Bounds withPadding(AABB localObjectBounds, AABB worldObjectBounds, BlockPos generatorPos, Set<BlockPos> occupiedBlocks, int shapeMode, double shieldDistance) {
        AABB localShield = localObjectBounds.inflate(shieldDistance);
        AABB renderBounds = localShield.move(-generatorPos.getX(), -generatorPos.getY(), -generatorPos.getZ());
        List<ShieldTriangle> triangles = occupiedBlocks.isEmpty()
                ? List.of()
                : USE_MARCHING_CUBE_SHIELD
                ? marchingCubes(occupiedBlocks, generatorPos, shieldDistance)
                : shapeMode == SHAPE_METABALL
                ? metaballs(occupiedBlocks, generatorPos, shieldDistance)
                : convexHullSurface(occupiedBlocks, generatorPos, shieldDistance);
        if (!triangles.isEmpty()) {
            // The meshes can extend beyond the inflated box, so render bounds are widened to
            // enclose every triangle.
            renderBounds = combine(renderBounds, triangleBounds(triangles));
        }
        List<ShieldPanel> panels = triangles.isEmpty() ? boxPanels(renderBounds) : List.of();
        if (panels.isEmpty() && triangles.isEmpty()) {
            panels = boxPanels(renderBounds);
        }
        // Must run after render bounds are final, because the world box inflation depends on how
        // far the render bounds reach.
        AABB worldShield = worldShieldBounds(worldObjectBounds, localObjectBounds, renderBounds, generatorPos, shieldDistance);
        List<ShieldTriangle> collisionTriangles = occupiedBlocks.isEmpty()
                ? List.of()
                : USE_MARCHING_CUBE_SHIELD
                ? marchingCubes(occupiedBlocks, generatorPos, shieldDistance)
                : shapeMode == SHAPE_METABALL
                ? collisionMetaballs(occupiedBlocks, generatorPos, shieldDistance)
                : collisionConvexHullSurface(occupiedBlocks, generatorPos, shieldDistance);
        // Collision panels are built from render bounds, so a missing collision mesh falls back to
        // the same box as rendering.
        List<ShieldPanel> collisionPanels = collisionTriangles.isEmpty() ? boxPanels(renderBounds) : List.of();
        // Surface area comes from the render triangles when there are any, otherwise from the
        // panels.
        double surfaceArea = !triangles.isEmpty() ? triangleSurfaceArea(triangles) : (!panels.isEmpty() ? panelSurfaceArea(panels) : boxSurfaceArea(renderBounds));
        return new Bounds(
                true,
                renderBounds,
                worldShield,
                panels,
                triangles,
                collisionPanels,
                collisionTriangles,
                surfaceArea
        );
    }

    /**
     * Meshes the surface lying `padding` blocks away from the nearest occupied block. It tries up
     * to four times, widening the step whenever the triangle count exceeds the budget.
     */
    private static List<ShieldTriangle> marchingCubes(Set<BlockPos> occupiedBlocks, BlockPos generatorPos, double padding) {
        AABB occupiedBounds = occupiedBounds(occupiedBlocks);
        if (occupiedBounds == null) {
            return List.of();
        }

        double maxSize = Math.max(occupiedBounds.getXsize(), Math.max(occupiedBounds.getYsize(), occupiedBounds.getZsize()));
        int triangleBudget = maxTrianglesForSurfaceArea(exposedSurfaceArea(occupiedBlocks));
        // The base step is the largest extent divided by 32, clamped to [0.45, 1.25]. A 20-block
        // structure gives 0.625. targetStepForBudget may then raise it.
        double targetStep = targetStepForBudget(occupiedBlocks, Math.clamp(maxSize / MAX_MARCHING_CELLS_PER_AXIS, MIN_MARCHING_STEP, MAX_MARCHING_STEP));
        LongSet occupiedBlockKeys = blockKeys(occupiedBlocks);
        SurfaceField surfaceField = point -> signedDistanceToShield(point, occupiedBlockKeys, padding);
        List<ShieldTriangle> triangles = List.of();

        for (int attempt = 0; attempt < 4; attempt++) {
            // The sample box reaches 1.5 steps beyond the padded surface so the outermost grid
            // layer lies outside the shield.
            AABB sampleBounds = occupiedBounds.inflate(padding + targetStep * 1.5);
            triangles = sampledSurfaceNetTriangles(sampleBounds, targetStep, surfaceField, generatorPos);
            if (triangles.size() <= triangleBudget || triangleBudget <= 0) {
                break;
            }
            // Triangle count grows roughly with 1/step², so scaling the step by the square root of
            // the overshoot aims at the budget. The extra 5% adds margin. Example: 1200 triangles
            // against a budget of 600 multiplies the step by about 1.485.
            targetStep *= Math.sqrt((double) triangles.size() / triangleBudget) * 1.05;
        }

        return List.copyOf(triangles);
    }

    private static List<ShieldTriangle> sampledSurfaceNetTriangles(AABB sampleBounds, double targetStep, SurfaceField surfaceField, BlockPos generatorPos) {
        return sampledSurfaceNetTriangles(sampleBounds, targetStep, surfaceField, generatorPos, MAX_MARCHING_CELLS_PER_AXIS);
    }

    /**
     * Each axis gets between 2 and maxCellsPerAxis cells. The spacing is size / cells so the grid
     * spans the box exactly, which can stretch the step. Example: size 10 at step 0.6 gives 17
     * cells of 0.588. Size 50 at step 0.6 would need 84 cells, is capped at 32, and gets a spacing
     * of 1.5625.
     */
    private static List<ShieldTriangle> sampledSurfaceNetTriangles(AABB sampleBounds, double targetStep, SurfaceField surfaceField, BlockPos generatorPos, int maxCellsPerAxis) {
        int xCells = cellCount(sampleBounds.getXsize(), targetStep, maxCellsPerAxis);
        int yCells = cellCount(sampleBounds.getYsize(), targetStep, maxCellsPerAxis);
        int zCells = cellCount(sampleBounds.getZsize(), targetStep, maxCellsPerAxis);
        double dx = sampleBounds.getXsize() / xCells;
        double dy = sampleBounds.getYsize() / yCells;
        double dz = sampleBounds.getZsize() / zCells;
        // Corner samples are stored flat in gridIndex order, with (cells + 1) corners per axis.
        double[] field = new double[(xCells + 1) * (yCells + 1) * (zCells + 1)];
        Vec3[] positions = new Vec3[(xCells + 1) * (yCells + 1) * (zCells + 1)];
        for (int x = 0; x <= xCells; x++) {
            for (int y = 0; y <= yCells; y++) {
                for (int z = 0; z <= zCells; z++) {
                    Vec3 position = new Vec3(sampleBounds.minX + x * dx, sampleBounds.minY + y * dy, sampleBounds.minZ + z * dz);
                    int index = gridIndex(x, y, z, yCells, zCells);
                    positions[index] = position;
                    field[index] = surfaceField.value(position);
                }
            }
        }

        return surfaceNetTriangles(positions, field, xCells, yCells, zCells, surfaceField, generatorPos);
    }

    /**
     * First places one vertex in each cell the surface crosses. Then, for every grid edge whose
     * two end samples change sign, it joins the vertices of the four cells around that edge into a
     * quad. Edges on the outer faces are skipped because they have fewer than four surrounding
     * cells. That is why the two perpendicular loop indices start at 1.
     */
    private static List<ShieldTriangle> surfaceNetTriangles(Vec3[] positions, double[] field, int xCells, int yCells, int zCells, SurfaceField surfaceField, BlockPos generatorPos) {
        Vec3[] vertices = new Vec3[xCells * yCells * zCells];
        for (int x = 0; x < xCells; x++) {
            for (int y = 0; y < yCells; y++) {
                for (int z = 0; z < zCells; z++) {
                    Vec3 vertex = surfaceNetVertex(positions, field, x, y, z, yCells, zCells);
                    if (vertex != null) {
                        vertices[cellIndex(x, y, z, yCells, zCells)] = vertex;
                    }
                }
            }
        }

        List<ShieldTriangle> triangles = new ArrayList<>();
        for (int x = 0; x < xCells; x++) {
            for (int y = 1; y < yCells; y++) {
                for (int z = 1; z < zCells; z++) {
                    // For an x-edge from (x,y,z) to (x+1,y,z), the four surrounding cells are
                    // offset by -1 or 0 in y and z. They are passed in order around the edge so
                    // the quad stays non-self-intersecting.
                    if (signChanges(field, gridIndex(x, y, z, yCells, zCells), gridIndex(x + 1, y, z, yCells, zCells))) {
                        addSurfaceNetQuad(vertices, x, y - 1, z - 1, x, y, z - 1, x, y, z, x, y - 1, z, yCells, zCells, surfaceField, generatorPos, triangles);
                    }
                }
            }
        }

        for (int x = 1; x < xCells; x++) {
            for (int y = 0; y < yCells; y++) {
                for (int z = 1; z < zCells; z++) {
                    if (signChanges(field, gridIndex(x, y, z, yCells, zCells), gridIndex(x, y + 1, z, yCells, zCells))) {
                        addSurfaceNetQuad(vertices, x - 1, y, z - 1, x, y, z - 1, x, y, z, x - 1, y, z, yCells, zCells, surfaceField, generatorPos, triangles);
                    }
                }
            }
        }

        for (int x = 1; x < xCells; x++) {
            for (int y = 1; y < yCells; y++) {
                for (int z = 0; z < zCells; z++) {
                    if (signChanges(field, gridIndex(x, y, z, yCells, zCells), gridIndex(x, y, z + 1, yCells, zCells))) {
                        addSurfaceNetQuad(vertices, x - 1, y - 1, z, x, y - 1, z, x, y, z, x - 1, y, z, yCells, zCells, surfaceField, generatorPos, triangles);
                    }
                }
            }
        }

        // Orders triangles by the minimum corner of their bounds, x then y then z, so the list
        // runs spatially along x.
        triangles.sort(Comparator.comparingDouble((ShieldTriangle triangle) -> triangle.bounds().minX)
                .thenComparingDouble(triangle -> triangle.bounds().minY)
                .thenComparingDouble(triangle -> triangle.bounds().minZ));
        return triangles;
    }

    /**
     * Corners 0–3 form the square at z, and corners 4–7 the square above it at z + 1. The twelve
     * checks cover the lower ring, the upper ring and the four vertical edges. The vertex is the
     * mean of every interpolated crossing, and null means the cell holds no surface.
     */
    private static Vec3 surfaceNetVertex(Vec3[] positions, double[] field, int x, int y, int z, int yCells, int zCells) {
        int corner0 = gridIndex(x, y, z, yCells, zCells);
        int corner1 = gridIndex(x + 1, y, z, yCells, zCells);
        int corner2 = gridIndex(x + 1, y + 1, z, yCells, zCells);
        int corner3 = gridIndex(x, y + 1, z, yCells, zCells);
        int corner4 = gridIndex(x, y, z + 1, yCells, zCells);
        int corner5 = gridIndex(x + 1, y, z + 1, yCells, zCells);
        int corner6 = gridIndex(x + 1, y + 1, z + 1, yCells, zCells);
        int corner7 = gridIndex(x, y + 1, z + 1, yCells, zCells);
        double sumX = 0.0;
        double sumY = 0.0;
        double sumZ = 0.0;
        int crossings = 0;

        // Example: corner values -1 and 3 give t = 0.25, so the crossing lies a quarter of the way
        // from corner0 to corner1.
        if (signChanges(field[corner0], field[corner1])) {
            Vec3 crossing = interpolate(positions[corner0], positions[corner1], field[corner0], field[corner1]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner1], field[corner2])) {
            Vec3 crossing = interpolate(positions[corner1], positions[corner2], field[corner1], field[corner2]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner2], field[corner3])) {
            Vec3 crossing = interpolate(positions[corner2], positions[corner3], field[corner2], field[corner3]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner3], field[corner0])) {
            Vec3 crossing = interpolate(positions[corner3], positions[corner0], field[corner3], field[corner0]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner4], field[corner5])) {
            Vec3 crossing = interpolate(positions[corner4], positions[corner5], field[corner4], field[corner5]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner5], field[corner6])) {
            Vec3 crossing = interpolate(positions[corner5], positions[corner6], field[corner5], field[corner6]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner6], field[corner7])) {
            Vec3 crossing = interpolate(positions[corner6], positions[corner7], field[corner6], field[corner7]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner7], field[corner4])) {
            Vec3 crossing = interpolate(positions[corner7], positions[corner4], field[corner7], field[corner4]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner0], field[corner4])) {
            Vec3 crossing = interpolate(positions[corner0], positions[corner4], field[corner0], field[corner4]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner1], field[corner5])) {
            Vec3 crossing = interpolate(positions[corner1], positions[corner5], field[corner1], field[corner5]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner2], field[corner6])) {
            Vec3 crossing = interpolate(positions[corner2], positions[corner6], field[corner2], field[corner6]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }
        if (signChanges(field[corner3], field[corner7])) {
            Vec3 crossing = interpolate(positions[corner3], positions[corner7], field[corner3], field[corner7]);
            sumX += crossing.x;
            sumY += crossing.y;
            sumZ += crossing.z;
            crossings++;
        }

        return crossings == 0 ? null : new Vec3(sumX / crossings, sumY / crossings, sumZ / crossings);
    }

    /**
     * A quad is skipped if any of its cells has no vertex. It is split along the a–c diagonal, and
     * addTriangle then decides the final winding of each half.
     */
    private static void addSurfaceNetQuad(Vec3[] vertices, int ax, int ay, int az, int bx, int by, int bz, int cx, int cy, int cz, int dx, int dy, int dz, int yCells, int zCells, SurfaceField surfaceField, BlockPos generatorPos, List<ShieldTriangle> triangles) {
        Vec3 a = vertices[cellIndex(ax, ay, az, yCells, zCells)];
        Vec3 b = vertices[cellIndex(bx, by, bz, yCells, zCells)];
        Vec3 c = vertices[cellIndex(cx, cy, cz, yCells, zCells)];
        Vec3 d = vertices[cellIndex(dx, dy, dz, yCells, zCells)];
        if (a == null || b == null || c == null || d == null) {
            return;
        }

        addTriangle(a, b, c, surfaceField, generatorPos, triangles);
        addTriangle(a, c, d, surfaceField, generatorPos, triangles);
    }

    private static boolean signChanges(double[] field, int first, int second) {
        return signChanges(field[first], field[second]);
    }

    /**
     * Zero counts as inside. A sample of exactly 0 therefore pairs with a positive neighbour but
     * not with a negative one, matching the ≤ 0 inside test used elsewhere.
     */
    private static boolean signChanges(double first, double second) {
        return (first <= 0.0 && second > 0.0) || (first > 0.0 && second <= 0.0);
    }

    /**
     * The same budget-driven retry loop as the signed-distance mesh, but sampling the hull field.
     * The sample margin is 1.75 steps.
     */
    private static List<ShieldTriangle> convexHullSurface(Set<BlockPos> occupiedBlocks, BlockPos generatorPos, double padding) {
        AABB occupiedBounds = occupiedBounds(occupiedBlocks);
        if (occupiedBounds == null) {
            return List.of();
        }

        ConvexHullField surfaceField = ConvexHullField.from(occupiedBlocks, padding);
        double maxSize = Math.max(occupiedBounds.getXsize(), Math.max(occupiedBounds.getYsize(), occupiedBounds.getZsize()));
        int triangleBudget = maxTrianglesForSurfaceArea(exposedSurfaceArea(occupiedBlocks));
        double targetStep = targetStepForBudget(occupiedBlocks, Math.clamp(maxSize / MAX_MARCHING_CELLS_PER_AXIS, MIN_MARCHING_STEP, MAX_MARCHING_STEP));
        List<ShieldTriangle> triangles = List.of();

        for (int attempt = 0; attempt < 4; attempt++) {
            AABB sampleBounds = occupiedBounds.inflate(padding + targetStep * 1.75);
            triangles = sampledSurfaceNetTriangles(sampleBounds, targetStep, surfaceField, generatorPos);
            if (triangles.size() <= triangleBudget || triangleBudget <= 0) {
                break;
            }
            targetStep *= Math.sqrt((double) triangles.size() / triangleBudget) * 1.05;
        }

        return List.copyOf(triangles);
    }

    /**
     * A coarser variant for collision. It caps each axis at 16 cells, keeps the base step within
     * [0.9, 2.5], makes three attempts and grows the step by an extra 10%. A 20-block structure
     * starts at a step of 1.25.
     */
    private static List<ShieldTriangle> collisionConvexHullSurface(Set<BlockPos> occupiedBlocks, BlockPos generatorPos, double padding) {
        AABB occupiedBounds = occupiedBounds(occupiedBlocks);
        if (occupiedBounds == null) {
            return List.of();
        }

        ConvexHullField surfaceField = ConvexHullField.from(occupiedBlocks, padding);
        double maxSize = Math.max(occupiedBounds.getXsize(), Math.max(occupiedBounds.getYsize(), occupiedBounds.getZsize()));
        int triangleBudget = maxCollisionTrianglesForSurfaceArea(exposedSurfaceArea(occupiedBlocks));
        double baseStep = Math.clamp(maxSize / COLLISION_MAX_MARCHING_CELLS_PER_AXIS, MIN_COLLISION_STEP, MAX_COLLISION_STEP);
        double targetStep = targetCollisionStepForBudget(occupiedBlocks, baseStep);
        List<ShieldTriangle> triangles = List.of();

        for (int attempt = 0; attempt < 3; attempt++) {
            AABB sampleBounds = occupiedBounds.inflate(padding + targetStep * 1.75);
            triangles = sampledSurfaceNetTriangles(sampleBounds, targetStep, surfaceField, generatorPos, COLLISION_MAX_MARCHING_CELLS_PER_AXIS);
            if (triangles.size() <= triangleBudget || triangleBudget <= 0) {
                break;
            }
            targetStep *= Math.sqrt((double) triangles.size() / triangleBudget) * 1.10;
        }

        return List.copyOf(triangles);
    }

    /**
     * Takes every nonzero integer vector with components in [-2, 2] and divides it by a gcd-based
     * divisor. Vectors are keyed by their reduced components, so multiples such as (2,2,2) and
     * (1,1,1) share one entry. Each kept vector is normalised to unit length. The list order
     * follows the x, y, z loop order.
     */
    private static Vec3[] convexHullDirections() {
        List<Vec3> directions = new ArrayList<>();
        Set<String> keys = new LinkedHashSet<>();
        for (int x = -CONVEX_HULL_DIRECTION_RANGE; x <= CONVEX_HULL_DIRECTION_RANGE; x++) {
            for (int y = -CONVEX_HULL_DIRECTION_RANGE; y <= CONVEX_HULL_DIRECTION_RANGE; y++) {
                for (int z = -CONVEX_HULL_DIRECTION_RANGE; z <= CONVEX_HULL_DIRECTION_RANGE; z++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    int divisor = gcd(Math.abs(x), gcd(Math.abs(y), Math.abs(z)));
                    int reducedX = x / divisor;
                    int reducedY = y / divisor;
                    int reducedZ = z / divisor;
                    String key = reducedX + "," + reducedY + "," + reducedZ;
                    if (keys.add(key)) {
                        double length = Math.sqrt(reducedX * reducedX + reducedY * reducedY + reducedZ * reducedZ);
                        directions.add(new Vec3(reducedX / length, reducedY / length, reducedZ / length));
                    }
                }
            }
        }
        return directions.toArray(Vec3[]::new);
    }

    /**
     * Euclid's algorithm, used by convexHullDirections on absolute values.
     */
    private static int gcd(int first, int second) {
        int a = first;
        int b = second;
        while (b != 0) {
            int next = a % b;
            a = b;
            b = next;
        }
        return a == 0 ? 1 : a;
    }

    /**
     * Only blocks touching outside air carry a ball, so enclosed interiors and cavity walls add
     * nothing to the field. The triangle budget is still computed from the exposed faces of all
     * occupied blocks.
     */
    private static List<ShieldTriangle> metaballs(Set<BlockPos> occupiedBlocks, BlockPos generatorPos, double padding) {
        Set<BlockPos> metaballBlocks = exteriorSurfaceBlocks(occupiedBlocks);
        AABB occupiedBounds = occupiedBounds(metaballBlocks);
        if (occupiedBounds == null) {
            return List.of();
        }

        // Example: padding 2 gives radius max(0.75, 2.5 × 1.3) = 3.25 and a support radius of
        // 7.3125.
        double radius = metaballRadius(padding);
        double supportRadius = radius * METABALL_SUPPORT_SCALE;
        double maxSize = Math.max(occupiedBounds.getXsize(), Math.max(occupiedBounds.getYsize(), occupiedBounds.getZsize()));
        int triangleBudget = maxTrianglesForSurfaceArea(exposedSurfaceArea(occupiedBlocks));
        // The step is also capped at 0.8 × radius so the grid can resolve one ball. The cap never
        // falls below 0.6 because the radius is at least 0.75, which keeps the clamp's upper bound
        // above its lower bound.
        double targetStep = targetStepForBudget(occupiedBlocks, Math.clamp(maxSize / MAX_MARCHING_CELLS_PER_AXIS, MIN_MARCHING_STEP, Math.min(MAX_MARCHING_STEP, radius * 0.8)));
        LongSet metaballBlockKeys = blockKeys(metaballBlocks);
        SurfaceField surfaceField = point -> metaballSignedField(point, metaballBlockKeys, radius, supportRadius);
        List<ShieldTriangle> triangles = List.of();

        for (int attempt = 0; attempt < 4; attempt++) {
            // The sample box is grown around the surface blocks by 1.65 radii plus a step, so the
            // blended surface stays inside the grid.
            AABB sampleBounds = occupiedBounds.inflate(radius * 1.65 + targetStep);
            triangles = sampledSurfaceNetTriangles(sampleBounds, targetStep, surfaceField, generatorPos);
            if (triangles.size() <= triangleBudget || triangleBudget <= 0) {
                break;
            }
            targetStep *= Math.sqrt((double) triangles.size() / triangleBudget) * 1.05;
        }

        return List.copyOf(triangles);
    }

    private static List<ShieldTriangle> collisionMetaballs(Set<BlockPos> occupiedBlocks, BlockPos generatorPos, double padding) {
        Set<BlockPos> metaballBlocks = exteriorSurfaceBlocks(occupiedBlocks);
        AABB occupiedBounds = occupiedBounds(metaballBlocks);
        if (occupiedBounds == null) {
            return List.of();
        }

        double radius = metaballRadius(padding);
        double supportRadius = radius * METABALL_SUPPORT_SCALE;
        double maxSize = Math.max(occupiedBounds.getXsize(), Math.max(occupiedBounds.getYsize(), occupiedBounds.getZsize()));
        int triangleBudget = maxCollisionTrianglesForSurfaceArea(exposedSurfaceArea(occupiedBlocks));
        // Wrapping the upper bound in max with MIN_COLLISION_STEP keeps it at least as large as
        // the lower bound. Math.clamp rejects a range whose minimum exceeds its maximum.
        double maxStep = Math.max(MIN_COLLISION_STEP, Math.min(MAX_COLLISION_STEP, radius * 0.9));
        double baseStep = Math.clamp(maxSize / COLLISION_MAX_MARCHING_CELLS_PER_AXIS, MIN_COLLISION_STEP, maxStep);
        double targetStep = targetCollisionStepForBudget(occupiedBlocks, baseStep);
        LongSet metaballBlockKeys = blockKeys(metaballBlocks);
        SurfaceField surfaceField = point -> metaballSignedField(point, metaballBlockKeys, radius, supportRadius);
        List<ShieldTriangle> triangles = List.of();

        for (int attempt = 0; attempt < 3; attempt++) {
            AABB sampleBounds = occupiedBounds.inflate(radius * 1.65 + targetStep);
            triangles = sampledSurfaceNetTriangles(sampleBounds, targetStep, surfaceField, generatorPos, COLLISION_MAX_MARCHING_CELLS_PER_AXIS);
            if (triangles.size() <= triangleBudget || triangleBudget <= 0) {
                break;
            }
            targetStep *= Math.sqrt((double) triangles.size() / triangleBudget) * 1.10;
        }

        return List.copyOf(triangles);
    }

    /**
     * Keeps blocks with at least one face-adjacent position outside the set. This includes blocks
     * that only border an enclosed cavity. If no block qualifies, the input set is returned.
     */
    private static Set<BlockPos> surfaceBlocks(Set<BlockPos> occupiedBlocks) {
        Set<BlockPos> surface = new LinkedHashSet<>();
        LongSet occupiedBlockKeys = blockKeys(occupiedBlocks);
        for (BlockPos pos : occupiedBlocks) {
            for (Direction direction : Direction.values()) {
                long adjacentKey = BlockPos.asLong(pos.getX() + direction.getStepX(), pos.getY() + direction.getStepY(), pos.getZ() + direction.getStepZ());
                if (!occupiedBlockKeys.contains(adjacentKey)) {
                    surface.add(pos);
                    break;
                }
            }
        }
        return surface.isEmpty() ? occupiedBlocks : surface;
    }

    /**
     * Flood-fills air from a corner of a box one block larger than the structure. That corner is
     * never occupied, so the fill covers exactly the air reachable from outside. Blocks touching
     * that air form the exterior shell. The work grows with the volume of the enclosing box.
     */
    private static Set<BlockPos> exteriorSurfaceBlocks(Set<BlockPos> occupiedBlocks) {
        ExteriorFloodBounds bounds = ExteriorFloodBounds.from(occupiedBlocks);
        if (bounds == null) {
            return occupiedBlocks;
        }

        LongSet occupiedBlockKeys = blockKeys(occupiedBlocks);
        LongOpenHashSet exteriorAir = new LongOpenHashSet();
        Queue<BlockPos> frontier = new ArrayDeque<>();
        // The fill starts from the minimum corner, which lies one block beyond every occupied
        // position.
        addExteriorAir(bounds.minX(), bounds.minY(), bounds.minZ(), bounds, occupiedBlockKeys, exteriorAir, frontier);

        while (!frontier.isEmpty()) {
            BlockPos pos = frontier.remove();
            for (Direction direction : Direction.values()) {
                addExteriorAir(
                        pos.getX() + direction.getStepX(),
                        pos.getY() + direction.getStepY(),
                        pos.getZ() + direction.getStepZ(),
                        bounds,
                        occupiedBlockKeys,
                        exteriorAir,
                        frontier
                );
            }
        }

        Set<BlockPos> surface = new LinkedHashSet<>();
        for (BlockPos pos : occupiedBlocks) {
            for (Direction direction : Direction.values()) {
                long adjacentKey = BlockPos.asLong(pos.getX() + direction.getStepX(), pos.getY() + direction.getStepY(), pos.getZ() + direction.getStepZ());
                if (exteriorAir.contains(adjacentKey)) {
                    surface.add(pos);
                    break;
                }
            }
        }

        // If no block touches exterior air, the plainer face-exposure test is used instead.
        return surface.isEmpty() ? surfaceBlocks(occupiedBlocks) : surface;
    }

    /**
     * Ignores positions outside the flood box or occupied by a block. Uses the set's add result to
     * skip positions already reached, so each air position is queued once.
     */
    private static void addExteriorAir(int x, int y, int z, ExteriorFloodBounds bounds, LongSet occupiedBlockKeys, LongOpenHashSet exteriorAir, Queue<BlockPos> frontier) {
        if (!bounds.contains(x, y, z)) {
            return;
        }
        long key = BlockPos.asLong(x, y, z);
        if (occupiedBlockKeys.contains(key) || !exteriorAir.add(key)) {
            return;
        }
        frontier.add(new BlockPos(x, y, z));
    }

    /**
     * An inclusive integer box around the blocks, grown by one on each side. from returns null for
     * an empty set, and contains tests with inclusive bounds.
     */
    private record ExteriorFloodBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        private static ExteriorFloodBounds from(Set<BlockPos> occupiedBlocks) {
            if (occupiedBlocks.isEmpty()) {
                return null;
            }

            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : occupiedBlocks) {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            return new ExteriorFloodBounds(minX - 1, minY - 1, minZ - 1, maxX + 1, maxY + 1, maxZ + 1);
        }

        private boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }

    /**
     * Example: padding 0 gives max(0.75, 0.65) = 0.75, and padding 1 gives 1.95.
     */
    private static double metaballRadius(double padding) {
        return Math.max(0.75, (0.5 + padding) * METABALL_RADIUS_SCALE);
    }

    /**
     * Sums a contribution from every surface block whose centre lies within the support radius,
     * then subtracts the sum from the iso level. The result is negative inside the blended blob
     * and positive outside. Each contribution is r²/(d² + softening) × (1 − d²/R²)². The squared
     * falloff reaches zero at the support radius, so blocks entering or leaving the range do not
     * make the field jump.
     */
    private static double metaballSignedField(Vec3 point, LongSet metaballBlocks, double radius, double supportRadius) {
        double radiusSquared = radius * radius;
        double supportSquared = supportRadius * supportRadius;
        double softening = radiusSquared * METABALL_SOFTENING_RATIO;
        double field = 0.0;
        // Block centres sit at index + 0.5. Offsetting by 0.5 before flooring selects the block
        // indices whose centres fall within the support radius on each axis.
        int minX = (int) Math.floor(point.x - supportRadius - 0.5);
        int minY = (int) Math.floor(point.y - supportRadius - 0.5);
        int minZ = (int) Math.floor(point.z - supportRadius - 0.5);
        int maxX = (int) Math.floor(point.x + supportRadius - 0.5);
        int maxY = (int) Math.floor(point.y + supportRadius - 0.5);
        int maxZ = (int) Math.floor(point.z + supportRadius - 0.5);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (!metaballBlocks.contains(BlockPos.asLong(x, y, z))) {
                        continue;
                    }
                    double dx = point.x - (x + 0.5);
                    double dy = point.y - (y + 0.5);
                    double dz = point.z - (z + 0.5);
                    double distanceSquared = dx * dx + dy * dy + dz * dz;
                    if (distanceSquared > supportSquared) {
                        continue;
                    }
                    double falloff = 1.0 - distanceSquared / supportSquared;
                    // At a block's own centre, d = 0 and the falloff is 1, so the contribution is
                    // radius²/(0.08·radius²) = 12.5 whatever the radius.
                    field += radiusSquared / (distanceSquared + softening) * falloff * falloff;
                }
            }
        }
        return METABALL_ISO_LEVEL - field;
    }

    private static int maxTrianglesForSurfaceArea(double surfaceArea) {
        // Budget = ceil(area × configured triangles per face), raised to at least 320, then capped
        // by the configured maximum and kept at least 1. If the configured maximum is below 320,
        // the maximum wins.
        int proportionalMax = (int) Math.ceil(surfaceArea * Config.SHIELD_TRIANGLES_PER_SURFACE_BLOCK.getAsDouble());
        int hardMax = Config.MAX_SHIELD_TRIANGLES.getAsInt();
        return Math.max(1, Math.min(hardMax, Math.max(MIN_SHIELD_TRIANGLES, proportionalMax)));
    }

    private static int maxCollisionTrianglesForSurfaceArea(double surfaceArea) {
        // Example: 100 exposed faces give 150 triangles. 1000 faces would give 1500, which the cap
        // reduces to 768.
        int proportionalMax = (int) Math.ceil(surfaceArea * COLLISION_TRIANGLES_PER_SURFACE_BLOCK);
        return Math.max(1, Math.min(MAX_COLLISION_TRIANGLES, Math.max(MIN_COLLISION_TRIANGLES, proportionalMax)));
    }

    private static double targetStepForBudget(Set<BlockPos> occupiedBlocks, double baseStep) {
        double surfaceArea = exposedSurfaceArea(occupiedBlocks);
        int budget = maxTrianglesForSurfaceArea(surfaceArea);
        // A surface net makes about two triangles per step² of surface, so a step of sqrt(2 × area
        // / budget) roughly fits the budget. Example: 600 faces with a 320 budget gives
        // sqrt(1200/320) ≈ 1.94, which replaces a smaller base step.
        double budgetStep = Math.sqrt(Math.max(1.0, surfaceArea * 2.0) / Math.max(1, budget));
        return Math.max(baseStep, budgetStep);
    }

    private static double targetCollisionStepForBudget(Set<BlockPos> occupiedBlocks, double baseStep) {
        double surfaceArea = exposedSurfaceArea(occupiedBlocks);
        int budget = maxCollisionTrianglesForSurfaceArea(surfaceArea);
        double budgetStep = Math.sqrt(Math.max(1.0, surfaceArea * 2.0) / Math.max(1, budget));
        return Math.max(baseStep, budgetStep);
    }

    /**
     * Counts block faces with no occupied neighbour, one unit of area each. A single block gives 6
     * and two adjacent blocks give 10. The result is floored at 1.
     */
    private static double exposedSurfaceArea(Set<BlockPos> occupiedBlocks) {
        LongSet occupiedBlockKeys = blockKeys(occupiedBlocks);
        int exposedFaces = 0;
        for (BlockPos pos : occupiedBlocks) {
            for (Direction direction : Direction.values()) {
                long adjacentKey = BlockPos.asLong(pos.getX() + direction.getStepX(), pos.getY() + direction.getStepY(), pos.getZ() + direction.getStepZ());
                if (!occupiedBlockKeys.contains(adjacentKey)) {
                    exposedFaces++;
                }
            }
        }
        return Math.max(1.0, exposedFaces);
    }

    /**
     * Returns the integer box covering every block, using +1 on the maximum side, or null for an
     * empty set.
     */
    private static AABB occupiedBounds(Set<BlockPos> occupiedBlocks) {
        if (occupiedBlocks.isEmpty()) {
            return null;
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (BlockPos pos : occupiedBlocks) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX() + 1);
            maxY = Math.max(maxY, pos.getY() + 1);
            maxZ = Math.max(maxZ, pos.getZ() + 1);
        }

        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static int cellCount(double size, double step) {
        return cellCount(size, step, MAX_MARCHING_CELLS_PER_AXIS);
    }

    /**
     * Keeps at least two cells per axis. With one cell, the quad loops in surfaceNetTriangles,
     * which start at index 1, would emit nothing.
     */
    private static int cellCount(double size, double step, int maxCellsPerAxis) {
        return Math.max(2, Math.min(maxCellsPerAxis, (int) Math.ceil(size / step)));
    }

    /**
     * Row-major corner index with (cells + 1) entries per axis. With yCells = zCells = 4, corner
     * (1,2,3) maps to (1·5 + 2)·5 + 3 = 38.
     */
    private static int gridIndex(int x, int y, int z, int yCells, int zCells) {
        return (x * (yCells + 1) + y) * (zCells + 1) + z;
    }

    /**
     * Row-major cell index with `cells` entries per axis. With yCells = zCells = 4, cell (1,2,3)
     * maps to (1·4 + 2)·4 + 3 = 27.
     */
    private static int cellIndex(int x, int y, int z, int yCells, int zCells) {
        return (x * yCells + y) * zCells + z;
    }

    private static void fillCubeCorner(int corner, int x, int y, int z, int yCells, int zCells, Vec3[] positions, double[] field, Vec3[] cubePositions, double[] cubeField) {
        int index = gridIndex(x, y, z, yCells, zCells);
        cubePositions[corner] = positions[index];
        cubeField[corner] = field[index];
    }

    /**
     * Packs positions into primitive longs. Field evaluations can then test membership with
     * BlockPos.asLong without building BlockPos objects.
     */
    private static LongSet blockKeys(Set<BlockPos> blocks) {
        LongOpenHashSet keys = new LongOpenHashSet(blocks.size());
        for (BlockPos block : blocks) {
            keys.add(block.asLong());
        }
        return keys;
    }

    /**
     * Returns the smallest distance to any occupied block box minus the padding, so it is negative
     * within the padded shell. Only a cube of ceil(padding + 1) blocks around the point is
     * searched; padding 2 means 7³ = 343 lookups per sample. When nothing is found it returns 1.0,
     * which reads as outside.
     */
    private static double signedDistanceToShield(Vec3 point, LongSet occupiedBlocks, double padding) {
        int searchRadius = Math.max(1, (int) Math.ceil(padding + 1.0));
        int centerX = (int) Math.floor(point.x);
        int centerY = (int) Math.floor(point.y);
        int centerZ = (int) Math.floor(point.z);
        double best = Double.MAX_VALUE;

        for (int x = centerX - searchRadius; x <= centerX + searchRadius; x++) {
            for (int y = centerY - searchRadius; y <= centerY + searchRadius; y++) {
                for (int z = centerZ - searchRadius; z <= centerZ + searchRadius; z++) {
                    if (occupiedBlocks.contains(BlockPos.asLong(x, y, z))) {
                        best = Math.min(best, distanceToBlock(point, x, y, z) - padding);
                    }
                }
            }
        }

        return best == Double.MAX_VALUE ? 1.0 : best;
    }

    /**
     * Per axis, the gap is how far the point lies outside the unit span [x, x + 1], or 0 inside
     * it. The point (3.5, 0.5, 0.5) is 2.5 from block (0,0,0).
     */
    private static double distanceToBlock(Vec3 point, int x, int y, int z) {
        double dx = Math.max(Math.max(x - point.x, 0.0), point.x - (x + 1.0));
        double dy = Math.max(Math.max(y - point.y, 0.0), point.y - (y + 1.0));
        double dz = Math.max(Math.max(z - point.z, 0.0), point.z - (z + 1.0));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static void polygonizeTetrahedron(Vec3[] cubePositions, double[] cubeField, int[] tetrahedron, SurfaceField surfaceField, BlockPos generatorPos, List<ShieldTriangle> triangles) {
        int insideCount = 0;
        for (int corner : tetrahedron) {
            if (cubeField[corner] <= 0.0) {
                insideCount++;
            }
        }
        if (insideCount == 0 || insideCount == 4) {
            return;
        }

        List<Vec3> crossings = new ArrayList<>(4);
        for (int i = 0; i < tetrahedron.length; i++) {
            for (int j = i + 1; j < tetrahedron.length; j++) {
                int a = tetrahedron[i];
                int b = tetrahedron[j];
                boolean insideA = cubeField[a] <= 0.0;
                boolean insideB = cubeField[b] <= 0.0;
                if (insideA != insideB) {
                    crossings.add(interpolate(cubePositions[a], cubePositions[b], cubeField[a], cubeField[b]));
                }
            }
        }

        if (crossings.size() == 3) {
            addTriangle(crossings.get(0), crossings.get(1), crossings.get(2), surfaceField, generatorPos, triangles);
        } else if (crossings.size() == 4) {
            addTriangle(crossings.get(0), crossings.get(1), crossings.get(2), surfaceField, generatorPos, triangles);
            addTriangle(crossings.get(0), crossings.get(2), crossings.get(3), surfaceField, generatorPos, triangles);
        }
    }

    /**
     * Finds the linear zero crossing t = a / (a − b) and clamps it to the segment. Nearly equal
     * values fall back to the midpoint to avoid dividing by almost zero.
     */
    private static Vec3 interpolate(Vec3 a, Vec3 b, double valueA, double valueB) {
        double denominator = valueA - valueB;
        double t = Math.abs(denominator) < 1.0E-6 ? 0.5 : valueA / denominator;
        return a.add(b.subtract(a).scale(Math.clamp(t, 0.0, 1.0)));
    }

    /**
     * Drops near-degenerate triangles and stores the vertices relative to the generator. It probes
     * the field 0.08 along the normal on each side of the centroid to choose the winding.
     */
    private static void addTriangle(Vec3 a, Vec3 b, Vec3 c, SurfaceField surfaceField, BlockPos generatorPos, List<ShieldTriangle> triangles) {
        if (b.subtract(a).cross(c.subtract(a)).lengthSqr() < 1.0E-8) {
            return;
        }

        ShieldTriangle triangle = new ShieldTriangle(
                a.subtract(generatorPos.getX(), generatorPos.getY(), generatorPos.getZ()),
                b.subtract(generatorPos.getX(), generatorPos.getY(), generatorPos.getZ()),
                c.subtract(generatorPos.getX(), generatorPos.getY(), generatorPos.getZ())
        );
        // The centroid is taken from the unshifted vertices because the field works in the blocks'
        // own coordinates. The normal is unaffected by the shift.
        Vec3 centroid = new Vec3((a.x + b.x + c.x) / 3.0, (a.y + b.y + c.y) / 3.0, (a.z + b.z + c.z) / 3.0);
        Vec3 normal = triangle.normal();
        // Flip the winding so the normal points toward increasing field values (outside the shield).
        double outside = surfaceField.value(centroid.add(normal.scale(0.08)));
        double inside = surfaceField.value(centroid.subtract(normal.scale(0.08)));
        if (outside < inside) {
            triangle = new ShieldTriangle(triangle.a(), triangle.c(), triangle.b());
        }
        triangles.add(triangle);
    }

    /**
     * Reads the first element unguarded, so callers must pass a non-empty list; withPadding only
     * calls it after checking.
     */
    private static AABB triangleBounds(List<ShieldTriangle> triangles) {
        AABB bounds = triangles.get(0).bounds();
        for (int i = 1; i < triangles.size(); i++) {
            bounds = combine(bounds, triangles.get(i).bounds());
        }
        return bounds;
    }

    private static AABB combine(AABB first, AABB second) {
        return new AABB(
                Math.min(first.minX, second.minX),
                Math.min(first.minY, second.minY),
                Math.min(first.minZ, second.minZ),
                Math.max(first.maxX, second.maxX),
                Math.max(first.maxY, second.maxY),
                Math.max(first.maxZ, second.maxZ)
        );
    }

    /**
     * Six slabs straddling the faces of the box, in the order west, east, down, up, north, south.
     * Each slab is tagged with its direction's 3D data value.
     */
    private static List<ShieldPanel> boxPanels(AABB bounds) {
        List<ShieldPanel> panels = new ArrayList<>(6);
        panels.add(new ShieldPanel(new AABB(bounds.minX - PANEL_EPSILON, bounds.minY, bounds.minZ, bounds.minX + PANEL_EPSILON, bounds.maxY, bounds.maxZ), Direction.WEST.get3DDataValue()));
        panels.add(new ShieldPanel(new AABB(bounds.maxX - PANEL_EPSILON, bounds.minY, bounds.minZ, bounds.maxX + PANEL_EPSILON, bounds.maxY, bounds.maxZ), Direction.EAST.get3DDataValue()));
        panels.add(new ShieldPanel(new AABB(bounds.minX, bounds.minY - PANEL_EPSILON, bounds.minZ, bounds.maxX, bounds.minY + PANEL_EPSILON, bounds.maxZ), Direction.DOWN.get3DDataValue()));
        panels.add(new ShieldPanel(new AABB(bounds.minX, bounds.maxY - PANEL_EPSILON, bounds.minZ, bounds.maxX, bounds.maxY + PANEL_EPSILON, bounds.maxZ), Direction.UP.get3DDataValue()));
        panels.add(new ShieldPanel(new AABB(bounds.minX, bounds.minY, bounds.minZ - PANEL_EPSILON, bounds.maxX, bounds.maxY, bounds.minZ + PANEL_EPSILON), Direction.NORTH.get3DDataValue()));
        panels.add(new ShieldPanel(new AABB(bounds.minX, bounds.minY, bounds.maxZ - PANEL_EPSILON, bounds.maxX, bounds.maxY, bounds.maxZ + PANEL_EPSILON), Direction.SOUTH.get3DDataValue()));
        return List.copyOf(panels);
    }

    private static double triangleSurfaceArea(List<ShieldTriangle> triangles) {
        double area = 0.0;
        for (ShieldTriangle triangle : triangles) {
            area += triangle.area();
        }
        return area;
    }

    private static double panelSurfaceArea(List<ShieldPanel> panels) {
        double area = 0.0;
        for (ShieldPanel panel : panels) {
            area += panel.area();
        }
        return area;
    }

    /**
     * Negative extents are clamped to 0. A 2×3×4 box gives 2·(6 + 8 + 12) = 52.
     */
    private static double boxSurfaceArea(AABB bounds) {
        double xSize = Math.max(0.0, bounds.getXsize());
        double ySize = Math.max(0.0, bounds.getYsize());
        double zSize = Math.max(0.0, bounds.getZsize());
        return 2.0 * (xSize * ySize + xSize * zSize + ySize * zSize);
    }

    /**
     * Fields follow one sign rule: values ≤ 0 are inside the shield and values > 0 are outside.
     * signChanges, interpolate and addTriangle's orientation probe all rely on this rule.
     */
    private interface SurfaceField {
        double value(Vec3 point);
    }

    /**
     * Models the hull as an intersection of half-spaces, one per unit direction. Each support is
     * the furthest any block reaches along its direction plus the padding. A point's value is its
     * largest signed distance past any of these planes.
     */
    private static final class ConvexHullField implements SurfaceField {
        private final double[] supports;

        private ConvexHullField(double[] supports) {
            this.supports = supports;
        }

        private static ConvexHullField from(Set<BlockPos> occupiedBlocks, double padding) {
            double[] supports = new double[CONVEX_HULL_DIRECTIONS.length];
            for (int i = 0; i < supports.length; i++) {
                // Supports start at the lowest double so the first block always raises every
                // entry.
                supports[i] = -Double.MAX_VALUE;
            }

            for (BlockPos pos : occupiedBlocks) {
                for (int i = 0; i < CONVEX_HULL_DIRECTIONS.length; i++) {
                    Vec3 direction = CONVEX_HULL_DIRECTIONS[i];
                    supports[i] = Math.max(supports[i], blockSupport(pos, direction) + padding);
                }
            }

            return new ConvexHullField(supports);
        }

        @Override
        public double value(Vec3 point) {
            double outside = -Double.MAX_VALUE;
            for (int i = 0; i < CONVEX_HULL_DIRECTIONS.length; i++) {
                Vec3 direction = CONVEX_HULL_DIRECTIONS[i];
                // The directions have unit length, so this is the true signed distance to the
                // plane. The maximum over all planes is ≤ 0 only inside every half-space.
                double planeDistance = point.x * direction.x + point.y * direction.y + point.z * direction.z - supports[i];
                outside = Math.max(outside, planeDistance);
            }
            return outside;
        }

        /**
         * Picks the cube corner furthest along the direction by taking the upper face on each axis
         * whose component is ≥ 0. Example: direction (0.707, 0.707, 0) and block (2,0,5) give
         * 0.707·3 + 0.707·1 ≈ 2.83.
         */
        private static double blockSupport(BlockPos pos, Vec3 direction) {
            double x = direction.x >= 0.0 ? pos.getX() + 1.0 : pos.getX();
            double y = direction.y >= 0.0 ? pos.getY() + 1.0 : pos.getY();
            double z = direction.z >= 0.0 ? pos.getZ() + 1.0 : pos.getZ();
            return x * direction.x + y * direction.y + z * direction.z;
        }
    }

    /**
     * renderShieldBounds and every panel and triangle list are generator-relative, while
     * worldShieldBounds is in world space. The builders here always set active to true.
     */
    record Bounds(boolean active, AABB renderShieldBounds, AABB worldShieldBounds, List<ShieldPanel> renderPanels, List<ShieldTriangle> renderTriangles, List<ShieldPanel> collisionPanels, List<ShieldTriangle> collisionTriangles, double surfaceArea) {
    }
}
