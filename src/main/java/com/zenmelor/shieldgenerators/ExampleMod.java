/*
 * Acts as the mod entry point. NeoForge constructs the @Mod class with the mod event bus, and the
 * constructor attaches six deferred registers, the capability and payload listeners, the game-bus
 * shield handlers and the common config. The static DeferredHolder fields describe the generator
 * block, its item, its block entity type, the impact sound, the menu type and the creative tab.
 * Their suppliers run only when the registries fire, so no holder can be resolved with get()
 * during class loading. Entity ticks, explosions and level ticks are routed to ShieldEvents.
 */
package com.zenmelor.shieldgenerators;

import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(ExampleMod.MODID)
public class ExampleMod {
    /**
     * Used by both mod classes' annotations and by each DeferredRegister, so every entry shares
     * this one namespace.
     */
    public static final String MODID = "shield_generators";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each register(modEventBus) call must run here, before the registry events fire; a
     * DeferredRegister never attached to the bus adds none of its entries.
     */
    public ExampleMod(IEventBus modEventBus, ModContainer modContainer) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        SOUND_EVENTS.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        // Capabilities need the resolved block entity type, so they are registered during
        // RegisterCapabilitiesEvent rather than here.
        modEventBus.addListener(ExampleMod::registerCapabilities);
        modEventBus.addListener(ShieldImpactPayload::register);

        // These listeners go on the game bus rather than the mod bus, because entity tick,
        // explosion and level tick events are posted there.
        NeoForge.EVENT_BUS.addListener(ShieldEvents::onEntityTickPre);
        NeoForge.EVENT_BUS.addListener(ShieldEvents::onEntityTickPost);
        NeoForge.EVENT_BUS.addListener(ShieldEvents::onExplosionDetonate);
        NeoForge.EVENT_BUS.addListener(ShieldEvents::onLevelTick);

        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    /**
     * Both providers forward the queried side to the block entity, so the block entity decides
     * what each face exposes. Item access uses the automation-facing handler.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                SHIELD_GENERATOR_BLOCK_ENTITY.get(),
                (blockEntity, side) -> blockEntity.getAutomationItemHandler(side)
        );
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                SHIELD_GENERATOR_BLOCK_ENTITY.get(),
                (blockEntity, side) -> blockEntity.getEnergyStorage(side)
        );
    }

    /**
     * Static fields initialize in source order, so these registers must stay above the holders
     * that call register on them; otherwise class loading would call register on a null field.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MODID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, MODID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, MODID);

    /**
     * The light level is 15 when LIT is true and 8 otherwise, so even an unlit generator glows.
     * noOcclusion stops neighbouring faces from being culled against this block.
     */
    public static final DeferredHolder<Block, ShieldGeneratorBlock> SHIELD_GENERATOR =
            BLOCKS.register("shield_generator", () -> new ShieldGeneratorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(4.0F, 8.0F)
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(ShieldGeneratorBlock.LIT) ? 15 : 8)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    /**
     * The supplier calls SHIELD_GENERATOR.get(), which succeeds because NeoForge registers blocks
     * before items.
     */
    public static final DeferredHolder<Item, BlockItem> SHIELD_GENERATOR_ITEM =
            ITEMS.register("shield_generator", () -> new BlockItem(SHIELD_GENERATOR.get(), new Item.Properties()));

    /**
     * The type is valid only for the shield generator block. build(null) passes no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShieldGeneratorBlockEntity>> SHIELD_GENERATOR_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("shield_generator", () -> BlockEntityType.Builder.of(
                    ShieldGeneratorBlockEntity::new,
                    SHIELD_GENERATOR.get()
            ).build(null));

    /**
     * A variable-range event, so how far the sound carries follows the volume it is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_IMPACT_DRONE =
            SOUND_EVENTS.register("shield_impact_drone", () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath(MODID, "shield_impact_drone")));

    public static final DeferredHolder<MenuType<?>, MenuType<ShieldGeneratorMenu>> SHIELD_GENERATOR_MENU =
            MENU_TYPES.register("shield_generator", () -> new MenuType<>(ShieldGeneratorMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Placed after the vanilla redstone blocks tab. It lists only the generator item, which also
     * serves as its icon.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SHIELD_GENERATORS_TAB =
            CREATIVE_MODE_TABS.register("shield_generators", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.shield_generators"))
                    .withTabsBefore(CreativeModeTabs.REDSTONE_BLOCKS)
                    .icon(() -> SHIELD_GENERATOR_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> output.accept(SHIELD_GENERATOR_ITEM.get()))
                    .build());
}
