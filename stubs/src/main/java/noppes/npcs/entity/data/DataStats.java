// Stand-in for CustomNPCs' DataStats (noppes.npcs.entity.data), written from the mod's callers.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;

public class DataStats {
    public int aggroRange = 16;
    public final DataRanged ranged = new DataRanged();
    public final DataMelee melee = new DataMelee();

    public void readToNBT(CompoundTag tag) {
        if (tag.contains("AggroRange")) aggroRange = tag.getInt("AggroRange");
        ranged.readToNBT(tag.getCompound("Ranged"));
        melee.readToNBT(tag.getCompound("Melee"));
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putInt("AggroRange", aggroRange);
        tag.put("Ranged", ranged.save(new CompoundTag()));
        tag.put("Melee", melee.save(new CompoundTag()));
        return tag;
    }
}
