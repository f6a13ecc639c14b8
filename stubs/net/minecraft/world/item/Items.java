// Stand-in for Minecraft 1.21.1's Items: the vanilla items the mod and the tests name.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /**
     * Air is a plain Item here, where the game uses an AirItem tied to the air block.
     */
    public static final Item AIR = register("air");
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item QUARTZ = register("quartz");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item DIRT = register("dirt");

    private Items() {
    }

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new Item(new Item.Properties()));
    }
}
