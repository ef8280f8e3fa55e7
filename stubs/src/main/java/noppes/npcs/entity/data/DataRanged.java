// Stand-in for CustomNPCs' ranged stats (noppes.npcs.entity.data), written from the mod's callers.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;

public class DataRanged {
    private int range = 15;
    /** Distance under which a ranged NPC fights in melee instead; 0 = never. */
    private int meleeRange = 0;
    /** 0 fire when seen, 1 fire while moving, 2 fire without line of sight (high arc). */
    private int fireType = 0;
    private int delay = 20;
    private int accuracy = 60;
    private int strength = 4;

    public int getRange() { return range; }

    public void setRange(int range) { this.range = range; }

    public int getMeleeRange() { return meleeRange; }

    public int getFireType() { return fireType; }

    public void setFireType(int fireType) { this.fireType = fireType; }

    /** Ticks between two shots. */
    public int getDelay() { return delay; }

    public int getAccuracy() { return accuracy; }

    public int getStrength() { return strength; }

    public void readToNBT(CompoundTag tag) {
        if (tag.contains("Range")) range = tag.getInt("Range");
        if (tag.contains("MeleeRange")) meleeRange = tag.getInt("MeleeRange");
        if (tag.contains("FireType")) fireType = tag.getInt("FireType");
        if (tag.contains("Delay")) delay = tag.getInt("Delay");
        if (tag.contains("Accuracy")) accuracy = tag.getInt("Accuracy");
        if (tag.contains("Strength")) strength = tag.getInt("Strength");
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putInt("Range", range);
        tag.putInt("MeleeRange", meleeRange);
        tag.putInt("FireType", fireType);
        tag.putInt("Delay", delay);
        tag.putInt("Accuracy", accuracy);
        tag.putInt("Strength", strength);
        return tag;
    }
}
