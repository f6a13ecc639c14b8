/*
 * Connects to the Sable library: finds which sublevel, if any, owns a block position, and reads
 * that sublevel's bounds in local block space and in world space. The sublevel lookup calls
 * Sable's plot API directly. Bounds are read by reflection on public no-argument accessors, and
 * each resolved Method is kept in a concurrent cache keyed by runtime class and name. Every
 * failure is logged at debug level and returned as null, so callers must treat null as "no
 * sublevel" or "unknown bounds".
 */
package com.zenmelor.shieldgenerators;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

final class SableSupport {
    private static final Map<MethodKey, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    private SableSupport() {
    }

    @Nullable
    static ServerSubLevel findContainingSubLevel(ServerLevel level, BlockPos pos) {
        // The cast selects the private Level overload; without it, this call would resolve to this
        // same method and recurse forever.
        SubLevel subLevel = findContainingSubLevel((Level) level, pos);
        return subLevel instanceof ServerSubLevel serverSubLevel ? serverSubLevel : null;
    }

    @Nullable
    private static SubLevel findContainingSubLevel(Level level, BlockPos pos) {
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null || !container.inBounds(pos)) {
                return null;
            }

            LevelPlot plot = container.getPlot(new ChunkPos(pos));
            // Only the block centre's X and Z are tested against the plot, so Y plays no part
            // beyond the earlier inBounds check.
            return plot != null && plot.contains(pos.getX() + 0.5, pos.getZ() + 0.5) ? plot.getSubLevel() : null;
        } catch (Throwable throwable) {
            ExampleMod.LOGGER.debug("Unable to locate Sable sublevel for shield generator at {}", pos, throwable);
            return null;
        }
    }

    @Nullable
    static AABB localBounds(ServerSubLevel subLevel) {
        try {
            Object plot = subLevel.getPlot();
            // For example, inclusive X bounds of 0 to 15 become an AABB spanning 0 to 16, a full
            // 16 blocks wide.
            Object bounds = call(plot, "getBoundingBox");
            // Block bounds are inclusive, so the max corner is extended by one block.
            return new AABB(
                    callInt(bounds, "minX"),
                    callInt(bounds, "minY"),
                    callInt(bounds, "minZ"),
                    callInt(bounds, "maxX") + 1.0,
                    callInt(bounds, "maxY") + 1.0,
                    callInt(bounds, "maxZ") + 1.0
            );
        } catch (Throwable throwable) {
            ExampleMod.LOGGER.debug("Unable to read Sable local bounds for {}", subLevel, throwable);
            return null;
        }
    }

    @Nullable
    static AABB worldBounds(ServerSubLevel subLevel) {
        try {
            // World bounds are read as doubles and used unchanged, unlike local bounds, which are
            // whole blocks extended by one.
            Object bounds = call(subLevel, "boundingBox");
            return new AABB(
                    callDouble(bounds, "minX"),
                    callDouble(bounds, "minY"),
                    callDouble(bounds, "minZ"),
                    callDouble(bounds, "maxX"),
                    callDouble(bounds, "maxY"),
                    callDouble(bounds, "maxZ")
            );
        } catch (Throwable throwable) {
            ExampleMod.LOGGER.debug("Unable to read Sable world bounds for {}", subLevel, throwable);
            return null;
        }
    }

    private static Object call(Object target, String methodName) throws ReflectiveOperationException {
        return cachedMethod(target, methodName).invoke(target);
    }

    private static int callInt(Object target, String methodName) throws ReflectiveOperationException {
        // Casting to Number accepts any numeric return type. A non-numeric result throws
        // ClassCastException, which the callers' Throwable handlers turn into null.
        return ((Number) call(target, methodName)).intValue();
    }

    private static double callDouble(Object target, String methodName) throws ReflectiveOperationException {
        return ((Number) call(target, methodName)).doubleValue();
    }

    // Looks up public no-arg methods reflectively, caching them per runtime class.
    private static Method cachedMethod(Object target, String methodName) throws NoSuchMethodException {
        MethodKey key = new MethodKey(target.getClass(), methodName);
        Method method = METHOD_CACHE.get(key);
        if (method != null) {
            return method;
        }

        // getMethod finds only public methods, inherited ones included, and throws
        // NoSuchMethodException when none match. If two threads race here, putIfAbsent keeps the
        // first stored Method, and both callers return it.
        Method discovered = target.getClass().getMethod(methodName);
        Method existing = METHOD_CACHE.putIfAbsent(key, discovered);
        return existing == null ? discovered : existing;
    }

    private record MethodKey(Class<?> type, String methodName) {
    }
}
