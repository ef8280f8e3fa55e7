// Stand-in for Minecraft 1.21's Sensing (net.minecraft.world.entity.ai.sensing), written from the mod's callers.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    private final Set<Integer> seen = new HashSet<>();
    private final Set<Integer> unseen = new HashSet<>();

    public Sensing(Mob mob) { this.mob = mob; }

    /** Forgets the answers of the last tick. */
    public void tick() {
        seen.clear();
        unseen.clear();
    }

    /** Line of sight between the eyes (a block clip), remembered for the rest of the tick. */
    public boolean hasLineOfSight(Entity entity) {
        int id = entity.getId();
        if (seen.contains(id)) return true;
        if (unseen.contains(id)) return false;
        boolean visible = mob.hasLineOfSight(entity);
        (visible ? seen : unseen).add(id);
        return visible;
    }
}
