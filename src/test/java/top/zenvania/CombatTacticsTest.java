package top.zenvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.function.ToDoubleFunction;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityCustomNpc;

import top.zenvania.pathfinding.GroundSurface;
import top.zenvania.tactics.ITacticsData;
import top.zenvania.tactics.TacticalPositions;
import top.zenvania.tactics.TacticalTiming;
import top.zenvania.tactics.TacticsRuntime;
import top.zenvania.tactics.TacticsState;

/** Combat mode 4, the individual tactics 10 to 19 and the CustomNPCs AI hooks, against a player target. */
class CombatTacticsTest {
    /** One sample per 10 ticks: distance to the target, sideways offset, target health, attacks allowed. */
    private record Sample(double distance, double side, float targetHealth, boolean allowAttack) {}

    /** A 40 x 40 floor and a 200-health player at (20.5, 1, 20.5). */
    private static ServerPlayer arena(Harness game) {
        game.floor(40);
        return game.call(() -> {
            ServerPlayer player = new ServerPlayer(game.level, "Target", 0);
            player.setPos(20.5, 1, 20.5);
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
            player.setHealth(200);
            game.level.addFreshEntity(player);
            return player;
        });
    }

    private static EntityCustomNpc npc(Harness game, double x, double z, int mode, int tactic, boolean ranged) {
        EntityCustomNpc npc = game.spawn(x, 1, z, mode);
        game.run(() -> {
            ((ITacticsData) npc.ais).zenvania$setTactic(tactic);
            if (ranged) {
                npc.inventory.setProjectile(new ItemStack("customnpcs:orb", 1));
                npc.stats.ranged.setRange(12);
            }
        });
        return npc;
    }

    /** Runs ticks with the player held in place (hits knock it back), sampling every 10 ticks. */
    private static List<Sample> fight(Harness game, ServerPlayer player, EntityCustomNpc npc, int ticks) {
        List<Sample> samples = new ArrayList<>();
        for (int t = 1; t <= ticks; t++) {
            game.ticks(1);
            boolean sample = t % 10 == 0;
            game.run(() -> {
                player.setPos(20.5, 1, 20.5);
                player.setDeltaMovement(Vec3.ZERO);
                if (sample) {
                    samples.add(new Sample(npc.distanceTo(player), npc.getZ() - 20.5, player.getHealth(),
                            TacticsRuntime.state(npc).allowAttack));
                }
            });
        }
        return samples;
    }

    private static double max(List<Sample> samples, ToDoubleFunction<Sample> value) {
        return samples.stream().mapToDouble(value).max().orElseThrow();
    }

    private static double min(List<Sample> samples, ToDoubleFunction<Sample> value) {
        return samples.stream().mapToDouble(value).min().orElseThrow();
    }

    @Test
    void combatModeChasesToWhereTheWeaponAcceptsAndPanicFleesTheThreat() {
        Harness game = Harness.start();
        ServerPlayer player = arena(game);
        // A wall hides the player from the ranged NPCs (combat and wall mode); the melee NPC comes in the open.
        game.fill(16, 1, 14, 16, 3, 22, Blocks.STONE);
        EntityCustomNpc ranged = npc(game, 10.5, 18.5, 4, 0, true);
        EntityCustomNpc wallRanged = npc(game, 10.5, 15.5, 2, 0, true);
        EntityCustomNpc melee = npc(game, 10.5, 30.5, 4, 0, false);
        EntityCustomNpc panicking = npc(game, 24.5, 24.5, 4, 0, false);
        game.run(() -> {
            ranged.setTarget(player);
            wallRanged.setTarget(player);
            melee.setTarget(player);
            panicking.ais.onAttack = 1;
            panicking.setTarget(player);
        });
        assertFalse(game.call(() -> ranged.hasLineOfSight(player) || wallRanged.hasLineOfSight(player)));
        fight(game, player, ranged, 200);
        game.run(() -> {
            // Ranged 12: accepted between 2 and 10.8 blocks (wall mode: up to 11.4), with sight; each stops
            // there rather than closing in.
            for (EntityCustomNpc npc : List.of(ranged, wallRanged)) {
                double distance = npc.position().distanceTo(player.position());
                assertTrue(distance >= 2 && distance <= (npc == ranged ? 10.8 : 11.4), "ranged distance " + distance);
                assertTrue(npc.hasLineOfSight(player));
                assertTrue(npc.getDeltaMovement().horizontalDistance() < 0.01);
            }
            assertTrue(melee.distanceToSqr(player) < 2.3 * 2.3, "melee distance " + melee.distanceTo(player));
            assertTrue(player.getHealth() < 200);
            // Panic under combat mode runs directly away from the player.
            Vec3 fled = panicking.position().subtract(24.5, 1, 24.5);
            assertTrue(panicking.distanceTo(player) > 10, "panic distance " + panicking.distanceTo(player));
            assertTrue(fled.normalize().dot(new Vec3(1, 0, 1).normalize()) > 0.5);
        });
        game.stop();
    }

