// Stand-in for Minecraft 1.21.1's ListTag: tags of one type in order.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> entries = new ArrayList<>();

    public boolean add(Tag tag) {
        return entries.add(tag);
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** An index out of range or a tag of another type gives an empty compound, as in the game. */
    public CompoundTag getCompound(int index) {
        return index >= 0 && index < entries.size() && entries.get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The type of the entries, or 0 for an empty list. */
    public byte getElementType() {
        return entries.isEmpty() ? 0 : entries.get(0).getId();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        entries.forEach(entry -> copy.add(entry.copy()));
        return copy;
    }
}
