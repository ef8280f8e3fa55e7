// Stand-in for Minecraft 1.21's Mob (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;

/**
 * Only coordinates are kept here; the real Node also stores path costs and a parent node.
 */
public abstract class Mob extends LivingEntity {
    protected GoalSelector goalSelector = new GoalSelector();
    protected GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (!level.isClientSide) registerGoals();
    }

    protected void registerGoals() {}

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }

    /** Hits the target with this mob's attack damage. */
    public boolean doHurtTarget(Entity target) {
        // Only the attack damage attribute counts here; the real Mob also adds knockback and
        // enchantment effects.
        boolean hurt = target.hurt(this, (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    /** Sensing, targets, goals, navigation, then the move, look and jump controls. */
    @Override
    protected void serverAiStep() {
        sensing.tick();
        // Here both selectors do a full tick on every tick; the real Mob does that only on
        // alternate ticks, otherwise ticking just the running goals, and calls customServerAiStep
        // after navigation.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    /** A walking mob's body faces where it goes; standing, it follows the head. */
    @Override
    protected float tickHeadTurn(float yRot, float walked) {
        if (walked > 0.0025F) yBodyRot = yRot;
        else yBodyRot += Math.max(-10.0F, Math.min(10.0F, wrap(yHeadRot - yBodyRot)));
        return walked;
    }
}