    @Test
    void rangedCombatNpcFindsAFiringSpotPastAWallCorner() {
        Harness game = Harness.start();
        ServerPlayer player = arena(game);
        // The sight lines past this wall's corners graze them; the planner must see them as the live check does.
        game.fill(12, 1, 17, 12, 3, 23, Blocks.STONE);
        EntityCustomNpc npc = npc(game, 0.5, 20.5, 4, 0, true);
        game.run(() -> {
            npc.stats.ranged.setRange(16);
            npc.setTarget(player);
        });
        fight(game, player, npc, 150);
        game.run(() -> assertTrue(npc.hasLineOfSight(player) && player.getHealth() < 200, "stuck at " + npc.position()));
        game.stop();
    }

    /** Each tactic in its own world, the NPC 8 blocks from the player; ranged NPCs have range 12. */
    private static List<Sample> duel(int tactic, boolean ranged, int mode, Consumer<EntityCustomNpc> setup) {
        Harness game = Harness.start();
        ServerPlayer player = arena(game);
        EntityCustomNpc npc = npc(game, 12.5, 20.5, mode, tactic, ranged);
        game.run(() -> {
            npc.setTarget(player);
            setup.accept(npc);
        });
        List<Sample> samples = fight(game, player, npc, 240);
        game.stop();
        return samples;
    }

    @Test
    void individualTacticsMoveAgainstTheTargetAsTheirRulesSay() {
        Consumer<EntityCustomNpc> none = npc -> {};
        // 10 aggressive: a ranged NPC advances to half its preferred range (3) and fires.
        List<Sample> aggressive = duel(10, true, 1, none);
        assertTrue(aggressive.get(23).distance() < 4.5 && aggressive.get(23).targetHealth() < 200);
        // 11 evasive and 18 strafing: sideways around the target at about preferred range 7.2 (a side switch
        // over 8 blocks follows a flow-field waypoint, which may pass a block nearer).
        for (int tactic : new int[] {11, 18}) {
            List<Sample> samples = duel(tactic, true, 1, none);
            assertTrue(max(samples, s -> Math.abs(s.side())) > 3, "sideways " + tactic);
            assertTrue(min(samples.subList(3, 24), Sample::distance) > 5, "keeps off " + tactic);
        }
        // 12 kiting: keeps its distance (preferred + 2, up to 85% of range) and keeps firing.
        List<Sample> kiting = duel(12, true, 1, none);
        assertTrue(min(kiting, Sample::distance) > 7 && kiting.get(23).targetHealth() < 190);
        // 13 hit-and-run: closes, and after contact backs off with its melee held.
        List<Sample> hitAndRun = duel(13, false, 1, none);
        assertTrue(min(hitAndRun, Sample::distance) < 2 && hitAndRun.get(23).targetHealth() < 200);
        assertTrue(hitAndRun.stream().anyMatch(s -> !s.allowAttack() && s.distance() > 4));
        // 14 berserker: closes in and stays in melee.
        List<Sample> berserker = duel(14, false, 1, none);
        assertTrue(max(berserker.subList(5, 24), Sample::distance) < 1.5 && berserker.get(23).targetHealth() <= 170);
        // 15 opportunistic: the player does not focus it, so it engages from preferred range.
        List<Sample> opportunistic = duel(15, true, 1, none);
        assertTrue(min(opportunistic, Sample::distance) > 6 && opportunistic.get(23).targetHealth() < 200);
        // 16 counterattack: waits with its attacks held until it is hurt, then answers.
        List<Sample> waiting = duel(16, true, 1, none);
        assertTrue(waiting.stream().allMatch(s -> !s.allowAttack() && s.targetHealth() == 200));
        List<Sample> answering = duel(16, true, 1, npc -> npc.hurt(npc.getTarget(), 1));
        assertTrue(answering.get(5).targetHealth() < 200);
        // 17 ambush: no cover in the open, so it holds still without attacking while the target is far.
        List<Sample> ambush = duel(17, false, 1, none);
        assertTrue(ambush.stream().allMatch(s -> !s.allowAttack() && Math.abs(s.distance() - 8) < 0.5));
        // 19 conditional retreat at a quarter health withdraws 12 blocks. In mode 0 this also needs the
        // vanilla navigation to ignore the melee goal's own moveTo while the tactic steers.
        for (int mode : new int[] {0, 1}) {
            List<Sample> retreat = duel(19, false, mode, npc -> npc.setHealth(5));
            assertTrue(min(retreat.subList(3, 24), Sample::distance) > 10, "retreat in mode " + mode);
            assertEquals(200, retreat.get(23).targetHealth());
        }
    }

