// Stand-in for Minecraft 1.21.1's Component: literal or translated text.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... arguments) {
        return new MutableComponent(key, arguments);
    }

    /** The text as shown, with translations resolved through the current Language. */
    String getString();
}
