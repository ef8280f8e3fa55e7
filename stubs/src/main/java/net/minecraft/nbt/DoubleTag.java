// Stand-in for Minecraft 1.21's DoubleTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Text form lacks Minecraft's d suffix: 1.5, not 1.5d.
 */
public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
}
