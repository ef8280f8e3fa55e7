/*
 * Bootstraps the mod: the constructor registers a hitbox modifier for NPCs attached to a wall or
 * ceiling, subscribes the pathfinding, flow-field, squad, tactical-position and traffic classes to
 * the game event bus, and registers the common config. Common setup and config load or reload
 * events each call NpcPathfindingConfig.refresh, so the static mirrors follow the file whenever it
 * changes.
 */
package top.zenvania;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

import top.cnpcplus.api.hitbox.NpcHitboxApi;
import top.cnpcplus.api.hitbox.NpcHitboxShape;
import top.zenvania.attachment.AttachmentState;
import top.zenvania.attachment.SupportGeometry;
import top.zenvania.pathfinding.AsyncPathService;
import top.zenvania.tactics.TacticalPositions;
import top.zenvania.tactics.flow.FlowFieldService;
import top.zenvania.tactics.group.SquadService;
import top.zenvania.traffic.TrafficController;

@Mod(ZenvaNia.MOD_ID)
public final class ZenvaNia {
    public static final String MOD_ID = "zenvania";
    public static final String NAME = "NPC Pathfinding Legacy";
    public static final String VERSION = "2.1.0";
    public static final Logger LOG = LogUtils.getLogger();

    public ZenvaNia(IEventBus modEventBus, ModContainer modContainer) {
        // The modifier returns null for any NPC that is not attached sideways. For a
        // sideways-attached NPC it supplies a box built at the origin from the effective hitbox
        // size, turned so that its height runs along the support normal.
        NpcHitboxApi.registerFinalDimensionsModifier(ResourceLocation.fromNamespaceAndPath(MOD_ID, "surface_attachment"), 1000, (npc, pose, size, dimensions) -> {
            AttachmentState state = AttachmentState.of(npc);
            if (!state.sideways()) {
                return null;
            }

            return new NpcHitboxShape(dimensions, SupportGeometry.box(Vec3.ZERO, state.up(), size.x(), size.y(), size.z()));
        });

        // Registering Class objects subscribes their static handler methods to the game event bus
        // rather than an instance.
        NeoForge.EVENT_BUS.register(AsyncPathService.class);
        NeoForge.EVENT_BUS.register(FlowFieldService.class);
        NeoForge.EVENT_BUS.register(SquadService.class);
        NeoForge.EVENT_BUS.register(TacticalPositions.class);
        NeoForge.EVENT_BUS.register(TrafficController.class);
        modContainer.registerConfig(ModConfig.Type.COMMON, NpcPathfindingConfig.SPEC);
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::onConfigLoad);
        modEventBus.addListener(this::onConfigReload);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // Refreshing here makes the logged limits reflect the loaded file instead of the field
        // defaults.
        NpcPathfindingConfig.refresh();
        LOG.info("[NPC Pathfinding Legacy] Loaded {}. Enhanced mode defaults to off; max {} A* searches/tick and {} nodes/search.", VERSION, NpcPathfindingConfig.maxEnhancedSearchesPerTick, NpcPathfindingConfig.maxSearchNodes);
    }

    private void onConfigLoad(ModConfigEvent.Loading event) {
        // Every mod config fires this event, so the identity check on the spec keeps other configs
        // from triggering a refresh.
        if (event.getConfig().getSpec() == NpcPathfindingConfig.SPEC) {
            NpcPathfindingConfig.refresh();
        }
    }

    private void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == NpcPathfindingConfig.SPEC) {
            NpcPathfindingConfig.refresh();
        }
    }
}