    @Test
    void concealingTacticKeepsItsHiddenTarget() {
        Harness game = Harness.start();
        ServerPlayer player = arena(game);
        // Cover in a one-wide trench two deep south of the NPC; the player starts in its sight, so the target goal picks it.
        game.fill(11, -1, 23, 11, 0, 25, Blocks.AIR);
        game.fill(11, -2, 23, 11, -2, 25, Blocks.STONE);
        EntityCustomNpc npc = npc(game, 12.5, 20.5, 1, 17, false);
        fight(game, player, npc, 200);
        game.run(() -> {
            TacticsState state = TacticsRuntime.state(npc);
            assertTrue(state.concealing && npc.position().distanceTo(GroundSurface.center(game.level, state.coverDestination)) < 1);
            assertFalse(npc.getSensing().hasLineOfSight(player));
            // Unseen for far longer than the target goal's memory, yet still the target.
            assertSame(player, npc.getTarget());
        });
        game.stop();
    }

    @Test
    void aiHooksGiveWayToTacticsAndReleaseStateOnDeath() {
        Harness game = Harness.start();
        ServerPlayer player = arena(game);
        // A passive ranged NPC (tactic NONE) with high-arc fire holds its position in range even unseen.
        game.fill(16, 1, 19, 16, 3, 22, Blocks.STONE);
        EntityCustomNpc passive = npc(game, 12.5, 20.5, 1, 20, true);
        // Sprinters 14 blocks off: only the one without a manoeuvring tactic sprints (mode 0).
        EntityCustomNpc sprinter = npc(game, 20.5, 34.5, 0, 0, false);
        EntityCustomNpc kiter = npc(game, 20.5, 6.5, 0, 12, false);
        // A retreating mode-1 NPC whose goals are built while the config is off, so on the vanilla navigator.
        NpcPathfindingConfig.enabled = false;
        EntityCustomNpc avoider = npc(game, 26.5, 20.5, 1, 0, false);
        game.run(() -> {
            passive.stats.ranged.setFireType(2);
            sprinter.ais.canSprint = kiter.ais.canSprint = true;
            avoider.ais.onAttack = 2;
            avoider.stats.aggroRange = 4;
            for (EntityCustomNpc npc : List.of(passive, sprinter, kiter)) npc.setTarget(player);
        });
        try {
            game.ticks(3);
        } finally {
            NpcPathfindingConfig.enabled = true;
        }
        game.run(() -> {
            assertTrue(sprinter.isSprinting());
            assertFalse(kiter.isSprinting());
            avoider.setTarget(player);
        });
        fight(game, player, passive, 100);
        game.run(() -> {
            assertTrue(passive.position().distanceTo(new Vec3(12.5, 1, 20.5)) < 0.1);
            assertTrue(avoider.distanceTo(player) > 9, "avoid target " + avoider.distanceTo(player));
        });
        // A held attack: a counterattacking NPC that was not hurt does not hit even when asked to.
        EntityCustomNpc counter = npc(game, 20.5, 14.5, 1, 16, false);
        game.run(() -> counter.setTarget(player));
        game.ticks(3);
        BlockPos held = game.call(() -> TacticsRuntime.state(counter).destination);
        game.run(() -> {
            float health = player.getHealth();
            assertFalse(counter.doHurtTarget(player));
            assertEquals(health, player.getHealth());
            // Its tile is reserved: another NPC asking for it gets a different one.
            assertNotEquals(held, TacticalPositions.resolve(passive, GroundSurface.center(game.level, held), false));
            counter.kill();
        });
        game.ticks(25);
        game.run(() -> {
            assertTrue(counter.isRemoved());
            assertTrue(TacticsRuntime.state(counter).destination == null && !TacticsRuntime.state(counter).activeMovement);
            assertEquals(held, TacticalPositions.resolve(passive, GroundSurface.center(game.level, held), false));
        });
        game.stop();
    }
    @Test
    void timingOpensRetreatsAndPeeksOnSchedule() {
        IntUnaryOperator low = bound -> 0;
        TacticalTiming timing = new TacticalTiming();
        // Contact: a 20-tick retreat at full health, twice as long at no health, attacks paused.
        timing.contact(100, 1.0, low);
        assertTrue(timing.retreating(119) && !timing.retreating(120) && !timing.attackPhase);
        timing.contact(100, 0.0, low);
        assertTrue(timing.retreating(139) && !timing.retreating(140));
        // Attack windows: an enemy swing ends one at once; low health widens the preferred range.
        timing.reset();
        timing.update(0, false, false, false, 0.1, low);
        assertTrue(timing.attackPhase);
        timing.update(5, true, false, false, 0.1, low);
        assertFalse(timing.attackPhase);
        assertEquals(1.2, timing.rangeScale, 1e-9);
        // Cover: no peek before arriving, 25 ticks hidden, a 20-tick peek, then hidden again; a hit ends a peek.
        timing.reset();
        assertFalse(timing.peek(0, false, false, low));
        assertFalse(timing.peek(10, true, false, low) || timing.peek(34, true, false, low));
        assertTrue(timing.peek(35, true, false, low) && timing.peek(54, true, false, low));
        assertFalse(timing.peek(55, true, false, low) || timing.peek(79, true, false, low));
        assertTrue(timing.peek(80, true, false, low));
        assertFalse(timing.peek(81, true, true, low) || timing.peek(110, true, false, low));
    }
}
