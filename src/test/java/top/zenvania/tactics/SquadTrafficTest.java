/*
 * Each test adds ServerPlayer targets with very large health and spawns NPCs into squad 7 with a
 * tactic id. It ticks the world, then checks the shared TacticsRuntime state (leader, planned
 * destination, active tactic, concealing) or the NPCs' positions and the targets' health. The
 * traffic tests send NPCs toward each other in corridors or open ground and check every tick that
 * no two bodies overlap. Every test stops its harness before returning.
 */
package top.zenvania.tactics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;

import noppes.npcs.entity.EntityCustomNpc;

import top.zenvania.Harness;

/** Squads, group tactics 1-7 and 9, formation 8 and traffic, each on a world of its own, NPCs in mode 1. */
class SquadTrafficTest {
    /**
     * Large enough that no squad can kill a target within any test's tick budget.
     */
    private static final double HP = 10000;

    /** A player the squads pick as target; it cannot die in a test's time. */
    private static ServerPlayer target(Harness game, double x, double z) {
        return game.call(() -> {
            ServerPlayer player = new ServerPlayer(game.level, "Target", 0);
            // Max health is raised first, because the game limits setHealth to the current
            // maximum.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(HP);
            player.setHealth((float) HP);
            player.setPos(x, 1, z);
            game.level.addFreshEntity(player);
            return player;
        });
    }

    /** NPCs of squad 7 with the tactic, at the (x, z) pairs. */
    private static List<EntityCustomNpc> squad(Harness game, TacticType tactic, boolean ranged, double... xz) {
        List<EntityCustomNpc> npcs = new ArrayList<>();
        // The arguments are read in (x, z) pairs: one NPC per pair.
        for (int i = 0; i < xz.length; i += 2) {
            EntityCustomNpc npc = game.spawn(xz[i], 1, xz[i + 1], 1);
            game.run(() -> {
                ((ITacticsData) npc.ais).zenvania$setTactic(tactic.id());
                ((ITacticsData) npc.ais).zenvania$setSquad(7);
                // Ranged NPCs get arrows so they shoot rather than close in.
                if (ranged) npc.inventory.setProjectile(new ItemStack("customnpcs:arrow"));
            });
            npcs.add(npc);
        }
        return npcs;
    }

    private static Harness world(int size) {
        Harness game = Harness.start();
        game.floor(size);
        return game;
    }

    private static double distance(Harness game, EntityCustomNpc npc, ServerPlayer target) {
        // Horizontal distance only; height is ignored.
        return game.call(() -> Math.hypot(npc.getX() - target.getX(), npc.getZ() - target.getZ()));
    }

    @Test
    void squadSharesLeaderFlankersSwingToOneSidePincerSplitsToBoth() {
        Harness game = world(64);
        ServerPlayer target = target(game, 32.5, 42.5);
        List<EntityCustomNpc> flank = squad(game, TacticType.FLANKING, false, 30.5, 30.5, 32.5, 30.5, 34.5, 30.5);
        // Fifteen ticks let the squad pick a leader and plan destinations.
        game.ticks(15);
        // Lateral offsets of the planned tiles, seen along the line from the squad to the target.
        List<Double> sides = game.call(() -> flank.stream().map(n -> TacticsRuntime.state(n).destination.getX() + 0.5 - target.getX()).toList());
        UUID leader = game.call(() -> TacticsRuntime.state(flank.get(0)).leader);
        assertNotNull(leader);
        for (EntityCustomNpc npc : flank) assertEquals(leader, game.call(() -> TacticsRuntime.state(npc).leader));
        // A third of the squad (slot 0) holds the front; the rest take the squad's one flank side.
        assertEquals(1, sides.stream().filter(s -> Math.abs(s) < 1.5).count(), sides.toString());
        List<Double> flankers = sides.stream().filter(s -> Math.abs(s) >= 4).toList();
        assertEquals(2, flankers.size(), sides.toString());
        // Both flankers' offsets have the same sign, so they are on one side.
        assertEquals(1, flankers.stream().map(Math::signum).distinct().count(), sides.toString());
        game.stop();

        // A fresh world, so the pincer squad does not share state with the flankers.
        game = world(64);
        ServerPlayer other = target(game, 32.5, 42.5);
        List<EntityCustomNpc> pincer = squad(game, TacticType.PINCER, false, 28.5, 30.5, 30.5, 30.5, 34.5, 30.5, 36.5, 30.5);
        game.ticks(15);
        List<Double> arms = game.call(() -> pincer.stream().map(n -> TacticsRuntime.state(n).destination.getX() + 0.5 - other.getX()).toList());
        assertEquals(2, arms.stream().filter(s -> s >= 4).count(), arms.toString());
        assertEquals(2, arms.stream().filter(s -> s <= -4).count(), arms.toString());
        // Both arms close in and strike.
        game.ticks(160);
        assertTrue(other.getHealth() < HP);
        game.stop();
    }

