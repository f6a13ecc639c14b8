/*
 * Keeps a weakly referenced set of shield generator block entities, added and removed through
 * track and untrack, and reports which of them are active in a given level. An entry whose block
 * entity is garbage collected disappears without any untrack call.
 */
package com.zenmelor.shieldgenerators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

final class ShieldClientTracker {
    private static final Set<ShieldGeneratorBlockEntity> TRACKED_SHIELDS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private ShieldClientTracker() {
    }

    static void track(ShieldGeneratorBlockEntity blockEntity) {
        TRACKED_SHIELDS.add(blockEntity);
    }

    static void untrack(ShieldGeneratorBlockEntity blockEntity) {
        TRACKED_SHIELDS.remove(blockEntity);
    }

    static List<ShieldGeneratorBlockEntity> activeShields(Level level) {
        List<ShieldGeneratorBlockEntity> activeShields = new ArrayList<>();
        // Pruning drops removed entities and every entry from any other level, so a query for one
        // level also forgets shields tracked in another.
        TRACKED_SHIELDS.removeIf(shield -> shield.isRemoved() || shield.getLevel() != level);
        for (ShieldGeneratorBlockEntity blockEntity : TRACKED_SHIELDS) {
            if (blockEntity.isActive()) {
                activeShields.add(blockEntity);
            }
        }
        return activeShields;
    }
}
