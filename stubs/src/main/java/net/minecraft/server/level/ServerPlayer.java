// Stand-in for Minecraft 1.21's ServerPlayer (net.minecraft.server.level), written from the mod's callers.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/** A player on the server with a permission level; the system messages it gets are kept in {@link #messages()}. */
public class ServerPlayer extends Player {
    public static final EntityType<ServerPlayer> TYPE =
            EntityType.register("minecraft:player", (type, level) -> new ServerPlayer((ServerLevel) level, "Player", 0), 0.6F, 1.8F);
    private final int permissionLevel;
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        super(TYPE, level, name);
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public void sendSystemMessage(Component message) { messages.add(message); }
    public List<Component> messages() { return messages; }
}
