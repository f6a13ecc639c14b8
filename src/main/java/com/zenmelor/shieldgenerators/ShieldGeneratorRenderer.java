/*
 * Draws the client-side visual for an active shield generator block entity each frame, picking one
 * of three styles from the shape data the block entity exposes: a translucent triangle skin with
 * sparse line traces, outlined axis-aligned face panels, or an animated set of nested outlines
 * around its render bounds. render chooses the path, cachedMesh converts the block entity's panels
 * and triangles into flat cached records once per shape version, and the remaining methods are
 * geometry helpers that write lines or quads into two custom render types. All motion comes from a
 * render tick (game time plus partial tick) fed through sine waves, while recorded impacts add
 * brightness and jitter that fade within 22 ticks. The color tint lives in static fields that
 * render overwrites from the block entity before any vertex is written, and every emitted color is
 * blended through that tint.
 */
package com.zenmelor.shieldgenerators;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-entity state kept here is limited to the mesh cache; the tint fields are static, so they are
 * shared by every instance and every block entity drawn with it.
 */
public class ShieldGeneratorRenderer implements BlockEntityRenderer<ShieldGeneratorBlockEntity> {
    /**
     * Multiplies each surface vertex alpha after the face alpha has already been capped, so a face
     * alpha of 0.46 is written as about 0.25.
     */
    private static final float SURFACE_ALPHA_SCALE = 0.55F;
    /**
     * Applied to every line and line box alpha as the last step; an input alpha of 1.0 is written
     * as 0.68.
     */
    private static final float LINE_ALPHA_SCALE = 0.68F;
    /**
     * Current tint channels in 0..1, overwritten by setShieldTint at the start of each render
     * call; these initial values only matter before the first call.
     */
    private static float shieldTintRed = 0.27F;
    private static float shieldTintGreen = 0.85F;
    private static float shieldTintBlue = 1.0F;

