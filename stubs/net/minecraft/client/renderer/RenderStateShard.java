// Stand-in for Minecraft 1.21.1's RenderStateShard: named pieces of render state. NeoForge makes
// the shared shards public.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

public abstract class RenderStateShard {
    public static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard("position_color");
    public static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final OutputStateShard TRANSLUCENT_TARGET = new OutputStateShard("translucent_target");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    public static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering");

    protected final String name;

    /**
     * A shard holds only a name here; Minecraft's shards also hold the setup and clear actions
     * that change render state when applied.
     */
    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) {
            super(name);
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super(cull ? "cull" : "no_cull");
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name) {
            super(name);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state[writeColor=" + writeColor + ", writeDepth=" + writeDepth + "]");
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) {
            super(name);
        }
    }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) {
            super("line_width[" + (width.isPresent() ? width.getAsDouble() : "window_scale") + "]");
        }
    }
}
