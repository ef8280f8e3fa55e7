// Stand-in for CustomNPCs' goal that has idle NPCs talk to each other (noppes.npcs.ai), written from the mod's callers.
package noppes.npcs.ai;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import noppes.npcs.ai.selector.NPCInteractSelector;
import noppes.npcs.entity.EntityNPCInterface;

/** Now and then an idle NPC picks the nearest NPC its NPCInteractSelector allows; the two turn to each other and talk. */
public class EntityAIInteractNpc extends Goal {
    private final EntityNPCInterface npc;
    private final NPCInteractSelector selector;
    private EntityNPCInterface partner;

    public EntityAIInteractNpc(EntityNPCInterface npc) {
        this.npc = npc;
        this.selector = new NPCInteractSelector(npc);
        setFlags(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (npc.isInteracting() || !npc.getNavigation().isDone() || npc.getRandom().nextInt(50) != 0) return false;
        partner = npc.level().getEntitiesOfClass(EntityNPCInterface.class, npc.getBoundingBox().inflate(8.0D), selector)
                .stream().min(Comparator.comparingDouble(npc::distanceToSqr)).orElse(null);
        return partner != null;
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void start() {
        npc.addInteract(partner);
        partner.addInteract(npc);
    }
}
