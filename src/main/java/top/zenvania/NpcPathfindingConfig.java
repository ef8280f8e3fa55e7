/*
 * Reads the mod's common config into static fields that the rest of the code reads directly, so
 * hot paths never query the config spec. The spec is built once from the define calls above it.
 * refresh copies each spec value into the public mirrors and rebuilds the block name sets, and
 * isBlacklisted and isWhitelisted match a block's registry name against those sets.
 */
package top.zenvania;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class NpcPathfindingConfig {
    /**
     * The spec entries are defined in field order during static initialisation, and SPEC is built
     * only after every define call has run, so a new entry must be declared above SPEC.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    private static final ModConfigSpec.BooleanValue ENABLED = BUILDER
        .comment("Master switch. Per-NPC enhanced mode still defaults to disabled.")
        .define("enabled", true);
    private static final ModConfigSpec.BooleanValue PREVENT_CHUNK_LOADS = BUILDER
        .comment("Compatibility setting. Asynchronous navigation always avoids unloaded chunks.")
        .define("preventChunkLoads", true);
    private static final ModConfigSpec.IntValue PATH_REUSE_TICKS = BUILDER
        .comment("Reuse a moving target path for this many ticks when the target barely moved.")
        .defineInRange("pathReuseTicks", 8, 1, 40);
    private static final ModConfigSpec.IntValue MAX_ENHANCED_SEARCHES_PER_TICK = BUILDER
        .comment("Server-wide asynchronous path requests started per tick; workers and snapshot capture are bounded.")
        .defineInRange("maxEnhancedSearchesPerTick", 3, 1, 32);
    private static final ModConfigSpec.IntValue MAX_SEARCH_NODES = BUILDER
        .comment("Maximum nodes visited by one enhanced A* calculation.")
        .defineInRange("maxSearchNodes", 1800, 200, 10000);
    private static final ModConfigSpec.IntValue MAX_DROP_HEIGHT = BUILDER
        .comment("Maximum downward transition considered by enhanced pathfinding.")
        .defineInRange("maxDropHeight", 8, 1, 24);
    private static final ModConfigSpec.IntValue STUCK_TICKS = BUILDER
        .comment("Ticks without meaningful movement before a local detour and repath.")
        .defineInRange("stuckTicks", 24, 10, 100);
    /**
     * The validator only checks that each entry is a String, so malformed names are accepted here
     * and simply never match a registry key.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCK_BLACKLIST = BUILDER
        .comment("Registry names that enhanced pathfinding must never enter or stand on.")
        .defineListAllowEmpty(List.of("blockBlacklist"), List.of(), o -> o instanceof String);
    private static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCK_WHITELIST = BUILDER
        .comment("Registry names treated as body-passable by enhanced pathfinding.")
        .defineListAllowEmpty(List.of("blockWhitelist"), List.of("minecraft:ladder", "minecraft:vine"), o -> o instanceof String);

    /**
     * Registered as the COMMON config by the mod constructor; the Loading and Reloading handlers
     * compare against this instance to pick out this mod's config.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * These mirrors hold the same defaults as the spec until refresh runs, so code that reads them
     * before the config loads sees the default values.
     */
    public static boolean enabled = true;
    public static boolean preventChunkLoads = true;
    public static int pathReuseTicks = 8;
    public static int maxEnhancedSearchesPerTick = 3;
    public static int maxSearchNodes = 1800;
    public static int maxDropHeight = 8;
    public static int stuckTicks = 24;

    /**
     * Both sets start empty, so every block is neither blacklisted nor whitelisted until the first
     * refresh.
     */
    private static Set<String> blacklist = Collections.emptySet();
    private static Set<String> whitelist = Collections.emptySet();

    private NpcPathfindingConfig() {
    }

    /**
     * The sets are replaced with new unmodifiable instances rather than mutated, so a reader
     * holding the old set keeps a consistent view.
     */
    public static void refresh() {
        enabled = ENABLED.get();
        preventChunkLoads = PREVENT_CHUNK_LOADS.get();
        pathReuseTicks = PATH_REUSE_TICKS.get();
        maxEnhancedSearchesPerTick = MAX_ENHANCED_SEARCHES_PER_TICK.get();
        maxSearchNodes = MAX_SEARCH_NODES.get();
        maxDropHeight = MAX_DROP_HEIGHT.get();
        stuckTicks = STUCK_TICKS.get();
        blacklist = normalize(BLOCK_BLACKLIST.get());
        whitelist = normalize(BLOCK_WHITELIST.get());
    }

    /**
     * The key is lowercased like the configured names, so a config entry " Minecraft:Ladder " and
     * the block key "minecraft:ladder" both end up as "minecraft:ladder" and match.
     */
    public static boolean isBlacklisted(Block block) {
        String key = registryName(block);
        return key != null && blacklist.contains(key);
    }

    public static boolean isWhitelisted(Block block) {
        String key = registryName(block);
        return key != null && whitelist.contains(key);
    }

    private static String registryName(Block block) {
        // A registry key prints as "namespace:path", the same form that config entries are written
        // in.
        return BuiltInRegistries.BLOCK.getKey(block).toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Null entries and entries that are blank after trimming are dropped, and duplicates that
     * differ only in case or surrounding spaces collapse into one element.
     */
    private static Set<String> normalize(List<? extends String> values) {
        Set<String> result = new HashSet<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            if (!normalized.isEmpty()) {
                result.add(normalized);
            }
        }
        return Collections.unmodifiableSet(result);
    }
}