    @Test
    void coverHidesFromTheTargetAndPeeksOutToShoot() {
        Harness game = world(64);
        // A one-block pillar beside the NPC, aslant to the target: no tile it hides has a side neighbour in full sight.
        game.fill(27, 1, 37, 27, 2, 37, Blocks.STONE);
        ServerPlayer target = target(game, 33.5, 45.5);
        EntityCustomNpc npc = squad(game, TacticType.COVER, true, 29.5, 36.5).get(0);
        boolean hid = false, shot = false;
        for (int i = 0; i < 50 && !(hid && shot); i++) {
            game.ticks(10);
            // Counts as hidden only while the state says concealing and a ray from the target's
            // eye to the NPC's eye hits a block.
            hid |= game.call(() -> TacticsRuntime.state(npc).concealing && game.level.clip(new ClipContext(target.getEyePosition(),
                npc.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target)).getType() != HitResult.Type.MISS);
            // Damage counts only once the NPC has hidden, so a hit taken before hiding does not
            // pass.
            shot |= hid && target.getHealth() < HP;
        }
        assertTrue(hid, "stood where the target cannot see it");
        assertTrue(shot, "peeked out and hit the target");
        // Taking cover must not mean charging: the NPC stays more than 8 blocks away.
        assertTrue(distance(game, npc, target) > 8);
        game.stop();
    }

    @Test
    void retreatAdvanceSkirmishAmbushAndAutoFollowTheirRules() {
        Harness game = Harness.start();
        game.fill(0, 0, 0, 199, 0, 63, Blocks.STONE);
        // Five squads 40 blocks apart, each with its own target.
        ServerPlayer[] targets = new ServerPlayer[5];
        // Targets at x 20.5, 60.5, 100.5, 140.5 and 180.5, all at z 42.5.
        for (int i = 0; i < 5; i++) targets[i] = target(game, 20.5 + 40 * i, 42.5);
        List<EntityCustomNpc> retreat = squad(game, TacticType.RETREAT, false, 18.5, 37.5, 22.5, 37.5);
        List<EntityCustomNpc> advance = squad(game, TacticType.ADVANCE, false, 58.5, 30.5, 62.5, 30.5);
        List<EntityCustomNpc> skirmish = squad(game, TacticType.SKIRMISH, true, 98.5, 30.5, 102.5, 30.5);
        // The members are 6 blocks either side of the target's x and 12 back in z, so each starts
        // about 13.4 away.
        List<EntityCustomNpc> ambush = squad(game, TacticType.GROUP_AMBUSH, false, 134.5, 30.5, 146.5, 30.5);
        List<EntityCustomNpc> auto = squad(game, TacticType.AUTO, false, 176.5, 30.5, 178.5, 30.5, 182.5, 30.5, 184.5, 30.5);
        game.ticks(15);
        // Four members with the target beyond 9 blocks: auto picks the pincer.
        for (EntityCustomNpc npc : auto) assertEquals(TacticType.PINCER, game.call(() -> TacticsRuntime.state(npc).active));
        // Dropping the auto squad's first member to 20% health should switch that member to the
        // retreat tactic.
        game.run(() -> auto.get(0).setHealth(auto.get(0).getMaxHealth() * 0.2F));
        // Each squad settles into its rule within 600 ticks; the checks below name the one that did not.
        for (int i = 0; i < 120 && !game.call(() -> retreat.stream().allMatch(npc -> npc.distanceTo(targets[0]) > 8.5)
                && advance.stream().allMatch(npc -> npc.distanceTo(targets[1]) < 5) && targets[1].getHealth() < HP
                && targets[2].getHealth() < HP && auto.get(0).distanceTo(targets[4]) > 8.5); i++) game.ticks(5);
        for (EntityCustomNpc npc : retreat) assertTrue(distance(game, npc, targets[0]) > 8.5, "retreat withdraws");
        for (EntityCustomNpc npc : advance) assertTrue(distance(game, npc, targets[1]) < 5, "advance closes in");
        assertTrue(targets[1].getHealth() < HP);
        for (EntityCustomNpc npc : skirmish) assertTrue(distance(game, npc, targets[2]) > 4, "skirmishers keep off");
        assertTrue(targets[2].getHealth() < HP, "skirmishers shoot");
        // The ambush holds still and quiet until the target comes near one member; then all strike.
        assertEquals(HP, targets[3].getHealth());
        assertTrue(distance(game, ambush.get(1), targets[3]) > 13);
        assertEquals(TacticType.RETREAT, game.call(() -> TacticsRuntime.state(auto.get(0)).active), "auto retreats at low health");
        assertTrue(distance(game, auto.get(0), targets[4]) > 8.5);
        // Moves the ambush target to about 3.2 blocks from the near member, at (134.5, 30.5).
        game.run(() -> targets[3].setPos(135.5, 1, 33.5));
        game.ticks(100);
        assertTrue(distance(game, ambush.get(1), targets[3]) < 6, "the far member springs too");
        assertTrue(targets[3].getHealth() < HP);
        game.stop();
    }

