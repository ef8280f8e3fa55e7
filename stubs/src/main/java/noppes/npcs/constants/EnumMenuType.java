// Stand-in for CustomNPCs' EnumMenuType (noppes.npcs.constants), written from the mod's callers.
package noppes.npcs.constants;

public enum EnumMenuType {
    DISPLAY, STATS, AI
}
