// Stand-in for Minecraft 1.21's ChatFormatting (net.minecraft), written from the mod's callers.
package net.minecraft;

public enum ChatFormatting {
    YELLOW(0xFFFF55);

    private final Integer color;

    ChatFormatting(Integer color) { this.color = color; }

    /** The RGB colour, or null for a non-colour format. */
    public Integer getColor() { return color; }
    public boolean isColor() { return color != null; }
}