    @Test
    void followersKeepTheirSlotsBehindTheLeaderAndAreNotPickedForInteraction() {
        Harness game = world(64);
        List<EntityCustomNpc> squad = squad(game, TacticType.FORMATION, false, 30.5, 30.5, 32.5, 30.5, 34.5, 30.5);
        // Stands right beside the formation, two blocks east of its last member.
        EntityCustomNpc bystander = game.spawn(36.5, 1, 30.5, 1);
        // Two plain NPCs far off, idle, pick each other to talk to; the bystander beside the formation picks no follower.
        EntityCustomNpc a = game.spawn(10.5, 1, 10.5, 1), b = game.spawn(12.5, 1, 10.5, 1);
        boolean talked = false, followerPicked = false;
        // Runs 300 ticks, recording whether the far pair ever talked and whether the bystander or
        // any squad member was ever picked.
        for (int t = 0; t < 300; t++) {
            game.ticks(1);
            talked |= game.call(() -> a.isInteracting() && b.isInteracting());
            followerPicked |= game.call(() -> bystander.isInteracting() || squad.stream().anyMatch(EntityCustomNpc::isInteracting));
        }
        assertTrue(talked);
        assertFalse(followerPicked);
        // The leader is whichever member's UUID matches the leader stored in the first member's
        // state.
        EntityCustomNpc leader = game.call(() -> squad.stream().filter(n -> n.getUUID().equals(TacticsRuntime.state(squad.get(0)).leader)).findFirst().orElseThrow());
        game.run(() -> leader.getNavigation().moveTo(32.5, 1, 52.5, 1.0));
        game.ticks(250);
        assertTrue(leader.getZ() > 51);
        List<Double> sides = new ArrayList<>();
        for (EntityCustomNpc npc : squad) {
            if (npc == leader) continue;
            // The leader walked toward +z, so a positive difference means this follower is behind
            // it.
            double behind = leader.getZ() - npc.getZ();
            assertTrue(behind > 0.8 && behind < 4, "behind the leader: " + behind);
            sides.add(npc.getX() - leader.getX());
        }
        // A negative product puts the two followers on opposite sides of the leader, each more
        // than a block off its line.
        assertTrue(sides.get(0) * sides.get(1) < 0 && Math.abs(sides.get(0)) > 1 && Math.abs(sides.get(1)) > 1, sides.toString());
        game.stop();
    }

