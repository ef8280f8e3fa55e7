package top.zenvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import noppes.npcs.entity.EntityCustomNpc;

import top.zenvania.pathfinding.EnhancedPathNavigator;

class ModStartTest {
    @Test
    void loaderStartsTheModAndAnEnhancedNpcSwitchesNavigator() throws Exception {
        Harness.loader();
        assertTrue(Files.exists(Harness.loader().configFile("zenvania-common.toml")));
        Harness game = Harness.start();
        game.floor(16);
        EntityCustomNpc npc = game.spawn(4.5, 1, 4.5, 1);
        game.ticks(2);
        assertTrue(npc.getNavigation() instanceof EnhancedPathNavigator);
        assertEquals(1, game.server.getTickCount() > 0 ? 1 : 0);
        game.stop();
    }
}
