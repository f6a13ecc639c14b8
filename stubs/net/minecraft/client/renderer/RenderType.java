// Stand-in for Minecraft 1.21.1's RenderType: a named vertex format, draw mode and state.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final CompositeState state;

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode, CompositeState state) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.state = state;
    }

    /**
     * The bufferSize, affectsCrumbling and sortOnUpload arguments are dropped in this stub, while
     * the game's RenderType keeps them.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, state);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public CompositeState state() {
        return state;
    }

    public record CompositeState(List<RenderStateShard> shards, boolean outline) {
        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            /**
             * Each setter appends a shard here, so setting the same kind twice keeps both, unlike
             * the game's builder, which holds one shard per kind and replaces it.
             */
            private CompositeStateBuilder add(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setCullState(CullStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setOutputState(OutputStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setLineState(LineStateShard shard) {
                return add(shard);
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(List.copyOf(shards), outline);
            }
        }
    }
}
