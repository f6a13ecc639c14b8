// Stand-in for Minecraft 1.21.1's MapColor.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor COLOR_CYAN = new MapColor(0x4C7F99);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    /**
     * Colour only; the game's colours also have an id.
     */
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
