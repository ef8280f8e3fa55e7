// Stand-in for Minecraft 1.21's Component (net.minecraft.network.chat), written from the mod's callers.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    /** The text with translations applied. */
    @Override String getString();

}
