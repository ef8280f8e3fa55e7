// Stand-in for CustomNPCs' script wrapper NPCWrapper (noppes.npcs.api.wrapper), written from the mod's callers.
package noppes.npcs.api.wrapper;

import noppes.npcs.api.entity.ICustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

public class NPCWrapper<T extends EntityNPCInterface> implements ICustomNpc<T> {
    private final T npc;

    public NPCWrapper(T npc) {
        this.npc = npc;
    }

    @Override
    public T getMCEntity() {
        return npc;
    }
}
