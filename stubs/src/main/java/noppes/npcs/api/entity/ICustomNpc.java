// Stand-in for CustomNPCs' script interface ICustomNpc (noppes.npcs.api.entity), written from the mod's callers.
package noppes.npcs.api.entity;

import net.minecraft.world.entity.Entity;

public interface ICustomNpc<T extends Entity> {
    T getMCEntity();
}
