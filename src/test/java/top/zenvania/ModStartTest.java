/*
 * Checks through the stub ModLoader that the mod is built, writes its common config file with
 * defaults, and logs its search limits on load. It then checks that edits to that file reach the
 * static fields of NpcPathfindingConfig on reload. Because those fields are static, the second
 * test always writes the defaults back and reloads in finally.
 */
package top.zenvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.world.level.block.Blocks;

import stubs.loader.ModLoader;

/** The mod starts through the loader, and its config file reaches it on load and reload. */
class ModStartTest {
    @Test
    void modStartsWithItsConfigAndLogsTheLimits() throws Exception {
        ModLoader loader = Harness.loader();
        assertTrue(loader.mods().stream().anyMatch(mod -> mod instanceof ZenvaNia));
        assertTrue(Files.readString(loader.configFile("zenvania-common.toml")).contains("maxSearchNodes = 1800"));
        // The limits in the log are the config defaults, which matches maxSearchNodes = 1800 in
        // the written file.
        assertTrue(Harness.LOAD_LOG.toString().contains("max 3 A* searches/tick and 1800 nodes/search"), Harness.LOAD_LOG::toString);
    }

    @Test
    void editedValuesReachTheModOnReloadAndBadOnesAreCorrected() throws Exception {
        ModLoader loader = Harness.loader();
        Path file = loader.configFile("zenvania-common.toml");
        String defaults = Files.readString(file);
        try {
            // Each replace matches the exact default text, so if a default line is written
            // differently that replace does nothing and an assertion below fails.
            Files.writeString(file, defaults.replace("enabled = true", "enabled = false")
                    .replace("maxDropHeight = 8", "maxDropHeight = 3")
                    .replace("maxSearchNodes = 1800", "maxSearchNodes = 50")
                    .replace("stuckTicks = 24", "stuckTicks = \"soon\"")
                    .replace("blockBlacklist = []", "blockBlacklist = [\" Minecraft:Magma_Block \"]"));
            loader.reloadConfigs();
            assertFalse(NpcPathfindingConfig.enabled);
            assertEquals(3, NpcPathfindingConfig.maxDropHeight);
            // The new value is 50, and the check expects 200, so 200 is the lower bound.
            assertEquals(200, NpcPathfindingConfig.maxSearchNodes, "out of range is clamped to the nearest bound");
            assertEquals(24, NpcPathfindingConfig.stuckTicks, "a value of the wrong type falls back to the default");
            // The entry has spaces and mixed case and still matches magma block, so blacklist ids
            // are matched after trimming and case folding.
            assertTrue(NpcPathfindingConfig.isBlacklisted(Blocks.MAGMA_BLOCK));
            assertFalse(NpcPathfindingConfig.isBlacklisted(Blocks.STONE));
            assertTrue(NpcPathfindingConfig.isWhitelisted(Blocks.LADDER));
        } finally {
            Files.writeString(file, defaults);
            loader.reloadConfigs();
        }
        // This runs after finally, so it checks that reloading the restored file turns enabled
        // back on and empties the blacklist.
        assertTrue(NpcPathfindingConfig.enabled);
        assertFalse(NpcPathfindingConfig.isBlacklisted(Blocks.MAGMA_BLOCK));
    }
}
