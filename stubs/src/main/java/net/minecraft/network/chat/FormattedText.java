// Stand-in for Minecraft 1.21's FormattedText (net.minecraft.network.chat), written from the mod's callers.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