    /**
     * Translucent quad type for the triangle skin: position and color only, both faces kept
     * because culling is off, and color written without depth so overlapping layers blend rather
     * than hide each other, with sorting on upload enabled. The triangle path writes eight
     * vertices per triangle into this buffer.
     */
    private static final RenderType SHIELD_SURFACE = RenderType.create(
            "shield_generators_surface",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            2097152,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderType.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderType.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderType.NO_CULL)
                    .setOutputState(RenderType.TRANSLUCENT_TARGET)
                    .setWriteMaskState(RenderType.COLOR_WRITE)
                    .createCompositeState(false)
    );
    /**
     * Line type used by every other drawing path. The lines shader needs a per-vertex normal,
     * which renderLine supplies as the segment direction, and the empty width option leaves line
     * width at its default. View-offset layering nudges lines toward the camera so they do not
     * z-fight with faces they lie on; like the surface it writes color but no depth.
     */
    private static final RenderType SHIELD_LINES = RenderType.create(
            "shield_generators_lines",
            DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES,
            1536,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderType.RENDERTYPE_LINES_SHADER)
                    .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.empty()))
                    .setLayeringState(RenderType.VIEW_OFFSET_Z_LAYERING)
                    .setTransparencyState(RenderType.TRANSLUCENT_TRANSPARENCY)
                    .setOutputState(RenderType.TRANSLUCENT_TARGET)
                    .setWriteMaskState(RenderType.COLOR_WRITE)
                    .setCullState(RenderType.NO_CULL)
                    .createCompositeState(false)
    );

    /**
     * Maps each block entity to its last converted mesh. Weak keys let an entry drop once the
     * block entity is no longer strongly referenced elsewhere; the cached values hold only numbers
     * and directions, never the block entity, so they do not keep their own key alive.
     */
    private final Map<ShieldGeneratorBlockEntity, CachedShieldMesh> cachedMeshes = new WeakHashMap<>();

    public ShieldGeneratorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            ShieldGeneratorBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        // Inactive generators draw nothing and skip the tracker and the cache, so their cache
        // entry stays at whatever version it last had until they become active again.
        if (!blockEntity.isActive()) {
            return;
        }

        ShieldClientTracker.track(blockEntity);
        // Must run before any vertex is emitted below, because every tinted* call reads the static
        // fields this sets; otherwise the tint of the previously drawn block entity would carry
        // over.
        setShieldTint(blockEntity.shieldColor());
        // Rebuilt only when the block entity reports a new shape version; otherwise the same lists
        // are reused frame after frame.
        CachedShieldMesh mesh = cachedMesh(blockEntity);
        AABB bounds = blockEntity.getRenderBounds();
        // With no level the clock stays at zero, so waves still animate only by partial tick, and
        // any impact whose gameTime exceeds the partial tick has a negative age and is skipped.
        long gameTime = blockEntity.getLevel() == null ? 0L : blockEntity.getLevel().getGameTime();
        // Fractional ticks keep animation smooth between game ticks; game time 1000 with partial
        // tick 0.25 gives 1000.25.
        double renderTick = gameTime + (double) partialTick;
        // Slow breathing value in 0..1 shared by every path; at speed 0.16 one cycle takes about
        // 39 ticks (2π / 0.16).
        float pulse = wave(renderTick, 0.16, 0.0);
        List<ShieldGeneratorBlockEntity.ShieldImpact> impacts = blockEntity.getImpacts();
        // Summed once per frame over all impacts; the position-dependent local energy is computed
        // separately for each triangle or panel further down.
        float impactEnergy = impactEnergy(impacts, renderTick);

        // Triangles take priority: if the mesh has any, panels are ignored even when present, and
        // the surface buffer is filled before the line buffer.
        if (!mesh.triangles().isEmpty()) {
            VertexConsumer surface = bufferSource.getBuffer(SHIELD_SURFACE);
            renderMetaballSurface(
                    mesh.triangles(),
                    impacts,
                    renderTick,
                    pulse,
                    impactEnergy,
                    poseStack,
                    surface
            );
            VertexConsumer lines = bufferSource.getBuffer(SHIELD_LINES);
            renderMetaballTraces(
                    mesh.triangles(),
                    impacts,
                    renderTick,
                    pulse,
                    impactEnergy,
                    poseStack,
                    lines
            );
            return;
        }

        // With neither triangles nor panels, fall back to animated outlines of the render bounds;
        // the hit flash boxes are added only while the summed impact energy is positive.
        if (mesh.panels().isEmpty()) {
            VertexConsumer lines = bufferSource.getBuffer(SHIELD_LINES);
            renderArmoredShell(bounds, renderTick, pulse, poseStack, lines);
            renderSurfaceBands(bounds, renderTick, poseStack, lines);
            renderCornerNodes(bounds, renderTick, poseStack, lines);
            if (impactEnergy > 0.0F) {
                renderBoxHitFlash(bounds, impactEnergy, renderTick, poseStack, lines);
            }
            return;
        }

        // Remaining case: panels without triangles, drawn with lines only.
        VertexConsumer lines = bufferSource.getBuffer(SHIELD_LINES);
        renderContourShell(mesh.panels(), impacts, renderTick, pulse, impactEnergy, poseStack, lines);
    }

    /**
     * Compares versions, not contents: if the block entity changes its panels or triangles without
     * a new getRenderShapeVersion value, the old cached lists keep being drawn. A missing entry
     * and a version mismatch both rebuild and replace the entry.
     */
    private CachedShieldMesh cachedMesh(ShieldGeneratorBlockEntity blockEntity) {
        long version = blockEntity.getRenderShapeVersion();
        CachedShieldMesh mesh = this.cachedMeshes.get(blockEntity);
        if (mesh == null || mesh.version() != version) {
            mesh = CachedShieldMesh.from(
                    version,
                    blockEntity.getRenderPanels(),
                    blockEntity.getRenderTriangles()
            );
            this.cachedMeshes.put(blockEntity, mesh);
        }

        return mesh;
    }

    /**
     * Lines go to a sparse subset of triangles chosen by index: multiples of 11 get a faint
     * outline, multiples of 17 get a moving scan line, and a whiter flash outline appears on
     * multiples of 7 while global energy is above 0.04, or on any triangle whose local energy
     * exceeds 0.10. Triangle 77 qualifies for both the faint and the 7-step flash outline;
     * triangle 0 gets the faint outline and scan line every frame.
     */
    private static void renderMetaballTraces(
            List<CachedTriangle> triangles,
            List<ShieldGeneratorBlockEntity.ShieldImpact> impacts,
            double renderTick,
            float pulse,
            float impactEnergy,
            PoseStack poseStack,
            VertexConsumer lines
    ) {
        for (int i = 0; i < triangles.size(); i++) {
            CachedTriangle triangle = triangles.get(i);
            // Measured from the centroid, so the whole triangle reacts to a nearby impact as one
            // unit.
            float localImpact = localImpactEnergy(
                    triangle.centroidX,
                    triangle.centroidY,
                    triangle.centroidZ,
                    impacts,
                    renderTick
            );
            // Index-based phase offsets keep neighbouring triangles shimmering out of step.
            float shimmer = wave(renderTick, 0.31, i * 0.17);
            float armor = wave(renderTick, 0.13, i * 0.07);
            // Global shudder depends only on time, energy and index, while local shudder also
            // requires this triangle to be near a recent impact; each is exactly zero when its
            // energy is not positive.
            double shudder = shudder(renderTick, impactEnergy, i) + localShudder(renderTick, localImpact, i);
            // Capped at 0.86; with full shimmer at the capped maxima of 3.5 global and 6 local
            // energy the uncapped sum would be 3.5 * 0.13 + 6 * 0.44 ≈ 3.1, so the cap is reached
            // well before those extremes.
            float flashAlpha = Math.min(0.86F, impactEnergy * (0.08F + shimmer * 0.05F) + localImpact * (0.32F + shimmer * 0.12F));

            if (i % 11 == 0) {
                renderTriangleOutline(
                        triangle,
                        0.018 + pulse * 0.03 + shudder,
                        poseStack,
                        lines,
                        0.18F,
                        0.72F + shimmer * 0.20F,
                        1.0F,
                        0.05F + shimmer * 0.06F + flashAlpha * 0.18F
                );
            }

            // && binds tighter than ||, so this reads (impactEnergy > 0.04 && i % 7 == 0) ||
            // localImpact > 0.10: a strong local hit lights any triangle regardless of its index.
            if (impactEnergy > 0.04F && i % 7 == 0 || localImpact > 0.10F) {
                renderTriangleOutline(
                        triangle,
                        0.10 + shudder * 1.8,
                        poseStack,
                        lines,
                        0.88F,
                        0.98F,
                        1.0F,
                        Math.min(0.90F, flashAlpha * 0.82F)
                );
            }

            if (i % 17 == 0) {
                // The phase wraps from 1 back to 0, so the line sweeps from vertex a toward edge
                // b-c and then restarts; at 0.035 per tick one sweep takes about 29 ticks.
                renderTriangleScanLine(
                        triangle,
                        positiveModulo(renderTick * 0.035 + i * 0.091, 1.0),
                        0.055 + shudder * 1.25 + armor * 0.025,
                        poseStack,
                        lines,
                        0.74F,
                        0.96F,
                        1.0F,
                        0.06F + shimmer * 0.08F + Math.min(0.28F, impactEnergy * 0.04F + localImpact * 0.16F)
                );
            }
        }
    }

    /**
     * Writes every triangle as a translucent face lifted slightly along its normal, with
     * brightness from a per-index shimmer, a term favouring faces with little vertical normal
     * component, and flash from global and local impact energy. Unlike the traces it moves faces
     * only by local shudder, so faces far from any impact stay still while global energy merely
     * brightens them a little.
     */
    private static void renderMetaballSurface(
            List<CachedTriangle> triangles,
            List<ShieldGeneratorBlockEntity.ShieldImpact> impacts,
            double renderTick,
            float pulse,
            float impactEnergy,
            PoseStack poseStack,
            VertexConsumer surface
    ) {
        for (int i = 0; i < triangles.size(); i++) {
            CachedTriangle triangle = triangles.get(i);
            float localImpact = localImpactEnergy(
                    triangle.centroidX,
                    triangle.centroidY,
                    triangle.centroidZ,
                    impacts,
                    renderTick
            );
            float shimmer = wave(renderTick, 0.21, i * 0.11);
            // Larger for faces whose normal has little vertical component: normalY 0 gives 1.0,
            // while normalY of magnitude 1 gives 0.65^1.35, about 0.56.
            float fresnel = (float) Math.pow(1.0 - Math.abs(triangle.normalY) * 0.35, 1.35);
            // Capped at 0.48; global energy 2.0 with local energy 1.0 gives 0.07 + 0.25 = 0.32.
            float flash = Math.min(0.48F, impactEnergy * 0.035F + localImpact * 0.25F);
            double shudder = localShudder(renderTick, localImpact, i);
            // Without flash this ranges from 0.052 to 0.130 (the sum of the four term maxima); the
            // call then caps it at 0.46 and addSurfaceVertex scales by 0.55.
            float alpha = 0.052F + shimmer * 0.025F + pulse * 0.018F + fresnel * 0.035F + flash;
            // These base channels supply only 28% of the final color after tinting, so the block
            // entity's shield color dominates; blue is passed as 1.0 but ends up as 0.28 + 0.72 *
            // tintBlue.
            float red = 0.02F + fresnel * 0.08F + flash * 0.90F;
            float green = 0.34F + shimmer * 0.20F + fresnel * 0.18F + flash * 1.35F;
            float blue = 1.0F;
            // Distance along the normal, 0.018 to 0.036 at rest, plus local shudder, which can be
            // negative and pull the face slightly inward.
            double normalOffset = 0.018 + pulse * 0.018 + shudder;
            renderTriangleFace(
                    triangle,
                    triangle.normalX * normalOffset,
                    triangle.normalY * normalOffset,
                    triangle.normalZ * normalOffset,
                    poseStack,
                    surface,
                    red,
                    green,
                    blue,
                    Math.min(0.46F, alpha)
            );
        }
    }

    // Each triangle is emitted as a degenerate quad, once per winding order, with a dimmer back side.
    private static void renderTriangleFace(
            CachedTriangle triangle,
            double offsetX,
            double offsetY,
            double offsetZ,
            PoseStack poseStack,
            VertexConsumer surface,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Both passes use the same pose and the same offset and differ only in winding and the
        // 0.82 alpha factor, so any change to vertex positions has to be made in all eight calls.
        PoseStack.Pose pose = poseStack.last();
        addSurfaceVertex(surface, pose, triangle.ax + offsetX, triangle.ay + offsetY, triangle.az + offsetZ, red, green, blue, alpha);
        addSurfaceVertex(surface, pose, triangle.bx + offsetX, triangle.by + offsetY, triangle.bz + offsetZ, red, green, blue, alpha);
        addSurfaceVertex(surface, pose, triangle.cx + offsetX, triangle.cy + offsetY, triangle.cz + offsetZ, red, green, blue, alpha);
        addSurfaceVertex(surface, pose, triangle.cx + offsetX, triangle.cy + offsetY, triangle.cz + offsetZ, red, green, blue, alpha);

        addSurfaceVertex(surface, pose, triangle.cx + offsetX, triangle.cy + offsetY, triangle.cz + offsetZ, red, green, blue, alpha * 0.82F);
        addSurfaceVertex(surface, pose, triangle.bx + offsetX, triangle.by + offsetY, triangle.bz + offsetZ, red, green, blue, alpha * 0.82F);
        addSurfaceVertex(surface, pose, triangle.ax + offsetX, triangle.ay + offsetY, triangle.az + offsetZ, red, green, blue, alpha * 0.82F);
        addSurfaceVertex(surface, pose, triangle.ax + offsetX, triangle.ay + offsetY, triangle.az + offsetZ, red, green, blue, alpha * 0.82F);
    }

    private static void addSurfaceVertex(
            VertexConsumer surface,
            PoseStack.Pose pose,
            double x,
            double y,
            double z,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Coordinates are narrowed to float here, and the tint is read from the static fields at
        // the moment each vertex is emitted.
        surface.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(tintedRed(red), tintedGreen(green), tintedBlue(blue), alpha * SURFACE_ALPHA_SCALE);
    }

    /**
     * Moves all three corners by the same normal offset and draws edges a-b, b-c and c-a; a
     * negative offset, possible through shudder, puts the outline beneath the face.
     */
    private static void renderTriangleOutline(
            CachedTriangle triangle,
            double normalOffset,
            PoseStack poseStack,
            VertexConsumer lines,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        double offsetX = triangle.normalX * normalOffset;
        double offsetY = triangle.normalY * normalOffset;
        double offsetZ = triangle.normalZ * normalOffset;
        double ax = triangle.ax + offsetX;
        double ay = triangle.ay + offsetY;
        double az = triangle.az + offsetZ;
        double bx = triangle.bx + offsetX;
        double by = triangle.by + offsetY;
        double bz = triangle.bz + offsetZ;
        double cx = triangle.cx + offsetX;
        double cy = triangle.cy + offsetY;
        double cz = triangle.cz + offsetZ;
        renderLine(poseStack, lines, ax, ay, az, bx, by, bz, red, green, blue, alpha);
        renderLine(poseStack, lines, bx, by, bz, cx, cy, cz, red, green, blue, alpha);
        renderLine(poseStack, lines, cx, cy, cz, ax, ay, az, red, green, blue, alpha);
    }

    /**
     * Draws the segment joining the points at fraction phase along edges a-b and a-c, which is
     * parallel to edge b-c. Phase 0 puts both ends on vertex a, so renderLine drops the
     * zero-length segment; phase 0.5 joins the two edge midpoints; phase 1 lies on edge b-c.
     * Values outside 0..1 are clamped by lerp.
     */
    private static void renderTriangleScanLine(
            CachedTriangle triangle,
            double phase,
            double normalOffset,
            PoseStack poseStack,
            VertexConsumer lines,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        double offsetX = triangle.normalX * normalOffset;
        double offsetY = triangle.normalY * normalOffset;
        double offsetZ = triangle.normalZ * normalOffset;
        double startX = lerp(triangle.ax, triangle.bx, phase) + offsetX;
        double startY = lerp(triangle.ay, triangle.by, phase) + offsetY;
        double startZ = lerp(triangle.az, triangle.bz, phase) + offsetZ;
        double endX = lerp(triangle.ax, triangle.cx, phase) + offsetX;
        double endY = lerp(triangle.ay, triangle.cy, phase) + offsetY;
        double endZ = lerp(triangle.az, triangle.cz, phase) + offsetZ;
        renderLine(poseStack, lines, startX, startY, startZ, endX, endY, endZ, red, green, blue, alpha);
    }

    /**
     * Every panel gets two outlines, a tight one at 0.006 to 0.024 plus shudder and a looser one
     * at 0.035 to 0.063 plus 1.6 times shudder; a third, whiter outline appears only while global
     * energy is above 0.04 or the panel's local energy is above 0.08, and even-indexed panels also
     * get a scan band. Unlike the triangle path, no panel is skipped for its index.
     */
    private static void renderContourShell(
            List<CachedPanel> panels,
            List<ShieldGeneratorBlockEntity.ShieldImpact> impacts,
            double renderTick,
            float pulse,
            float impactEnergy,
            PoseStack poseStack,
            VertexConsumer lines
    ) {
        for (int i = 0; i < panels.size(); i++) {
            CachedPanel panel = panels.get(i);
            float localImpact = localImpactEnergy(panel.centerX, panel.centerY, panel.centerZ, impacts, renderTick);
            float shimmer = wave(renderTick, 0.39, i * 0.41);
            float armor = wave(renderTick, 0.17, i * 0.13);
            double shudder = shudder(renderTick, impactEnergy, i) + localShudder(renderTick, localImpact, i);
            float flashAlpha = Math.min(0.80F, impactEnergy * (0.11F + shimmer * 0.06F) + localImpact * (0.28F + shimmer * 0.08F));

            renderPanelOutline(
                    panel,
                    0.006 + pulse * 0.018 + shudder,
                    poseStack,
                    lines,
                    0.04F,
                    0.44F + shimmer * 0.28F,
                    1.0F,
                    0.34F + shimmer * 0.18F + flashAlpha * 0.30F
            );
            renderPanelOutline(
                    panel,
                    0.035 + armor * 0.028 + shudder * 1.6,
                    poseStack,
                    lines,
                    0.62F,
                    0.92F,
                    1.0F,
                    0.11F + armor * 0.10F + flashAlpha * 0.35F
            );

            if (impactEnergy > 0.04F || localImpact > 0.08F) {
                renderPanelOutline(
                        panel,
                        0.075 + shudder * 2.1,
                        poseStack,
                        lines,
                        0.88F,
                        0.98F,
                        1.0F,
                        flashAlpha
                );
            }

            if (i % 2 == 0) {
                // Local energy is doubled before being passed on, so it raises the band's alpha
                // and shudder more than global energy does.
                renderPanelBand(panel, renderTick, i, impactEnergy + localImpact * 2.0F, poseStack, lines);
            }
        }
    }

    /**
     * Called only for even indices, so index % 4 alternates the tangent: panels 0, 4 and 8 use the
     * first tangent axis and panels 2, 6 and 10 the second. Alpha runs 0.18 to 0.34 from shimmer
     * plus at most 0.22 from energy, a cap reached at energy 2.75.
     */
    private static void renderPanelBand(
            CachedPanel panel,
            double renderTick,
            int index,
            float impactEnergy,
            PoseStack poseStack,
            VertexConsumer lines
    ) {
        // Wraps in 0..1, so the band crosses the panel in about 29 ticks and then restarts at the
        // near edge.
        double phase = positiveModulo(renderTick * 0.035 + index * 0.173, 1.0);
        float shimmer = wave(renderTick, 0.51, index * 0.29);
        float alpha = 0.18F + shimmer * 0.16F + Math.min(0.22F, impactEnergy * 0.08F);
        renderPanelScanLine(
                panel,
                phase,
                index % 4 == 0,
                0.055 + shudder(renderTick, impactEnergy, index) * 1.4,
                poseStack,
                lines,
                0.74F,
                0.96F,
                1.0F,
                alpha
        );
    }

    /**
     * Outlines the panel rectangle on its face plane pushed along the face direction, dispatching
     * on the axis to the rectangle helper that takes the two remaining axes as bounds.
     */
    private static void renderPanelOutline(
            CachedPanel panel,
            double normalOffset,
            PoseStack poseStack,
            VertexConsumer lines,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        Direction face = panel.direction;
        // A Direction has exactly one nonzero step component, equal to ±1, so this moves the plane
        // outward: a WEST panel with minX 3.0 and offset 0.05 gives 2.95, an EAST panel with maxX
        // 4.0 gives 4.05.
        double plane = facePlane(panel) + normalOffset * face.getStepX() + normalOffset * face.getStepY() + normalOffset * face.getStepZ();

        switch (face.getAxis()) {
            case X -> renderRectangleOnX(plane, panel.minY, panel.maxY, panel.minZ, panel.maxZ, poseStack, lines, red, green, blue, alpha);
            case Y -> renderRectangleOnY(plane, panel.minX, panel.maxX, panel.minZ, panel.maxZ, poseStack, lines, red, green, blue, alpha);
            case Z -> renderRectangleOnZ(plane, panel.minX, panel.maxX, panel.minY, panel.maxY, poseStack, lines, red, green, blue, alpha);
        }
    }

    /**
     * Uses the same outward plane as the outline and draws one line across the whole panel at
     * fraction phase along a tangent axis; firstTangent places it at a Y position on X faces and
     * at an X position on Y and Z faces, otherwise at Z, Z and Y respectively.
     */
    private static void renderPanelScanLine(
            CachedPanel panel,
            double phase,
            boolean firstTangent,
            double normalOffset,
            PoseStack poseStack,
            VertexConsumer lines,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        Direction face = panel.direction;
        double plane = facePlane(panel) + normalOffset * face.getStepX() + normalOffset * face.getStepY() + normalOffset * face.getStepZ();

        switch (face.getAxis()) {
            case X -> {
                if (firstTangent) {
                    double y = lerp(panel.minY, panel.maxY, phase);
                    renderLine(poseStack, lines, plane, y, panel.minZ, plane, y, panel.maxZ, red, green, blue, alpha);
                } else {
                    double z = lerp(panel.minZ, panel.maxZ, phase);
                    renderLine(poseStack, lines, plane, panel.minY, z, plane, panel.maxY, z, red, green, blue, alpha);
                }
            }
            case Y -> {
                if (firstTangent) {
                    double x = lerp(panel.minX, panel.maxX, phase);
                    renderLine(poseStack, lines, x, plane, panel.minZ, x, plane, panel.maxZ, red, green, blue, alpha);
                } else {
                    double z = lerp(panel.minZ, panel.maxZ, phase);
                    renderLine(poseStack, lines, panel.minX, plane, z, panel.maxX, plane, z, red, green, blue, alpha);
                }
            }
            case Z -> {
                if (firstTangent) {
                    double x = lerp(panel.minX, panel.maxX, phase);
                    renderLine(poseStack, lines, x, panel.minY, plane, x, panel.maxY, plane, red, green, blue, alpha);
                } else {
                    double y = lerp(panel.minY, panel.maxY, phase);
                    renderLine(poseStack, lines, panel.minX, y, plane, panel.maxX, y, plane, red, green, blue, alpha);
                }
            }
        }
    }

    /**
     * Four concentric outlines of the bounds, each inflated by its own animated amount: 0.02 to
     * 0.06, 0.09 to 0.17, 0.17 to 0.27 and 0.28 to 0.33. The third uses 1 - pulse, so it grows
     * while the innermost shrinks, and the outermost has the lowest base channels and a fixed
     * alpha of 0.22.
     */
    private static void renderArmoredShell(
            AABB bounds,
            double renderTick,
            float pulse,
            PoseStack poseStack,
            VertexConsumer lines
    ) {
        float armorPulse = wave(renderTick, 0.23, 1.2);
        float flicker = wave(renderTick, 0.92, 0.4);
        float slowSurge = wave(renderTick, 0.055, 2.4);

        renderLineBox(poseStack, lines, bounds.inflate(0.02 + pulse * 0.04), 0.04F, 0.32F, 1.0F, 0.72F + flicker * 0.16F);
        renderLineBox(poseStack, lines, bounds.inflate(0.09 + armorPulse * 0.08), 0.14F, 0.72F, 1.0F, 0.46F + slowSurge * 0.16F);
        renderLineBox(poseStack, lines, bounds.inflate(0.17 + (1.0F - pulse) * 0.10), 0.72F, 0.94F, 1.0F, 0.18F + flicker * 0.16F);
        renderLineBox(poseStack, lines, bounds.inflate(0.28 + slowSurge * 0.05), 0.01F, 0.05F, 0.28F, 0.22F);
    }

    /**
     * Six rings per axis move over the faces of the bounds, then three ribs are added. The ring
     * half-width is 2.5% of the smallest side kept within 0.035 to 0.14: a 4-block side gives 0.1,
     * a 1-block side 0.035 and a 10-block side 0.14.
     */
    private static void renderSurfaceBands(AABB bounds, double renderTick, PoseStack poseStack, VertexConsumer lines) {
        // Half-thickness of the slabs that carry each ring, letting them straddle the face plane.
        double epsilon = 0.018;
        double bandHalf = Math.max(0.035, Math.min(0.14, smallestSize(bounds) * 0.025));
        for (int band = 0; band < 6; band++) {
            // X rings advance with time and Y rings run the other way; Z positions follow the X
            // phase shifted by 0.35, each wrapped into 0..1.
            double forward = positiveModulo(renderTick * 0.028 + band * 0.17, 1.0);
            double reverse = positiveModulo(1.0 - renderTick * 0.023 + band * 0.21, 1.0);
            double offset = positiveModulo(forward + 0.35, 1.0);
            double x = lerp(bounds.minX, bounds.maxX, forward);
            double y = lerp(bounds.minY, bounds.maxY, reverse);
            double z = lerp(bounds.minZ, bounds.maxZ, offset);
            float shimmer = wave(renderTick, 0.34, band * 0.77);
            float alpha = 0.12F + shimmer * 0.18F;
            float green = 0.58F + shimmer * 0.28F;

            renderXBand(bounds, x, epsilon, bandHalf, poseStack, lines, 0.08F, green, 1.0F, alpha);
            renderYBand(bounds, y, epsilon, bandHalf, poseStack, lines, 0.18F, 0.78F, 1.0F, alpha * 0.9F);
            renderZBand(bounds, z, epsilon, bandHalf, poseStack, lines, 0.55F, 0.92F, 1.0F, alpha * 0.75F);
        }

        renderArmorRibs(bounds, renderTick, epsilon, bandHalf, poseStack, lines);
    }

    /**
     * Unlike the rings, rib positions swing back and forth with a sine instead of wrapping, and
     * each rib is a full slab through the bounds at that position, widened by epsilon on the other
     * two axes so its outline sits just outside the faces.
     */
    private static void renderArmorRibs(AABB bounds, double renderTick, double epsilon, double bandHalf, PoseStack poseStack, VertexConsumer lines) {
        double x = lerp(bounds.minX, bounds.maxX, wave(renderTick, 0.045, 0.0));
        double y = lerp(bounds.minY, bounds.maxY, wave(renderTick, 0.038, 1.7));
        double z = lerp(bounds.minZ, bounds.maxZ, wave(renderTick, 0.041, 3.2));

        renderLineBox(poseStack, lines, new AABB(clamp(x - bandHalf, bounds.minX, bounds.maxX), bounds.minY - epsilon, bounds.minZ - epsilon,
                clamp(x + bandHalf, bounds.minX, bounds.maxX), bounds.maxY + epsilon, bounds.maxZ + epsilon), 0.62F, 0.90F, 1.0F, 0.24F);
        renderLineBox(poseStack, lines, new AABB(bounds.minX - epsilon, clamp(y - bandHalf, bounds.minY, bounds.maxY), bounds.minZ - epsilon,
                bounds.maxX + epsilon, clamp(y + bandHalf, bounds.minY, bounds.maxY), bounds.maxZ + epsilon), 0.25F, 0.76F, 1.0F, 0.20F);
        renderLineBox(poseStack, lines, new AABB(bounds.minX - epsilon, bounds.minY - epsilon, clamp(z - bandHalf, bounds.minZ, bounds.maxZ),
                bounds.maxX + epsilon, bounds.maxY + epsilon, clamp(z + bandHalf, bounds.minZ, bounds.maxZ)), 0.62F, 0.90F, 1.0F, 0.18F);
    }

    /**
     * Builds the ring at a given X from four thin boxes, one on each Z face and one on each Y
     * face, the Y-face pair at 80% alpha. Clamping keeps the ring inside the X range, so at x
     * exactly on minX or maxX its width drops to bandHalf.
     */
    private static void renderXBand(AABB bounds, double x, double epsilon, double bandHalf, PoseStack poseStack, VertexConsumer lines,
                                    float red, float green, float blue, float alpha) {
        double minX = clamp(x - bandHalf, bounds.minX, bounds.maxX);
        double maxX = clamp(x + bandHalf, bounds.minX, bounds.maxX);
        renderLineBox(poseStack, lines, new AABB(minX, bounds.minY, bounds.minZ - epsilon, maxX, bounds.maxY, bounds.minZ + epsilon), red, green, blue, alpha);
        renderLineBox(poseStack, lines, new AABB(minX, bounds.minY, bounds.maxZ - epsilon, maxX, bounds.maxY, bounds.maxZ + epsilon), red, green, blue, alpha);
        renderLineBox(poseStack, lines, new AABB(minX, bounds.minY - epsilon, bounds.minZ, maxX, bounds.minY + epsilon, bounds.maxZ), red, green, blue, alpha * 0.8F);
        renderLineBox(poseStack, lines, new AABB(minX, bounds.maxY - epsilon, bounds.minZ, maxX, bounds.maxY + epsilon, bounds.maxZ), red, green, blue, alpha * 0.8F);
    }

    /**
     * Same ring scheme at a given Y, on the two X faces and, at 80% alpha, the two Z faces.
     */
    private static void renderYBand(AABB bounds, double y, double epsilon, double bandHalf, PoseStack poseStack, VertexConsumer lines,
                                    float red, float green, float blue, float alpha) {
        double minY = clamp(y - bandHalf, bounds.minY, bounds.maxY);
        double maxY = clamp(y + bandHalf, bounds.minY, bounds.maxY);
        renderLineBox(poseStack, lines, new AABB(bounds.minX - epsilon, minY, bounds.minZ, bounds.minX + epsilon, maxY, bounds.maxZ), red, green, blue, alpha);
        renderLineBox(poseStack, lines, new AABB(bounds.maxX - epsilon, minY, bounds.minZ, bounds.maxX + epsilon, maxY, bounds.maxZ), red, green, blue, alpha);
        renderLineBox(poseStack, lines, new AABB(bounds.minX, minY, bounds.minZ - epsilon, bounds.maxX, maxY, bounds.minZ + epsilon), red, green, blue, alpha * 0.8F);
        renderLineBox(poseStack, lines, new AABB(bounds.minX, minY, bounds.maxZ - epsilon, bounds.maxX, maxY, bounds.maxZ + epsilon), red, green, blue, alpha * 0.8F);
    }

    /**
     * Same ring scheme at a given Z, on the two X faces and, at 80% alpha, the two Y faces.
     */
    private static void renderZBand(AABB bounds, double z, double epsilon, double bandHalf, PoseStack poseStack, VertexConsumer lines,
                                    float red, float green, float blue, float alpha) {
        double minZ = clamp(z - bandHalf, bounds.minZ, bounds.maxZ);
        double maxZ = clamp(z + bandHalf, bounds.minZ, bounds.maxZ);
        renderLineBox(poseStack, lines, new AABB(bounds.minX - epsilon, bounds.minY, minZ, bounds.minX + epsilon, bounds.maxY, maxZ), red, green, blue, alpha);
        renderLineBox(poseStack, lines, new AABB(bounds.maxX - epsilon, bounds.minY, minZ, bounds.maxX + epsilon, bounds.maxY, maxZ), red, green, blue, alpha);
        renderLineBox(poseStack, lines, new AABB(bounds.minX, bounds.minY - epsilon, minZ, bounds.maxX, bounds.minY + epsilon, maxZ), red, green, blue, alpha * 0.8F);
        renderLineBox(poseStack, lines, new AABB(bounds.minX, bounds.maxY - epsilon, minZ, bounds.maxX, bounds.maxY + epsilon, maxZ), red, green, blue, alpha * 0.8F);
    }

    /**
     * A small cube on each of the eight corners, with half-size 0.055 to 0.095 and alpha 0.28 to
     * 0.56, both driven by a faster pulse (speed 0.48) than the one passed to render's other
     * paths.
     */
    private static void renderCornerNodes(AABB bounds, double renderTick, PoseStack poseStack, VertexConsumer lines) {
        float pulse = wave(renderTick, 0.48, 0.0);
        double nodeSize = 0.055 + pulse * 0.04;
        float alpha = 0.28F + pulse * 0.28F;

        renderCornerNode(bounds.minX, bounds.minY, bounds.minZ, nodeSize, poseStack, lines, alpha);
        renderCornerNode(bounds.minX, bounds.minY, bounds.maxZ, nodeSize, poseStack, lines, alpha);
        renderCornerNode(bounds.minX, bounds.maxY, bounds.minZ, nodeSize, poseStack, lines, alpha);
        renderCornerNode(bounds.minX, bounds.maxY, bounds.maxZ, nodeSize, poseStack, lines, alpha);
        renderCornerNode(bounds.maxX, bounds.minY, bounds.minZ, nodeSize, poseStack, lines, alpha);
        renderCornerNode(bounds.maxX, bounds.minY, bounds.maxZ, nodeSize, poseStack, lines, alpha);
        renderCornerNode(bounds.maxX, bounds.maxY, bounds.minZ, nodeSize, poseStack, lines, alpha);
        renderCornerNode(bounds.maxX, bounds.maxY, bounds.maxZ, nodeSize, poseStack, lines, alpha);
    }

    /**
     * Cube of side 2 * size centered on the point; size 0.055 gives a box 0.11 wide.
     */
    private static void renderCornerNode(
            double x,
            double y,
            double z,
            double size,
            PoseStack poseStack,
            VertexConsumer lines,
            float alpha
    ) {
        renderLineBox(
                poseStack,
                lines,
                new AABB(x - size, y - size, z - size, x + size, y + size, z + size),
                0.72F,
                0.94F,
                1.0F,
                alpha
        );
    }

    /**
     * Two extra outlines while energy is positive. Alpha is capped at 0.65, but impactEnergy
     * itself is capped at 3.5, giving at most 0.63. The inner inflate adds signed shudder, up to
     * ±0.127 at peak, so it can briefly dip to -0.047 and shrink inside the bounds; the outer uses
     * the absolute value and only grows.
     */
    private static void renderBoxHitFlash(AABB bounds, float impactEnergy, double renderTick, PoseStack poseStack, VertexConsumer lines) {
        float flash = Math.min(0.65F, impactEnergy * 0.18F);
        double shudder = shudder(renderTick, impactEnergy, 0);
        renderLineBox(poseStack, lines, bounds.inflate(0.08 + shudder), 0.82F, 0.98F, 1.0F, flash);
        renderLineBox(poseStack, lines, bounds.inflate(0.18 + Math.abs(shudder) * 1.8), 0.08F, 0.55F, 1.0F, flash * 0.55F);
    }

    /**
     * Closed loop of four edges in the plane at x, visiting the corners in order so each edge
     * starts where the previous one ended.
     */
    private static void renderRectangleOnX(
            double x,
            double minY,
            double maxY,
            double minZ,
            double maxZ,
            PoseStack poseStack,
            VertexConsumer lines,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        renderLine(poseStack, lines, x, minY, minZ, x, maxY, minZ, red, green, blue, alpha);
        renderLine(poseStack, lines, x, maxY, minZ, x, maxY, maxZ, red, green, blue, alpha);
        renderLine(poseStack, lines, x, maxY, maxZ, x, minY, maxZ, red, green, blue, alpha);
        renderLine(poseStack, lines, x, minY, maxZ, x, minY, minZ, red, green, blue, alpha);
    }

    /**
     * Same closed loop in the plane at y, spanning the X and Z ranges.
     */
    private static void renderRectangleOnY(
            double y,
            double minX,
            double maxX,
            double minZ,
            double maxZ,
            PoseStack poseStack,
            VertexConsumer lines,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        renderLine(poseStack, lines, minX, y, minZ, maxX, y, minZ, red, green, blue, alpha);
        renderLine(poseStack, lines, maxX, y, minZ, maxX, y, maxZ, red, green, blue, alpha);
        renderLine(poseStack, lines, maxX, y, maxZ, minX, y, maxZ, red, green, blue, alpha);
        renderLine(poseStack, lines, minX, y, maxZ, minX, y, minZ, red, green, blue, alpha);
    }

    /**
     * Same closed loop in the plane at z, spanning the X and Y ranges.
     */
    private static void renderRectangleOnZ(
            double z,
            double minX,
            double maxX,
            double minY,
            double maxY,
            PoseStack poseStack,
            VertexConsumer lines,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        renderLine(poseStack, lines, minX, minY, z, maxX, minY, z, red, green, blue, alpha);
        renderLine(poseStack, lines, maxX, minY, z, maxX, maxY, z, red, green, blue, alpha);
        renderLine(poseStack, lines, maxX, maxY, z, minX, maxY, z, red, green, blue, alpha);
        renderLine(poseStack, lines, minX, maxY, z, minX, minY, z, red, green, blue, alpha);
    }

    /**
     * Emits one two-vertex segment for the LINES type, giving both ends the normalized direction
     * as their normal, which the lines shader uses to orient the line's width on screen.
     */
    private static void renderLine(
            PoseStack poseStack,
            VertexConsumer lines,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 1e-5 are dropped whole, which avoids dividing by a near-zero
        // length and keeps vertices in pairs because neither end is written.
        if (length < 1.0E-5) {
            return;
        }

        float normalX = (float) (dx / length);
        float normalY = (float) (dy / length);
        float normalZ = (float) (dz / length);
        PoseStack.Pose pose = poseStack.last();
        // Tinting and alpha scaling happen here, so callers pass untinted base colors and unscaled
        // alpha.
        float scaledAlpha = alpha * LINE_ALPHA_SCALE;

        lines.addVertex(pose, (float) x1, (float) y1, (float) z1)
                .setColor(tintedRed(red), tintedGreen(green), tintedBlue(blue), scaledAlpha)
                .setNormal(pose, normalX, normalY, normalZ);
        lines.addVertex(pose, (float) x2, (float) y2, (float) z2)
                .setColor(tintedRed(red), tintedGreen(green), tintedBlue(blue), scaledAlpha)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Applies the same tint and alpha scaling as renderLine, then lets the library helper draw the
     * box edges.
     */
    private static void renderLineBox(
            PoseStack poseStack,
            VertexConsumer lines,
            AABB bounds,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        LevelRenderer.renderLineBox(
                poseStack,
                lines,
                bounds,
                tintedRed(red),
                tintedGreen(green),
                tintedBlue(blue),
                alpha * LINE_ALPHA_SCALE
        );
    }

    /**
     * Unpacks a 0xRRGGBB int into three 0..1 channels; the masks ignore any bits above the low 24.
     * For example 0xFF8000 gives red 1.0, green 128/255 ≈ 0.502 and blue 0.0.
     */
    private static void setShieldTint(int rgb) {
        shieldTintRed = ((rgb >> 16) & 255) / 255.0F;
        shieldTintGreen = ((rgb >> 8) & 255) / 255.0F;
        shieldTintBlue = (rgb & 255) / 255.0F;
    }

    private static float tintedRed(float red) {
        return tint(red, shieldTintRed);
    }

    private static float tintedGreen(float green) {
        return tint(green, shieldTintGreen);
    }

    private static float tintedBlue(float blue) {
        return tint(blue, shieldTintBlue);
    }

    /**
     * Blends 28% base color with 72% shield tint and clamps to 0..1: base 1.0 with tint 0.27 gives
     * 0.28 + 0.194 = 0.474, and base 0.0 with the same tint gives 0.194.
     */
    private static float tint(float color, float tint) {
        return Math.clamp(color * 0.28F + tint * 0.72F, 0.0F, 1.0F);
    }

    /**
     * Takes the box coordinate on the side the face points to: the minimum for WEST, DOWN and
     * NORTH, the maximum for EAST, UP and SOUTH.
     */
    private static double facePlane(CachedPanel panel) {
        return switch (panel.direction) {
            case WEST -> panel.minX;
            case EAST -> panel.maxX;
            case DOWN -> panel.minY;
            case UP -> panel.maxY;
            case NORTH -> panel.minZ;
            case SOUTH -> panel.maxZ;
        };
    }

    /**
     * The fraction is clamped first, so 1.3 yields max and -0.2 yields min.
     */
    private static double lerp(double min, double max, double value) {
        return min + (max - min) * Math.clamp(value, 0.0, 1.0);
    }

    /**
     * Java's % keeps the dividend's sign, so -0.25 % 1.0 is -0.25; adding the divisor turns that
     * into 0.75.
     */
    private static double positiveModulo(double value, double divisor) {
        double result = value % divisor;
        return result < 0.0 ? result + divisor : result;
    }

    /**
     * Sine remapped from -1..1 to 0..1; speed is in radians per tick, so one cycle takes 2π /
     * speed ticks, about 20 ticks at 0.31.
     */
    private static float wave(double renderTick, double speed, double offset) {
        return (float) ((Math.sin(renderTick * speed + offset) + 1.0) * 0.5);
    }

    /**
     * Sums every impact no older than 22 ticks with a quadratic fade: strength 1.0 at age 11 adds
     * (1 - 0.5)² = 0.25. Impacts with negative age are skipped, strengths are used as given, and
     * the total is capped at 3.5.
     */
    private static float impactEnergy(List<ShieldGeneratorBlockEntity.ShieldImpact> impacts, double renderTick) {
        double energy = 0.0;
        for (ShieldGeneratorBlockEntity.ShieldImpact impact : impacts) {
            float age = (float) (renderTick - impact.gameTime());
            if (age < 0.0F || age > 22.0F) {
                continue;
            }

            double falloff = 1.0 - age / 22.0;
            energy += impact.strength() * falloff * falloff;
        }

        return (float) Math.min(3.5, energy);
    }

    /**
     * Like impactEnergy but with an 18-tick window and a smoothstep falloff inside a radius that
     * grows with strength. For strength 1 the radius is 4.3; a point 2.15 away has spatial 0.5,
     * smoothed to 0.5, and at age 9 the age factor is 0.25, so it adds 0.125. Points at or beyond
     * the radius add nothing, and the sum is capped at 6.
     */
    private static float localImpactEnergy(
            double x,
            double y,
            double z,
            List<ShieldGeneratorBlockEntity.ShieldImpact> impacts,
            double renderTick
    ) {
        double energy = 0.0;
        for (ShieldGeneratorBlockEntity.ShieldImpact impact : impacts) {
            float age = (float) (renderTick - impact.gameTime());
            if (age < 0.0F || age > 18.0F) {
                continue;
            }

            double radius = 2.15 + impact.strength() * 2.15;
            double dx = x - impact.x();
            double dy = y - impact.y();
            double dz = z - impact.z();
            double spatial = 1.0 - Math.sqrt(dx * dx + dy * dy + dz * dz) / radius;
            if (spatial <= 0.0) {
                continue;
            }

            double ageFalloff = 1.0 - age / 18.0;
            double smoothSpatial = spatial * spatial * (3.0 - 2.0 * spatial);
            energy += impact.strength() * ageFalloff * ageFalloff * smoothSpatial;
        }

        return (float) Math.min(6.0, energy);
    }

    /**
     * Two summed sines with amplitudes 0.035 and 0.014, scaled by energy capped at 2.6, so the
     * result stays within ±0.127; energy at or below zero returns exactly zero.
     */
    private static double shudder(double renderTick, float impactEnergy, int index) {
        if (impactEnergy <= 0.0F) {
            return 0.0;
        }

        double high = Math.sin(renderTick * 2.9 + index * 0.73) * 0.035;
        double chatter = Math.sin(renderTick * 7.1 + index * 1.91) * 0.014;
        return (high + chatter) * Math.min(2.6, impactEnergy);
    }

    /**
     * Stronger and faster than shudder: amplitudes 0.095 and 0.040 scaled by local energy capped
     * at 4, so the result stays within ±0.54.
     */
    private static double localShudder(double renderTick, float localImpactEnergy, int index) {
        if (localImpactEnergy <= 0.0F) {
            return 0.0;
        }

        double punch = Math.sin(renderTick * 5.6 + index * 0.47) * 0.095;
        double chatter = Math.sin(renderTick * 12.4 + index * 1.37) * 0.040;
        return (punch + chatter) * Math.min(4.0, localImpactEnergy);
    }

    private static double smallestSize(AABB bounds) {
        return Math.min(bounds.getXsize(), Math.min(bounds.getYsize(), bounds.getZsize()));
    }

    /**
     * Unlike Math.clamp this does not throw when min exceeds max; in that case it returns min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returning false leaves this block entity subject to normal culling against its render
     * bounding box.
     */
    @Override
    public boolean shouldRenderOffScreen(ShieldGeneratorBlockEntity blockEntity) {
        return false;
    }

    public int getViewDistance() {
        return 128;
    }

    /**
     * Culling box: the world render bounds grown by 2 blocks on every side. The offsets computed
     * in this class stay inside that margin; the largest, the contour flash outline, reaches 0.075
     * + 0.667 * 2.1 ≈ 1.48 with both shudders at their peaks.
     */
    @Override
    public AABB getRenderBoundingBox(ShieldGeneratorBlockEntity blockEntity) {
        return blockEntity.getWorldRenderBounds()
                .inflate(2.0);
    }

    /**
     * Snapshot of one shape version: panels and triangles are converted in input order into new
     * objects and wrapped with List.copyOf, so later changes to the block entity's lists do not
     * reach it. Order matters because element indices decide which triangles and panels get
     * outlines, bands and phase offsets.
     */
    private record CachedShieldMesh(long version, List<CachedPanel> panels, List<CachedTriangle> triangles) {
        private static CachedShieldMesh from(long version, List<ShieldPanel> panels, List<ShieldTriangle> triangles) {
            List<CachedPanel> cachedPanels = new ArrayList<>(panels.size());
            for (ShieldPanel panel : panels) {
                cachedPanels.add(CachedPanel.from(panel));
            }

            List<CachedTriangle> cachedTriangles = new ArrayList<>(triangles.size());
            for (ShieldTriangle triangle : triangles) {
                cachedTriangles.add(CachedTriangle.from(triangle));
            }

            return new CachedShieldMesh(version, List.copyOf(cachedPanels), List.copyOf(cachedTriangles));
        }
    }

    /**
     * Flattened copy of a panel box and its facing, with the box center precomputed for the
     * per-frame distance checks in localImpactEnergy.
     */
    private static final class CachedPanel {
        private final double minX;
        private final double minY;
        private final double minZ;
        private final double maxX;
        private final double maxY;
        private final double maxZ;
        private final Direction direction;
        private final double centerX;
        private final double centerY;
        private final double centerZ;

        private CachedPanel(
                double minX,
                double minY,
                double minZ,
                double maxX,
                double maxY,
                double maxZ,
                Direction direction
        ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.direction = direction;
            this.centerX = (minX + maxX) * 0.5;
            this.centerY = (minY + maxY) * 0.5;
            this.centerZ = (minZ + maxZ) * 0.5;
        }

        private static CachedPanel from(ShieldPanel panel) {
            AABB box = panel.box();
            return new CachedPanel(
                    box.minX,
                    box.minY,
                    box.minZ,
                    box.maxX,
                    box.maxY,
                    box.maxZ,
                    panel.direction()
            );
        }
    }

    /**
     * Flattened corners, the normal as supplied by the triangle rather than recomputed from the
     * corners, and the centroid used for impact distance; every surface and outline offset scales
     * this normal, so its length sets how far they move.
     */
    private static final class CachedTriangle {
        private final double ax;
        private final double ay;
        private final double az;
        private final double bx;
        private final double by;
        private final double bz;
        private final double cx;
        private final double cy;
        private final double cz;
        private final double normalX;
        private final double normalY;
        private final double normalZ;
        private final double centroidX;
        private final double centroidY;
        private final double centroidZ;

        private CachedTriangle(
                ShieldTriangle triangle
        ) {
            Vec3 a = triangle.a();
            Vec3 b = triangle.b();
            Vec3 c = triangle.c();
            Vec3 normal = triangle.normal();
            this.ax = a.x;
            this.ay = a.y;
            this.az = a.z;
            this.bx = b.x;
            this.by = b.y;
            this.bz = b.z;
            this.cx = c.x;
            this.cy = c.y;
            this.cz = c.z;
            this.normalX = normal.x;
            this.normalY = normal.y;
            this.normalZ = normal.z;
            // Mean of the three corners; corners at x 0, 3 and 6 give a centroid x of 3.
            this.centroidX = (a.x + b.x + c.x) / 3.0;
            this.centroidY = (a.y + b.y + c.y) / 3.0;
            this.centroidZ = (a.z + b.z + c.z) / 3.0;
        }

        private static CachedTriangle from(ShieldTriangle triangle) {
            return new CachedTriangle(
                    triangle
            );
        }
    }
}
