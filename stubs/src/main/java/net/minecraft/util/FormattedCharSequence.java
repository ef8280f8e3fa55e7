// Stand-in for Minecraft 1.21's FormattedCharSequence (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

/** One line of text ready to draw. */
public interface FormattedCharSequence {
    String getString();

    static FormattedCharSequence forward(String text) { return () -> text; }
}
