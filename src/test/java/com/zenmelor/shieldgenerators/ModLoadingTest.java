/*
 * Checks that loading the mod through the host registers everything it declares: the block, item,
 * block entity type, menu, sound, creative tab, one common config, item and energy capabilities, a
 * client-bound payload, a renderer, a menu screen and a config screen factory. It also checks that
 * the packaged mod metadata names the mod id. A second test checks the creative tab's contents,
 * order, title and icon.
 */
package com.zenmelor.shieldgenerators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ShieldGeneratorsHost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.flag.FeatureFlags;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class ModLoadingTest {
    /**
     * Builds ids in the mod's own namespace, so each lookup checks a registration under the mod
     * id.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(ExampleMod.MODID, path);
    }

    @Test
    void loadingTheModRegistersEverythingItDeclares() throws IOException {
        // The returned container supplies the config and extension checks below.
        ModContainer container = ShieldGeneratorsHost.load();

        // The block and its item are both registered under the path shield_generator.
        assertInstanceOf(ShieldGeneratorBlock.class, BuiltInRegistries.BLOCK.get(id("shield_generator")));
        assertEquals(ExampleMod.SHIELD_GENERATOR_ITEM.get(), BuiltInRegistries.ITEM.get(id("shield_generator")));
        assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("shield_generator")));
        assertNotNull(BuiltInRegistries.MENU.get(id("shield_generator")));
        assertNotNull(BuiltInRegistries.SOUND_EVENT.get(id("shield_impact_drone")));
        assertNotNull(BuiltInRegistries.CREATIVE_MODE_TAB.get(id("shield_generators")));
        // The container must hold exactly one config: a common config backed by Config.SPEC.
        assertEquals(List.of(new ModConfig(ModConfig.Type.COMMON, Config.SPEC, ExampleMod.MODID)), container.getConfigs());
        // Both item handler and energy storage capabilities must be attached to the generator's
        // block entity type.
        assertTrue(Capabilities.ItemHandler.BLOCK.isRegistered(ExampleMod.SHIELD_GENERATOR_BLOCK_ENTITY.get()));
        assertTrue(Capabilities.EnergyStorage.BLOCK.isRegistered(ExampleMod.SHIELD_GENERATOR_BLOCK_ENTITY.get()));
        // The impact payload must be registered as play-to-client under its type id.
        assertNotNull(PayloadRegistrar.playToClient(ShieldImpactPayload.TYPE.id()));
        BlockEntityRendererProvider<?> renderer = ShieldGeneratorsHost.renderers().get(ExampleMod.SHIELD_GENERATOR_BLOCK_ENTITY.get());
        // The registered provider, given an empty context, must create the shield renderer.
        assertInstanceOf(ShieldGeneratorRenderer.class, renderer.create(new BlockEntityRendererProvider.Context()));
        assertNotNull(MenuScreens.getConstructor(ExampleMod.SHIELD_GENERATOR_MENU.get()));
        assertTrue(container.getCustomExtension(IConfigScreenFactory.class).isPresent());

        // The metadata is read from the classpath inside try-with-resources so the stream is
        // closed.
        try (InputStream metadata = getClass().getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            assertTrue(new String(metadata.readAllBytes(), StandardCharsets.UTF_8).contains("modId = \"" + ExampleMod.MODID + "\""));
        }
    }

    @Test
    void creativeTabListsTheGeneratorAfterTheRedstoneTab() {
        ShieldGeneratorsHost.load();
        CreativeModeTab tab = ExampleMod.SHIELD_GENERATORS_TAB.get();

        // Builds the tab's display items with the default feature flags and operator items off, so
        // the assertions below have something to read.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, false, null));

        // The tab sits after the redstone blocks tab and lists only the generator item, which is
        // also its icon.
        assertEquals(List.of(CreativeModeTabs.REDSTONE_BLOCKS), tab.getTabsBefore());
        assertEquals(List.of(ExampleMod.SHIELD_GENERATOR_ITEM.get()), tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
        assertEquals("Shield Generators", tab.getDisplayName().getString());
        assertEquals(ExampleMod.SHIELD_GENERATOR_ITEM.get(), tab.getIconItem().getItem());
    }
}
