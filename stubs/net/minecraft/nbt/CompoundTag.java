// Stand-in for Minecraft 1.21.1's CompoundTag: named tags. Getters give 0, false or empty values
// for missing keys or keys of another type, as in the game.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public void put(String key, Tag tag) {
        tags.put(key, tag);
    }

    @Nullable
    public Tag get(String key) {
        return tags.get(key);
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putByte(String key, byte value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, LongTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return false;
        }
        return tag.getId() == type || type == TAG_ANY_NUMERIC && number(tag) != null;
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public byte getByte(String key) {
        Number number = number(tags.get(key));
        return number == null ? 0 : number.byteValue();
    }

    public int getInt(String key) {
        Number number = number(tags.get(key));
        // A DoubleTag is truncated toward zero here, so -1.5 gives -1, while the game floors it to
        // -2; getByte and getLong truncate the same way.
        return number == null ? 0 : number.intValue();
    }

    public long getLong(String key) {
        Number number = number(tags.get(key));
        return number == null ? 0L : number.longValue();
    }

    public double getDouble(String key) {
        Number number = number(tags.get(key));
        return number == null ? 0.0 : number.doubleValue();
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag string ? string.value() : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag array ? array.getAsIntArray() : new int[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** Empty when the key is missing, is not a list, or holds entries of another type. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Nullable
    private static Number number(@Nullable Tag tag) {
        return switch (tag) {
            case ByteTag byteTag -> byteTag.value();
            case IntTag intTag -> intTag.value();
            case LongTag longTag -> longTag.value();
            case DoubleTag doubleTag -> doubleTag.value();
            case null, default -> null;
        };
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override
    public String toString() {
        // Prints the Java map form with key=value pairs, not the SNBT text the game writes.
        return tags.toString();
    }
}
