// Stand-in for CustomNPCs' NPCInteractSelector (noppes.npcs.ai.selector), written from the mod's callers.
package noppes.npcs.ai.selector;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import noppes.npcs.entity.EntityNPCInterface;

/** Chooses the NPCs this NPC may turn to and interact with: idle, friendly and nearby. */
public class NPCInteractSelector implements Predicate<LivingEntity> {
    private EntityNPCInterface npc;

    public NPCInteractSelector(EntityNPCInterface npc) {
        this.npc = npc;
    }

    @Override
    public boolean test(LivingEntity entity) {
        return entity instanceof EntityNPCInterface other && isEntityApplicable(other);
    }

    public boolean isEntityApplicable(EntityNPCInterface other) {
        return other != null && other != npc && other.isAlive() && !other.isInteracting()
                && other.getTarget() == null && npc.getTarget() == null
                && other.getFaction().id == npc.getFaction().id && npc.isInRange(other, 8.0D);
    }
}
