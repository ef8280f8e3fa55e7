// Stand-in for the CustomNPCs hitbox API's NpcHitboxSize (top.cnpcplus.api.hitbox), written from the mod's callers.
package top.cnpcplus.api.hitbox;

public record NpcHitboxSize(double x, double y, double z) {
}
