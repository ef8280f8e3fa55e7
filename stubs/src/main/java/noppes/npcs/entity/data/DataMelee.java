// Stand-in for CustomNPCs' melee stats (noppes.npcs.entity.data), written from the mod's callers.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;

public class DataMelee {
    private int strength = 5;
    private int range = 2;
    private int delay = 20;

    public int getStrength() { return strength; }

    public int getRange() { return range; }

    public void setRange(int range) { this.range = range; }

    /** Ticks between two hits. */
    public int getDelay() { return delay; }

    public void readToNBT(CompoundTag tag) {
        if (tag.contains("Strength")) strength = tag.getInt("Strength");
        if (tag.contains("Range")) range = tag.getInt("Range");
        if (tag.contains("Delay")) delay = tag.getInt("Delay");
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putInt("Strength", strength);
        tag.putInt("Range", range);
        tag.putInt("Delay", delay);
        return tag;
    }
}
