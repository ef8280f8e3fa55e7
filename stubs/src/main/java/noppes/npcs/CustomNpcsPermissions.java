// Stand-in for CustomNPCs' CustomNpcsPermissions (noppes.npcs), written from the mod's callers.
package noppes.npcs;

import net.minecraft.server.level.ServerPlayer;

public final class CustomNpcsPermissions {
    /** A permission node and the permission level a player needs for it. */
    public record Permission(String name, int level) {}

    public static final Permission NPC_CREATE = new Permission("customnpcs.npc.create", 2);

    private CustomNpcsPermissions() {}

    public static boolean hasPermission(ServerPlayer player, Permission permission) {
        return player != null && player.hasPermissions(permission.level());
    }
}
