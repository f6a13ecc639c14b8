/*
 * Declares the mod's common config as a NeoForge ModConfigSpec. Each static field defines one key
 * on the shared BUILDER, and SPEC is built from it last. Static initializers run in source order,
 * so BUILDER must stay first and SPEC last; a value defined after build() would be left out of the
 * spec. ExampleMod registers SPEC as the COMMON config, and each field is a handle that other
 * classes read. The min and max given to each defineInRange call bound what the spec accepts for
 * that key.
 */
package com.zenmelor.shieldgenerators;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    /**
     * Collects each key in declaration order until build() turns it into SPEC at the end of the
     * class.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * This and MAX_SHIELD_DISTANCE both accept 0 to 64 and are validated separately. With the
     * defaults, padding of 0.45 sits well under the maximum distance of 5.0.
     */
    public static final ModConfigSpec.DoubleValue SHIELD_PADDING = BUILDER
            .comment("Default distance outside the protected object's bounds for newly placed or legacy generators, in blocks.")
            .defineInRange("shieldPadding", 0.45, 0.0, 64.0);

    public static final ModConfigSpec.DoubleValue MAX_SHIELD_DISTANCE = BUILDER
            .comment("Maximum adjustable shield distance from the protected object's bounds, in blocks.")
            .defineInRange("maxShieldDistance", 5.0, 0.0, 64.0);

    public static final ModConfigSpec.DoubleValue MAX_GROUND_SHIELD_RADIUS = BUILDER
            .comment("Maximum radius selectable in-game for ground hemispherical shields, in blocks.")
            .defineInRange("maxGroundShieldRadius", 50.0, 1.0, 256.0);

    public static final ModConfigSpec.DoubleValue SHIELD_THICKNESS = BUILDER
            .comment("Collision thickness of the shield shell, in blocks.")
            .defineInRange("shieldThickness", 0.75, 0.05, 16.0);

    /**
     * At the default ENERGY_MAX_RECEIVE, this capacity equals 25 full insertions: 50,000 / 2,000 =
     * 25.
     */
    public static final ModConfigSpec.IntValue ENERGY_CAPACITY = BUILDER
            .comment("Virtual per-tick Forge Energy input capacity advertised to energy networks. Energy is not stored between ticks.")
            .defineInRange("energyCapacity", 50_000, 0, Integer.MAX_VALUE);

    public static final ModConfigSpec.IntValue ENERGY_MAX_RECEIVE = BUILDER
            .comment("Maximum Forge Energy input accepted per insertion, in FE.")
            .defineInRange("energyMaxReceive", 2_000, 0, Integer.MAX_VALUE);

    /**
     * At the defaults, one full 2,000 FE insertion pays for 2,000 / 20 = 100 equivalent burn
     * ticks. The range allows 0.
     */
    public static final ModConfigSpec.DoubleValue ENERGY_PER_BURN_TICK = BUILDER
            .comment("Forge Energy consumed per equivalent crystal burn tick before crystal fuel is used.")
            .defineInRange("energyPerBurnTick", 20.0, 0.0, 1_000_000.0);

    public static final ModConfigSpec.IntValue ENERGY_SHIELD_HEAT = BUILDER
            .comment("Maximum shield heat produced from Forge Energy at full redstone signal. Set to 0 to make FE storage input-only.")
            .defineInRange("energyShieldHeat", 100, 0, 100);

    public static final ModConfigSpec.DoubleValue BLOCK_PROJECTILE_SPEED = BUILDER
            .comment("Projectiles moving at or above this speed in blocks/tick are blocked. Slow objects pass.")
            .defineInRange("blockProjectileSpeed", 0.35, 0.0, 64.0);

    public static final ModConfigSpec.BooleanValue REFLECT_OUTGOING_OBJECTS = BUILDER
            .comment("If true, shield surfaces reflect fast objects crossing outward. If false, objects leaving the shield pass through.")
            .define("reflectOutgoingObjects", true);

    /**
     * This pairs with SHIELD_FULL_BREACH_THRESHOLD. The defaults of 5.5 and 11.0 put the
     * full-breach point at twice the opening point. The full threshold's lower bound is 0.01
     * rather than 0.
     */
    public static final ModConfigSpec.DoubleValue SHIELD_BREACH_THRESHOLD = BUILDER
            .comment("Local shield shudder strength where impacts begin to momentarily open a breach.")
            .defineInRange("shieldBreachThreshold", 5.5, 0.0, 1024.0);

    public static final ModConfigSpec.DoubleValue SHIELD_FULL_BREACH_THRESHOLD = BUILDER
            .comment("Local shield shudder strength where a breach lets all matching projectile and explosion effects through.")
            .defineInRange("shieldFullBreachThreshold", 11.0, 0.01, 1024.0);

    /**
     * A divisor of 1.0 leaves explosion shudder at the normal amount. The lower bound of 1.0 means
     * this setting can only reduce shudder, never amplify it.
     */
    public static final ModConfigSpec.DoubleValue MAX_HEAT_EXPLOSION_SHUDDER_RESISTANCE = BUILDER
            .comment("Explosion shudder divisor at full shield heat. Lower heat blends down toward normal 1x explosion shudder.")
            .defineInRange("maxHeatExplosionShudderResistance", 2.5, 1.0, 1024.0);

    public static final ModConfigSpec.IntValue SHIELD_BREACH_CARRYOVER_TICKS = BUILDER
            .comment("Ticks that local shield shudder carries over for repeated hits in the same region.")
            .defineInRange("shieldBreachCarryoverTicks", 18, 0, 200);

    public static final ModConfigSpec.DoubleValue SHIELD_BREACH_REGION_RADIUS = BUILDER
            .comment("Render-space radius, in blocks, for grouping repeated shield hits into the same breach region.")
            .defineInRange("shieldBreachRegionRadius", 2.75, 0.1, 64.0);

    /**
     * Counts connected blocks, separately from the position cap below. At the defaults, up to
     * 32,768 blocks are accepted while up to 262,144 positions may be inspected.
     */
    public static final ModConfigSpec.IntValue MAX_STATIC_SCAN_BLOCKS = BUILDER
            .comment("Maximum connected blocks to scan when the generator is placed outside a Sable object.")
            .defineInRange("maxStaticScanBlocks", 32_768, 1, 262_144);

    public static final ModConfigSpec.IntValue MAX_STATIC_SCAN_POSITIONS = BUILDER
            .comment("Maximum block positions to inspect while building a detailed shield shape. Larger objects fall back to a box shell.")
            .defineInRange("maxStaticScanPositions", 262_144, 1, 4_194_304);

    public static final ModConfigSpec.IntValue STATIC_SCAN_RADIUS = BUILDER
            .comment("Maximum scan radius when the generator is placed outside a Sable object.")
            .defineInRange("staticScanRadius", 64, 1, 256);

    /**
     * With the defaults, 6 triangles per square block reach the MAX_SHIELD_TRIANGLES ceiling of
     * 6,000 at 1,000 square blocks of surface.
     */
    public static final ModConfigSpec.DoubleValue SHIELD_TRIANGLES_PER_SURFACE_BLOCK = BUILDER
            .comment("Target maximum shield mesh triangles per square block of generated shield surface area.")
            .defineInRange("shieldTrianglesPerSurfaceBlock", 6.0, 0.25, 64.0);

    public static final ModConfigSpec.IntValue MAX_SHIELD_TRIANGLES = BUILDER
            .comment("Absolute safety ceiling for generated shield mesh triangles after surface-area scaling.")
            .defineInRange("maxShieldTriangles", 6_000, 64, 65_536);

    /**
     * At the defaults, a 64 square block surface burns at 1x. The burn multiplier is then bounded
     * by 0.1 and 32, or by 8,192 for ground domes.
     */
    public static final ModConfigSpec.DoubleValue SHIELD_BURN_REFERENCE_SURFACE_AREA = BUILDER
            .comment("Generated shield surface area, in square blocks, that consumes crystal fuel at the normal 1x rate.")
            .defineInRange("shieldBurnReferenceSurfaceArea", 64.0, 1.0, 1_048_576.0);

    public static final ModConfigSpec.DoubleValue MIN_SHIELD_BURN_RATE = BUILDER
            .comment("Minimum crystal fuel burn rate multiplier for an active shield.")
            .defineInRange("minShieldBurnRate", 0.1, 0.0, 1024.0);

    public static final ModConfigSpec.DoubleValue MAX_SHIELD_BURN_RATE = BUILDER
            .comment("Maximum crystal fuel burn rate multiplier for very large shields.")
            .defineInRange("maxShieldBurnRate", 32.0, 0.01, 1024.0);

    public static final ModConfigSpec.DoubleValue MAX_GROUND_SHIELD_BURN_RATE = BUILDER
            .comment("Maximum crystal fuel burn rate multiplier for very large ground dome shields.")
            .defineInRange("maxGroundShieldBurnRate", 8_192.0, 0.01, 1_048_576.0);

    /**
     * Package-private. ExampleMod's constructor registers it as the COMMON config.
     */
    static final ModConfigSpec SPEC = BUILDER.build();
}
