// Stand-in for CustomNPCs' DataAI (noppes.npcs.entity.data), written from the mod's callers.
package noppes.npcs.entity.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import noppes.npcs.entity.EntityNPCInterface;

/** The NPC's AI settings; npc is null for a detached client copy edited by the AI menu. */
public class DataAI {
    private EntityNPCInterface npc;
    /** 0 fight back, 1 panic, 2 retreat (avoid the target), 3 nothing. */
    public int onAttack = 0;
    /** 0 ground, 1 flying, 2 swimming. */
    public int movementType = 0;
    public boolean canSwim = true;
    /** 0 break, 1 open, 2 none. */
    public int doorInteract = 1;
    /** A ranged NPC needs a direct line of sight to fire. */
    public boolean directLOS = true;
    public boolean canSprint = false;
    public boolean canLeap = false;
    /** 0 standing, 1 wandering, 2 moving path. */
    private int movingType = 0;
    private List<int[]> movingPath = new ArrayList<>();
    public int movingPos = 0;

    public DataAI(EntityNPCInterface npc) {
        this.npc = npc;
    }

    public int getMovingType() { return movingType; }

    public List<int[]> getMovingPath() { return movingPath; }

    /** The moving path point the NPC heads for; its own block without a path. */
    public int[] getCurrentMovingPath() {
        if (!movingPath.isEmpty()) return movingPath.get(Math.floorMod(movingPos, movingPath.size()));
        if (npc == null) return new int[3];
        return new int[] {npc.blockPosition().getX(), npc.blockPosition().getY(), npc.blockPosition().getZ()};
    }

    public void readToNBT(CompoundTag tag) {
        onAttack = tag.contains("OnAttack") ? tag.getInt("OnAttack") : onAttack;
        movementType = tag.contains("MovementType") ? tag.getInt("MovementType") : movementType;
        canSwim = tag.contains("CanSwim") ? tag.getBoolean("CanSwim") : canSwim;
        doorInteract = tag.contains("DoorInteract") ? tag.getInt("DoorInteract") : doorInteract;
        directLOS = tag.contains("DirectLOS") ? tag.getBoolean("DirectLOS") : directLOS;
        canSprint = tag.contains("CanSprint") ? tag.getBoolean("CanSprint") : canSprint;
        canLeap = tag.contains("CanLeap") ? tag.getBoolean("CanLeap") : canLeap;
        movingType = tag.contains("MovingType") ? tag.getInt("MovingType") : movingType;
        movingPos = tag.contains("MovingPos") ? tag.getInt("MovingPos") : movingPos;
        if (tag.contains("MovingPath")) {
            ListTag list = tag.getList("MovingPath", 10);
            movingPath = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag point = list.getCompound(i);
                movingPath.add(new int[] {point.getInt("X"), point.getInt("Y"), point.getInt("Z")});
            }
        }
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putInt("OnAttack", onAttack);
        tag.putInt("MovementType", movementType);
        tag.putBoolean("CanSwim", canSwim);
        tag.putInt("DoorInteract", doorInteract);
        tag.putBoolean("DirectLOS", directLOS);
        tag.putBoolean("CanSprint", canSprint);
        tag.putBoolean("CanLeap", canLeap);
        tag.putInt("MovingType", movingType);
        tag.putInt("MovingPos", movingPos);
        ListTag list = new ListTag();
        for (int[] p : movingPath) {
            CompoundTag point = new CompoundTag();
            point.putInt("X", p[0]);
            point.putInt("Y", p[1]);
            point.putInt("Z", p[2]);
            list.add(point);
        }
        tag.put("MovingPath", list);
        return tag;
    }
}
