/*
 * Drives per-NPC pathfinding and tactics settings through the interfaces that npc.ais is cast to.
 * It checks how stored and loaded values are clamped, that they survive a save and restart, which
 * setters drop a route in progress, and when the NPC's navigator is replaced by
 * EnhancedPathNavigator. Each test starts its own Harness, makes changes inside game.run, advances
 * ticks and reads results with game.call.
 */
package top.zenvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import noppes.npcs.entity.EntityCustomNpc;

import top.zenvania.pathfinding.EnhancedPathNavigator;
import top.zenvania.pathfinding.IDataAIPathfinding;
import top.zenvania.tactics.ITacticsData;

/** Per-NPC settings in the NPC's data, and the navigator they choose. */
class NpcSettingsTest {
    private static IDataAIPathfinding path(EntityCustomNpc npc) {
        // The cast fails with ClassCastException if the NPC's data object does not implement the
        // pathfinding interface.
        return (IDataAIPathfinding) npc.ais;
    }

    private static ITacticsData tactics(EntityCustomNpc npc) {
        return (ITacticsData) npc.ais;
    }

    @Test
    void settingsAreClampedAndSurviveARestart() {
        Harness game = Harness.start();
        game.floor(16);
        EntityCustomNpc npc = game.spawn(4.5, 1, 4.5, 3);
        game.run(() -> {
            // The values are out of range on purpose: mode 12 reads back as 7, wall preference 0
            // as 1, parkour distance 9 as 5 and tactic radius 40 as 24, while tactic 12 and squad
            // 5 are kept as set.
            path(npc).zenvania$setMode(12);
            path(npc).zenvania$setWallPreference(0);
            path(npc).zenvania$setAllowSprint(true);
            path(npc).zenvania$setParkourMaxDist(9);
            tactics(npc).zenvania$setTactic(12);
            tactics(npc).zenvania$setSquad(5);
            tactics(npc).zenvania$setTacticRadius(40);
            // A NaN comfort distance reads back as 1.4, so a non-number is replaced rather than
            // stored.
            path(npc).zenvania$setComfortDistance(Double.NaN);
        });
        game.ticks(5);
        game.stop();

        Harness again = game.restart();
        // The NPC is looked up again by UUID in the restarted world, so the checks below read
        // saved data and not the old object.
        EntityCustomNpc loaded = again.call(() -> (EntityCustomNpc) again.level.getEntity(npc.getUUID()));
        assertEquals(7, path(loaded).zenvania$getMode());
        assertEquals(1, path(loaded).zenvania$getWallPreference());
        assertTrue(path(loaded).zenvania$getAllowSprint());
        assertEquals(5, path(loaded).zenvania$getParkourMaxDist());
        assertEquals(12, tactics(loaded).zenvania$getTactic());
        assertEquals(5, tactics(loaded).zenvania$getSquad());
        assertEquals(24, tactics(loaded).zenvania$getTacticRadius());
        assertEquals(1.4D, path(loaded).zenvania$getComfortDistance());

        // Loaded values are clamped too, and a missing mode key keeps the current mode.
        again.run(() -> {
            // The tag starts as the NPC's own save, so only the edited keys differ: radius 1 is
            // raised to 3, walk tendency 300 is lowered to 100, and the missing mode key leaves
            // mode 7.
            CompoundTag tag = loaded.ais.save(new CompoundTag());
            tag.putInt("NPC_TacticRadius", 1);
            tag.putInt("NPC_WalkTendency", 300);
            tag.remove("NPC_PathfindingMode");
            loaded.ais.readToNBT(tag);
        });
        assertEquals(3, tactics(loaded).zenvania$getTacticRadius());
        assertEquals(100, path(loaded).zenvania$getWalkTendency());
        assertEquals(7, path(loaded).zenvania$getMode());
        again.stop();
    }

    @Test
    void onlyNavigationSettingsStopAPlannedRoute() {
        Harness game = Harness.start();
        game.floor(40);
        EntityCustomNpc npc = game.spawn(2.5, 1, 2.5, 1);
        game.ticks(2);
        // A diagonal trip of 34 blocks each way on a 40-wide floor is long enough that the route
        // is still running after 30 ticks.
        game.run(() -> npc.getNavigation().moveTo(36.5, 1, 36.5, 1.0));
        game.ticks(30);
        assertFalse(game.call(() -> npc.getNavigation().isDone()), "walking");
        game.run(() -> {
            path(npc).zenvania$setWalkTendency(10);
            tactics(npc).zenvania$setTacticRadius(5);
        });
        assertFalse(game.call(() -> npc.getNavigation().isDone()), "tendency and radius keep the route");
        game.run(() -> path(npc).zenvania$setWallPreference(1));
        assertTrue(game.call(() -> npc.getNavigation().isDone()), "wall preference resets navigation");
        game.stop();
    }

    @Test
    void enhancedNavigatorOnlyForModesOneToSevenWithConfigOnAndGroundMovement() {
        Harness game = Harness.start();
        game.floor(16);
        // Spawned in mode 0, the NPC keeps its own navigator, which is held as the reference for
        // the assertSame checks.
        EntityCustomNpc npc = game.spawn(4.5, 1, 4.5, 0);
        game.ticks(2);
        PathNavigation vanilla = game.call(npc::getNavigation);
        assertFalse(vanilla instanceof EnhancedPathNavigator);
        // One tick after each mode from 1 to 7 is set is enough for the navigator to be the
        // enhanced one.
        for (int mode = 1; mode <= 7; mode++) {
            int m = mode;
            game.run(() -> path(npc).zenvania$setMode(m));
            game.ticks(1);
            assertTrue(game.call(npc::getNavigation) instanceof EnhancedPathNavigator, "mode " + mode);
        }
        // assertSame shows that leaving ground movement restores the very same original instance,
        // so that instance is kept while the enhanced navigator is in use.
        game.run(() -> npc.ais.movementType = 1);
        game.ticks(1);
        assertSame(vanilla, game.call(npc::getNavigation), "another movement type");
        game.run(() -> npc.ais.movementType = 0);
        game.ticks(1);
        assertTrue(game.call(npc::getNavigation) instanceof EnhancedPathNavigator);
        // The flag is static, so finally turns it back on even if the assertion fails.
        NpcPathfindingConfig.enabled = false;
        try {
            game.ticks(1);
            assertSame(vanilla, game.call(npc::getNavigation), "config off");
        } finally {
            NpcPathfindingConfig.enabled = true;
        }
        game.run(() -> path(npc).zenvania$setMode(0));
        game.ticks(1);
        assertSame(vanilla, game.call(npc::getNavigation), "mode 0 restores the NPC's own");
        game.stop();
    }
}