    /** Bodies 0.6 wide: centres closer than 0.5 have walked into each other. */
    private static boolean apart(EntityCustomNpc a, EntityCustomNpc b) {
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ()) >= 0.5;
    }

    @Test
    void twoNpcsSentThroughOneWideCorridorFromBothEndsBothGetThrough() {
        Harness game = world(32);
        // Walls at z = 7 and z = 9 leave a corridor one block wide along z = 8, from x 8 to 22.
        game.fill(8, 1, 7, 22, 3, 7, Blocks.STONE);
        game.fill(8, 1, 9, 22, 3, 9, Blocks.STONE);
        EntityCustomNpc a = game.spawn(2.5, 1, 8.5, 1), b = game.spawn(28.5, 1, 8.5, 1);
        game.ticks(2);
        game.run(() -> {
            a.getNavigation().moveTo(28.5, 1, 8.5, 1.0);
            b.getNavigation().moveTo(2.5, 1, 8.5, 1.0);
        });
        // Checked every tick until both have passed the other's start, for at most 900 ticks.
        for (int i = 0; i < 900 && !(a.getX() > 27 && b.getX() < 4); i++) {
            game.ticks(1);
            assertTrue(game.call(() -> apart(a, b)), "they met in the corridor");
        }
        assertTrue(a.getX() > 27 && b.getX() < 4, a.position() + " " + b.position());
        game.stop();
    }

    /**
     * Two one-wide corridors, each entered first by one NPC while another waits at the far end. The first owner
     * dies, the second is removed: the waiters go at once, not at the traffic state's 20-tick expiry.
     */
    @Test
    void aPassageHeldByAnNpcThatDiesOrIsRemovedLetsTheWaiterThrough() {
        Harness game = world(32);
        // Two one-wide corridors: one along z = 8 and one along z = 18.
        for (int z : new int[] {7, 9, 17, 19}) game.fill(8, 1, z, 22, 3, z, Blocks.STONE);
        EntityCustomNpc a = game.spawn(6.5, 1, 8.5, 1), b = game.spawn(28.5, 1, 8.5, 1);
        EntityCustomNpc c = game.spawn(6.5, 1, 18.5, 1), d = game.spawn(28.5, 1, 18.5, 1);
        game.ticks(2);
        game.run(() -> {
            a.getNavigation().moveTo(28.5, 1, 8.5, 1.0);
            c.getNavigation().moveTo(28.5, 1, 18.5, 1.0);
            b.getNavigation().moveTo(2.5, 1, 8.5, 1.0);
            d.getNavigation().moveTo(2.5, 1, 18.5, 1.0);
        });
        // Waits until both first NPCs are inside and the game time is 1 past a multiple of 20. The
        // ten-tick check after the removals then ends before the next 20-tick boundary, so the
        // expiry cannot be what frees the corridors.
        for (int i = 0; i < 300 && !(a.getX() > 12 && c.getX() > 12 && game.level.getGameTime() % 20 == 1); i++) game.ticks(1);
        double bx = b.getX(), dx = d.getX();
        // The waiters must still be at the far ends while the owners are inside.
        assertTrue(bx > 23 && dx > 23 && a.getX() < 20, a.position() + " " + b.position());
        game.run(() -> {
            // One owner dies and the other is removed in the same tick, covering both ways of
            // leaving.
            a.kill();
            c.discard();
        });
        game.ticks(10);
        // Within ten ticks each waiter must have moved more than a block into its corridor.
        assertTrue(b.getX() < bx - 1 && d.getX() < dx - 1, b.position() + " " + d.position());
        for (int i = 0; i < 400 && !(b.getX() < 4 && d.getX() < 4); i++) game.ticks(1);
        assertTrue(b.getX() < 4 && d.getX() < 4, b.position() + " " + d.position());
        game.stop();
    }

    @Test
    void npcsCrossingInTheOpenDoNotWalkIntoEachOther() {
        Harness game = world(32);
        // A and b walk head-on along z 12.5, while c crosses along x 14.5. All three paths meet
        // near (14.5, 12.5).
        EntityCustomNpc a = game.spawn(4.5, 1, 12.5, 1), b = game.spawn(24.5, 1, 12.5, 1), c = game.spawn(14.5, 1, 2.5, 1);
        game.ticks(2);
        game.run(() -> {
            a.getNavigation().moveTo(24.5, 1, 12.5, 1.0);
            b.getNavigation().moveTo(4.5, 1, 12.5, 1.0);
            c.getNavigation().moveTo(14.5, 1, 22.5, 1.0);
        });
        for (int i = 0; i < 800 && !(a.getX() > 23 && b.getX() < 6 && c.getZ() > 21); i++) {
            game.ticks(1);
            assertTrue(game.call(() -> apart(a, b) && apart(a, c) && apart(b, c)), "two NPCs walked into each other");
        }
        assertTrue(a.getX() > 23 && b.getX() < 6 && c.getZ() > 21, a.position() + " " + b.position() + " " + c.position());
        game.stop();
    }
}
