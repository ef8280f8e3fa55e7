// Stand-in for CustomNPCs' Faction (noppes.npcs.controllers.data), written from the mod's callers.
package noppes.npcs.controllers.data;

public class Faction {
    public int id;

    public Faction(int id) {
        this.id = id;
    }
}
