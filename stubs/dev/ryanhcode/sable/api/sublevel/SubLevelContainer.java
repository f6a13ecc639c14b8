// Stand-in for Sable's SubLevelContainer: a level's sub-levels, whose plots lie in the far
// region from PLOT_REGION_CHUNK_X on.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class SubLevelContainer {
    public static final int PLOT_REGION_CHUNK_X = 20_000;
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private final List<SubLevel> subLevels = new ArrayList<>();

    /** Every level has one, made on first use. */
    public static SubLevelContainer getContainer(Level level) {
        return CONTAINERS.computeIfAbsent(level, ignored -> new SubLevelContainer());
    }

    public boolean inBounds(BlockPos pos) {
        return (pos.getX() >> 4) >= PLOT_REGION_CHUNK_X;
    }

    @Nullable
    public LevelPlot getPlot(ChunkPos chunk) {
        for (SubLevel subLevel : subLevels) {
            if (subLevel.getPlot().contains(chunk)) {
                return subLevel.getPlot();
            }
        }
        return null;
    }

    public void add(SubLevel subLevel) {
        subLevels.add(subLevel);
    }

    public List<SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels);
    }
}
