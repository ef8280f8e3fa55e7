/*
 * Runs JavaScript text through ScriptContainer.run with an NPC bound as event.npc. It then reads
 * the NPC's AI data through the pathfinding and tactics data interfaces to confirm what the script
 * changed. JUnit builds a new instance for each test, so each test gets its own harness with an
 * 8-block floor and one NPC in mode 0, stopped after the test.
 */
package top.zenvania.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import noppes.npcs.controllers.ScriptContainer;
import noppes.npcs.entity.EntityCustomNpc;

import top.zenvania.Harness;
import top.zenvania.pathfinding.IDataAIPathfinding;
import top.zenvania.tactics.ITacticsData;
import top.zenvania.tactics.TacticType;
import top.zenvania.tactics.TacticalPositions;
import top.zenvania.tactics.TacticsRuntime;
import top.zenvania.tactics.TacticsState;

/** NpcPathfinding as CustomNPCs scripts see it, run by the stand-in ScriptContainer on the server thread. */
class ScriptApiTest {
    private final Harness game = Harness.start();
    private final EntityCustomNpc npc;

    ScriptApiTest() {
        game.floor(8);
        npc = game.spawn(3.5, 1, 3.5, 0);
    }

    @AfterEach
    void stop() { game.stop(); }

    /**
     * Runs on the game thread and returns the value of the script's last expression.
     */
    private Object script(String text) { return game.call(() -> ScriptContainer.run(text, npc)); }

    @Test
    void scriptReadsAndSetsModeTacticAndWallPreference() {
        // The last expression joins the three read-backs with commas, so "2,12,4" confirms all
        // three setters.
        assertEquals("2,12,4", script("var P = NpcPathfinding, n = event.npc;"
                + "P.setPathfindingMode(n, P.PATH_WALL); P.setTacticVariant(n, P.TACTIC_KITING); P.setWallPreference(n, 4);"
                + "[P.getPathfindingMode(n), P.getTacticVariant(n), P.getWallPreference(n)].join()"));
        assertEquals(2, ((IDataAIPathfinding) npc.ais).zenvania$getMode());
        assertEquals(12, ((ITacticsData) npc.ais).zenvania$getTactic());
        assertEquals(4, ((IDataAIPathfinding) npc.ais).zenvania$getWallPreference());
    }

    @Test
    void badValuesWrongWrappersAndOtherThreadsRaiseTheDocumentedErrors() {
        // Mode 8 and tactic 21 must be refused with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> script("NpcPathfinding.setPathfindingMode(event.npc, 8)"));
        assertThrows(IllegalArgumentException.class, () -> script("NpcPathfinding.setTacticVariant(event.npc, 21)"));
        // Builds an ICustomNpc from a script function that hands back a player instead of an NPC,
        // so the wrapper does not hold an NPC.
        assertThrows(IllegalArgumentException.class, () -> script("var W = Java.type('noppes.npcs.api.entity.ICustomNpc');"
                + "var player = new (Java.type('net.minecraft.server.level.ServerPlayer'))(event.npc.getMCEntity().level(), 'Steve', 4);"
                + "NpcPathfinding.getPathfindingMode(new W(function() { return player; }))"));
        // Runs with no NPC bound.
        assertThrows(IllegalArgumentException.class, () -> game.call(() -> ScriptContainer.run("NpcPathfinding.getTacticVariant(event.npc)", null)));
        // Called from the test thread, not through game.call, so the thread check must fail.
        assertThrows(IllegalStateException.class, () -> ScriptContainer.run("NpcPathfinding.getPathfindingMode(event.npc)", npc));
        // None of the failing calls may have changed the mode from 0.
        assertEquals(0, ((IDataAIPathfinding) npc.ais).zenvania$getMode());
    }

    @Test
    void settingTheTacticReleasesTheOldStateAndRebuildsTheAiOnTheNextTick() {
        EntityCustomNpc other = game.spawn(6.5, 1, 6.5, 0);
        BlockPos tile = new BlockPos(5, 1, 5);
        game.ticks(1);
        // Puts the NPC into a flanking state with a target and a reserved tile, as a running
        // tactic would.
        game.run(() -> {
            TacticsState state = TacticsRuntime.state(npc);
            state.target = UUID.randomUUID();
            state.active = TacticType.FLANKING;
            TacticalPositions.reserve(npc, tile);
        });
        // While the tile is held, another NPC asking for it must be given some other tile.
        assertNotEquals(tile, game.call(() -> TacticalPositions.resolve(other, Vec3.atBottomCenterOf(tile), false)));
        // Setting the tactic must clear the target, fall back to ASSAULT and release the
        // reservation, all before the next tick.
        script("NpcPathfinding.setTacticVariant(event.npc, NpcPathfinding.TACTIC_EVASIVE)");
        assertNull(TacticsRuntime.state(npc).target);
        assertEquals(TacticType.ASSAULT, TacticsRuntime.state(npc).active);
        assertEquals(tile, game.call(() -> TacticalPositions.resolve(other, Vec3.atBottomCenterOf(tile), false)));
        // The flag stays set until the next tick rebuilds the AI, which then reports tactic 11.
        assertTrue(npc.updateAI);
        game.ticks(1);
        assertFalse(npc.updateAI);
        assertEquals(11, ((ITacticsData) npc.ais).zenvania$getTactic());
    }
}
