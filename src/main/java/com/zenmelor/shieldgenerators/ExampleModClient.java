/*
 * Client-only companion to ExampleMod. It offers a config screen and uses static @SubscribeEvent
 * handlers to bind the generator's block entity renderer and menu screen to the types ExampleMod
 * registers.
 */
package com.zenmelor.shieldgenerators;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = ExampleMod.MODID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = ExampleMod.MODID, value = Dist.CLIENT)
public class ExampleModClient {
    public ExampleModClient(ModContainer container) {
        // ConfigurationScreen::new lets the mod list open an editing screen for the mod's
        // registered configs, including Config.SPEC.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    @SubscribeEvent
    static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(
                ExampleMod.SHIELD_GENERATOR_BLOCK_ENTITY.get(),
                ShieldGeneratorRenderer::new
        );
    }

    @SubscribeEvent
    static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // Links the menu type opened on the server to the screen that draws it on the client.
        event.register(
                ExampleMod.SHIELD_GENERATOR_MENU.get(),
                ShieldGeneratorScreen::new
        );
    }
}
