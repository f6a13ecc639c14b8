// The host's part, as NeoForge and Minecraft would play it: loads the mod into the stand-in host
// of stubs/, then runs a server level and its client copy with one player each. The example's
// main and the tests share it.
package example;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenmelor.shieldgenerators.ExampleMod;
import com.zenmelor.shieldgenerators.ExampleModClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Vector3f;

public final class ShieldGeneratorsHost {
    public static final ResourceLocation SHIELD_IMPACT = ResourceLocation.fromNamespaceAndPath(ExampleMod.MODID, "shield_impact");
    private static ModContainer container;
    private static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> renderers;
    private static int worlds;

    public final ServerLevel serverLevel;
    public final ClientLevel clientLevel;
    public final ServerPlayer serverPlayer;
    public final Minecraft minecraft = new Minecraft();

    /**
     * A new world, under a dimension of its own so that worlds made one after another share no
     * shields, with the player standing at the origin on both sides.
     */
    public ShieldGeneratorsHost() {
        load();
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("world_" + ++worlds));
        serverLevel = new ServerLevel(dimension);
        clientLevel = new ClientLevel(dimension);
        serverPlayer = new ServerPlayer(serverLevel);
        minecraft.level = clientLevel;
        minecraft.player = new LocalPlayer(clientLevel);
        minecraft.gameMode = new MultiPlayerGameMode(serverPlayer);
        serverPlayer.client = minecraft;
        serverLevel.addFreshEntity(serverPlayer);
    }

    /**
     * Loads the mod once per run, as NeoForge does at start-up: constructs both entry classes,
     * registers the client subscriber on the mod bus, then posts the registry, capability,
     * payload, renderer and menu screen events.
     */
    public static synchronized ModContainer load() {
        if (container != null) {
            return container;
        }
        Language.inject(new Language(readLanguage()));
        IEventBus modBus = BusBuilder.builder().build();
        container = new ModContainer(ExampleMod.MODID);
        new ExampleMod(modBus, container);
        new ExampleModClient(container);
        modBus.register(ExampleModClient.class);
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers()).getBlockEntityRenderers();
        modBus.post(new RegisterMenuScreensEvent());
        return container;
    }

    /** The block entity renderer providers registered while loading. */
    public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> renderers() {
        return renderers;
    }

    /** The mod's en_us.json, plus the one key from Minecraft's own language file that the screen shows. */
    private static Map<String, String> readLanguage() {
        try (Reader reader = new InputStreamReader(ShieldGeneratorsHost.class.getResourceAsStream("/assets/shield_generators/lang/en_us.json"), StandardCharsets.UTF_8)) {
            Map<String, String> translations = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
            translations.put("container.inventory", "Inventory");
            return translations;
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to read the mod's en_us.json", exception);
        }
    }

    /**
     * One server tick, then what the network brings the client: the game time, the changed
     * blocks and the update packets of their block entities.
     */
    public void tick() {
        serverLevel.tick(() -> true);
        clientLevel.setGameTime(serverLevel.getGameTime());
        for (BlockPos pos : serverLevel.drainBlockUpdates()) {
            clientLevel.setBlock(pos, serverLevel.getBlockState(pos), Block.UPDATE_NEIGHBORS);
            BlockEntity serverBlockEntity = serverLevel.getBlockEntity(pos);
            BlockEntity clientBlockEntity = clientLevel.getBlockEntity(pos);
            if (serverBlockEntity != null && clientBlockEntity != null
                    && serverBlockEntity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
                clientBlockEntity.loadWithComponents(packet.getTag(), clientLevel.registryAccess());
            }
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /**
     * Draws the client's block entity at pos with its registered renderer, keeping the vertices.
     * The buffer source holds no render type when the renderer draws nothing.
     */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> RecordingBufferSource renderBlockEntity(BlockPos pos, float partialTick) {
        T blockEntity = (T) clientLevel.getBlockEntity(pos);
        BlockEntityRenderer<T> renderer = ((BlockEntityRendererProvider<T>) renderers.get(blockEntity.getType())).create(new BlockEntityRendererProvider.Context());
        RecordingBufferSource bufferSource = new RecordingBufferSource();
        renderer.render(blockEntity, partialTick, new PoseStack(), bufferSource, 0xF000F0, 0);
        return bufferSource;
    }

    /** A buffer source that keeps the vertices drawn for each render type, in order. */
    public static final class RecordingBufferSource implements MultiBufferSource {
        public final Map<RenderType, List<Vertex>> vertices = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            List<Vertex> drawn = vertices.computeIfAbsent(renderType, ignored -> new ArrayList<>());
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    drawn.add(new Vertex(new Vector3f(x, y, z)));
                    return this;
                }

                @Override
                public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                    drawn.getLast().color = alpha << 24 | red << 16 | green << 8 | blue;
                    return this;
                }

                @Override
                public VertexConsumer setNormal(float x, float y, float z) {
                    drawn.getLast().normal = new Vector3f(x, y, z);
                    return this;
                }
            };
        }

        public List<Vertex> vertices(String renderTypeName) {
            return vertices.entrySet().stream().filter(entry -> entry.getKey().toString().equals(renderTypeName))
                    .flatMap(entry -> entry.getValue().stream()).toList();
        }
    }

    /** One drawn vertex: its position, ARGB color and normal. */
    public static final class Vertex {
        public final Vector3f position;
        public int color;
        public Vector3f normal;

        Vertex(Vector3f position) {
            this.position = position;
        }
    }

    /** Draws the client's open screen with the mouse at the given GUI position. */
    public GuiGraphics renderScreen(int mouseX, int mouseY) {
        GuiGraphics guiGraphics = new GuiGraphics(new BufferedImage(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, BufferedImage.TYPE_INT_RGB));
        minecraft.screen.render(guiGraphics, mouseX, mouseY, 0.0F);
        return guiGraphics;
    }

    /**
     * Prints what the mod registered. Given a file name, also places a fuelled, powered
     * generator, opens its menu and saves the screen there as a PNG.
     */
    public static void main(String[] args) throws IOException {
        ModContainer loaded = load();
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES) {
            registry.keySet().stream()
                    .filter(name -> name.getNamespace().equals(ExampleMod.MODID))
                    .forEach(name -> System.out.println(registry.key().location().getPath() + ": " + name));
        }
        loaded.getConfigs().forEach(config -> System.out.println("config: " + config.type() + " with " + ((ModConfigSpec) config.spec()).getValues().size() + " values"));
        BlockEntityType<?> generatorType = ExampleMod.SHIELD_GENERATOR_BLOCK_ENTITY.get();
        for (BlockCapability<?, ?> capability : List.of(Capabilities.ItemHandler.BLOCK, Capabilities.EnergyStorage.BLOCK)) {
            System.out.println("block capability: " + capability.name() + " registered " + capability.isRegistered(generatorType));
        }
        System.out.println("payload: " + ShieldGeneratorsHost.SHIELD_IMPACT + " registered " + (PayloadRegistrar.playToClient(SHIELD_IMPACT) != null));
        System.out.println("block entity renderer: " + renderers.get(generatorType).create(new BlockEntityRendererProvider.Context()).getClass().getName());
        System.out.println("menu screen registered: " + (MenuScreens.getConstructor(ExampleMod.SHIELD_GENERATOR_MENU.get()) != null));
        System.out.println("config screen factory: " + loaded.getCustomExtension(IConfigScreenFactory.class).isPresent());
        if (args.length > 0) {
            ShieldGeneratorsHost host = new ShieldGeneratorsHost();
            BlockPos pos = new BlockPos(0, 0, 2);
            host.serverLevel.setBlockAndUpdate(pos, ExampleMod.SHIELD_GENERATOR.get().defaultBlockState());
            host.serverLevel.setBlockAndUpdate(pos.east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
            ((Container) host.serverLevel.getBlockEntity(pos)).setItem(0, new ItemStack(Items.AMETHYST_SHARD, 16));
            host.serverLevel.getBlockState(pos).useWithoutItem(host.serverLevel, host.serverPlayer, new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
            host.tick(20);
            ImageIO.write(host.renderScreen(0, 0).image(), "png", new File(args[0]));
            System.out.println("screen saved: " + args[0]);
        }
    }
}
