// Stand-in for Minecraft 1.21's MoveControl (net.minecraft.world.entity.ai.control), written from the mod's callers.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    public enum Operation { WAIT, MOVE_TO }

    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x; wantedY = y; wantedZ = z;
        speedModifier = speed;
        operation = Operation.MOVE_TO;
    }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public double getSpeedModifier() { return speedModifier; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    /** Turns toward the wanted position and walks at speed modifier x movement speed; jumps up a wall. */
    public void tick() {
        if (operation != Operation.MOVE_TO) {
            mob.setZza(0.0F);
            return;
        }
        operation = Operation.WAIT;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        double horizontal = dx * dx + dz * dz;
        if (horizontal + dy * dy < 2.5E-7) {
            mob.setZza(0.0F);
            return;
        }
        if (horizontal > 1.0E-6) {
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
        }
        mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        mob.setZza(horizontal > 1.0E-6 ? 1.0F : 0.0F);
        // Minecraft tests, besides the height-and-distance check, whether the block at the mob's
        // position sticks up above its feet (doors and fences excluded), then holds a jumping
        // state until landing; this stub tests horizontalCollision instead.
        if (dy > mob.maxUpStep() && (mob.horizontalCollision || horizontal < Math.max(1.0F, mob.getBbWidth())))
            mob.getJumpControl().jump();
    }

    protected static float rotlerp(float from, float to, float maxTurn) {
        float diff = (to - from) % 360.0F;
        if (diff >= 180.0F) diff -= 360.0F;
        if (diff < -180.0F) diff += 360.0F;
        return from + Math.max(-maxTurn, Math.min(maxTurn, diff));
    }
}
