// Stand-in for Minecraft 1.21.1's NBT Tag with the game's type ids.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    /** Accepted by contains for any numeric tag. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();
}
