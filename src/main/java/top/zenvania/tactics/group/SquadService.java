/*
 * Groups tactics-enabled NPCs into squads and caches each squad in one static map shared by all
 * callers. membership is the entry point: it drops squads not rebuilt within 60 ticks, then finds
 * or joins a matching squad, or rebuilds it by scanning nearby eligible NPCs, electing a leader
 * and fixing heading, shape, spacing and slot order. It then returns a Membership snapshot.
 * position, assembled and ambushTriggered read that snapshot or the map, so they see whatever the
 * latest membership call stored.
 */
package top.zenvania.tactics.group;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.pathfinding.GroundSurface;
import top.zenvania.tactics.ITacticsData;
import top.zenvania.tactics.TacticType;
import top.zenvania.tactics.TacticalContext;
import top.zenvania.tactics.TacticalPositions;
import top.zenvania.tactics.TacticsRuntime;
import top.zenvania.tactics.TacticsState;
import top.zenvania.tactics.WeaponRole;
import top.zenvania.traffic.TrafficController;

public final class SquadService {
    /**
     * cohort holds the creating NPC's UUID, so keys that match on every other field can still be
     * separate map entries.
     */
    private record Key(ResourceLocation dimension, int faction, int squad, UUID target, boolean formation, UUID cohort) {
        /**
         * cohort is left out, so squads created by different NPCs under otherwise equal keys match
         * one another.
         */
        boolean matches(Key other) { return dimension.equals(other.dimension) && faction == other.faction && squad == other.squad && Objects.equals(target, other.target) && formation == other.formation; }
    }
    /**
     * members is in slot order for formation squads and in UUID order otherwise; created is the
     * tick of the last rebuild and shapeChanged the tick the current shape was first chosen.
     */
    private record Squad(List<UUID> members, UUID leader, Formation.Shape shape, Vec3 approach, Vec3 targetPosition, double spacing, int flankSide, long shapeChanged, long created) {}
    public record Membership(int members, int slot, UUID leader, double leaderHealth, boolean leaderUnit, Formation.Shape shape, Vec3 approach, double spacing, int flankSide) {}
    /**
     * Insertion order matters: when the cap is reached, the oldest-inserted squad is evicted
     * first.
     */
    private static final LinkedHashMap<Key, Squad> SQUADS = new LinkedHashMap<>();
    private SquadService() {}

    public static Membership membership(EntityNPCInterface npc, int squad) {
        // Only an explicitly selected FORMATION tactic counts here; an AUTO tactic whose active
        // tactic is FORMATION does not.
        return membership(npc, squad, ((ITacticsData) npc.ais).zenvania$getTactic() == TacticType.FORMATION.id());
    }
    public static Membership membership(EntityNPCInterface npc, int squad, boolean formation) {
        ServerLevel level = (ServerLevel) npc.level(); long time = level.getGameTime();
        // Formation keys carry no target, so formation NPCs group regardless of what they are
        // fighting.
        UUID target = !formation && npc.getTarget() != null ? npc.getTarget().getUUID() : null;
        Key requested = new Key(level.dimension().location(), npc.getFaction().id, squad, target, formation, npc.getUUID());
        // Rebuilding resets created, so a squad survives only while some member keeps calling
        // within 60 ticks.
        SQUADS.entrySet().removeIf(e -> time - e.getValue().created() > 60);
        Key found = SQUADS.entrySet().stream().filter(e -> e.getKey().matches(requested) && e.getValue().members().contains(npc.getUUID())).map(Map.Entry::getKey).findFirst().orElse(null);
        // If no matching squad already lists this NPC, it joins the first matching squad with
        // fewer than 32 members whose loaded, eligible leader is within 72 blocks (formation) or
        // 32 blocks.
        if (found == null) found = SQUADS.entrySet().stream().filter(e -> {
            if (!e.getKey().matches(requested) || e.getValue().members().size() >= 32) return false;
            Entity leaderEntity = level.getEntity(e.getValue().leader());
            return leaderEntity instanceof EntityNPCInterface leaderNpc && eligible(leaderNpc, requested) && leaderNpc.distanceToSqr(npc) <= (formation ? 72 * 72 : 32 * 32);
        }).map(Map.Entry::getKey).findFirst().orElse(null);
        Key key = found == null ? requested : found;
        Squad squadData = SQUADS.get(key);
        // A rebuild is needed when there is no squad, the NPC is not listed, the data is 20 or
        // more ticks old, or the leader is unloaded or no longer eligible.
        if (squadData == null || !squadData.members().contains(npc.getUUID()) || time - squadData.created() >= 20 || !(level.getEntity(squadData.leader()) instanceof EntityNPCInterface leader) || !eligible(leader, key)) {
            // Rebuild around the previous leader while it is still eligible, otherwise around this NPC.
            EntityNPCInterface scanCenter = squadData != null && level.getEntity(squadData.leader()) instanceof EntityNPCInterface oldLeader && eligible(oldLeader, key) ? oldLeader : npc;
            // NPCs already listed in another matching squad under a different key are skipped, so
            // no NPC belongs to two such squads.
            List<EntityNPCInterface> members = level.getEntitiesOfClass(EntityNPCInterface.class, scanCenter.getBoundingBox().inflate(formation ? 72 : 32), other -> eligible(other, key) && SQUADS.entrySet().stream().noneMatch(e -> e.getKey().matches(key) && !e.getKey().equals(key) && e.getValue().members().contains(other.getUUID())));
            if (!members.contains(npc)) members.add(npc);
            // Sorting by UUID makes the member order independent of scan order, so the truncation
            // below and the non-formation slots stay stable between rebuilds.
            members.sort(Comparator.comparing(Entity::getUUID));
            // The 32 lowest UUIDs are kept, but the caller replaces the last one so it always
            // belongs to the squad it asked about.
            if (members.size() > 32) { members = new ArrayList<>(members.subList(0, 32)); if (!members.contains(npc)) members.set(31, npc); }
            double centerX = members.stream().mapToDouble(Entity::getX).average().orElse(npc.getX());
            double centerZ = members.stream().mapToDouble(Entity::getZ).average().orElse(npc.getZ());
            UUID previous = squadData == null ? null : squadData.leader();
            // Highest score wins. Path-following formation NPCs get +2, and the previous leader
            // gets +0.8 to damp flip-flopping: a previous leader scoring 5.0 against a challenger
            // at 5.5 ends at 5.8 and keeps the role.
            EntityNPCInterface elected = members.stream().max(Comparator
                    .comparingDouble((EntityNPCInterface other) -> Formation.leaderScore(other.getHealth() / Math.max(1F, other.getMaxHealth()),
                            WeaponRole.classify(other.inventory.getProjectile() != null, other.stats.ranged.getMeleeRange()),
                            Math.hypot(other.getX() - centerX, other.getZ() - centerZ), other.hurtTime > 0)
                            + (formation && other.ais.getMovingType() == 2 && other.ais.getMovingPath().size() > 1 ? 2 : 0) + (other.getUUID().equals(previous) ? 0.8 : 0))).orElse(npc);
            Vec3 targetPosition = headingTarget(elected, squadData);
            // approach is the horizontal unit vector from the heading target back toward the
            // leader: a leader at (0,0,0) heading for (10,0,0) gives (-1,0,0).
            Vec3 approach = elected.position().subtract(targetPosition).multiply(1, 0, 1).normalize();
            if (approach.lengthSqr() < 0.01) approach = elected.getLookAngle().multiply(-1, 0, -1).normalize();
            if (approach.lengthSqr() < 0.01) approach = new Vec3(0, 0, 1);
            // With the same leader and a heading target that moved less than 3 blocks, the old
            // heading is kept so the formation does not jitter.
            if (squadData != null && squadData.leader().equals(elected.getUUID()) && squadData.targetPosition().distanceToSqr(targetPosition) < 9) { approach = squadData.approach(); targetPosition = squadData.targetPosition(); }
            Formation.Shape shape = formationShape(elected, members.size(), time, approach);
            long shapeChanged = time;
            // A new shape is held back for 60 ticks after the last change, except COLUMN, which
            // applies at once.
            if (squadData != null && squadData.leader().equals(elected.getUUID()) && shape != Formation.Shape.COLUMN && time - squadData.shapeChanged() < 60) shape = squadData.shape();
            // shapeChanged keeps the old tick while the shape stays the same, so the 60-tick hold
            // counts from the real change.
            if (squadData != null && squadData.shape() == shape) shapeChanged = squadData.shapeChanged();
            // Spacing is the widest member's width plus its comfort distance, never below 1.
            double spacing = Math.max(1, members.stream().mapToDouble(other -> other.getBbWidth() + TrafficController.comfort(other)).max().orElse(2));
            List<UUID> ids = members.stream().map(Entity::getUUID).toList();
            if (formation) {
                // An unchanged leader, shape and member set reuses the old slot order, so
                // followers do not swap slots on every rebuild.
                if (squadData != null && squadData.leader().equals(elected.getUUID()) && squadData.shape() == shape && squadData.members().size() == ids.size() && squadData.members().containsAll(ids)) ids = squadData.members();
                else {
                    double[] x = members.stream().mapToDouble(Entity::getX).toArray();
                    double[] z = members.stream().mapToDouble(Entity::getZ).toArray();
                    // The returned array lists member indices in slot order, which the loop below
                    // turns into UUIDs.
                    int[] order = Formation.assign(x, z, members.indexOf(elected), shape, approach.x, approach.z, spacing);
                    List<UUID> assigned = new ArrayList<>();
                    for (int index : order) assigned.add(members.get(index).getUUID());
                    ids = List.copyOf(assigned);
                }
            }
            // The flank side is picked at random when a squad is first built and carried over on
            // every rebuild.
            int flankSide = squadData == null ? (npc.getRandom().nextBoolean() ? 1 : -1) : squadData.flankSide();
            squadData = new Squad(ids, elected.getUUID(), shape, approach, targetPosition, spacing, flankSide, shapeChanged, time);
            // At most 64 squads. A new key evicts the oldest inserted entry first (LinkedHashMap
            // insertion order); a rebuild under its own key evicts nothing.
            if (SQUADS.size() >= 64 && !SQUADS.containsKey(key)) SQUADS.remove(SQUADS.keySet().iterator().next());
            SQUADS.put(key, squadData);
        }
        int slot = squadData.members().indexOf(npc.getUUID());
        // A caller missing from the member list is reported as the leader of a one-member squad.
        if (slot < 0) return new Membership(1, 0, npc.getUUID(), npc.getHealth() / Math.max(1F, npc.getMaxHealth()), true, squadData.shape(), squadData.approach(), squadData.spacing(), squadData.flankSide());
        if (!formation) {
            // Move the leader to slot 0 and shift the members listed before it back by one.
            int leaderSlot = squadData.members().indexOf(squadData.leader());
            if (slot == leaderSlot) slot = 0;
            else if (slot < leaderSlot) slot++;
        }
        // If the leader entity is not loaded, the caller's own health is reported and it is
        // flagged as the leader.
        EntityNPCInterface currentLeader = level.getEntity(squadData.leader()) instanceof EntityNPCInterface entity ? entity : npc;
        return new Membership(squadData.members().size(), slot, squadData.leader(), currentLeader.getHealth() / Math.max(1F, currentLeader.getMaxHealth()), currentLeader == npc,
                squadData.shape(), squadData.approach(), squadData.spacing(), squadData.flankSide());
    }

    private static boolean eligible(EntityNPCInterface npc, Key key) {
        // NPCs that are dead, removed, interacting, burning, flagged onAttack or using a non-zero
        // movementType never join a squad.
        if (!npc.isAlive() || npc.isRemoved() || npc.isInteracting() || npc.isOnFire() || npc.ais.onAttack != 0 || npc.ais.movementType != 0 || !(npc.ais instanceof ITacticsData data)) return false;
        if (data.zenvania$getSquad() != key.squad() || npc.getFaction().id != key.faction()) return false;
        TacticType selected = TacticType.byId(data.zenvania$getTactic());
        boolean formation = selected == TacticType.FORMATION || selected == TacticType.AUTO && TacticsRuntime.state(npc) != null && TacticsRuntime.state(npc).active == TacticType.FORMATION;
        // Formation keys need a formation tactic, explicit or active under AUTO; other keys need a
        // group tactic other than FORMATION aimed at the key's target.
        return key.formation() ? formation : selected.group() && selected != TacticType.FORMATION && npc.getTarget() != null && npc.getTarget().getUUID().equals(key.target());
    }

    private static Vec3 headingTarget(EntityNPCInterface leader, Squad squadData) {
        // Priority: a living target, then an unfinished navigation destination, then the current
        // moving-path point, then a point 8 blocks ahead.
        if (leader.getTarget() != null && leader.getTarget().isAlive()) return leader.getTarget().position();
        BlockPos destination = leader.getNavigation().getTargetPos();
        if (destination != null && !leader.getNavigation().isDone()) return GroundSurface.center(leader.level(), destination);
        if (leader.ais.getMovingType() == 2 && leader.ais.getMovingPath().size() > 1) { int[] point = leader.ais.getCurrentMovingPath(); return new Vec3(point[0] + 0.5, point[1], point[2] + 0.5); }
        // approach points away from the heading, so scaling it by -8 gives a point 8 blocks
        // forward.
        return leader.position().add(squadData != null && squadData.leader().equals(leader.getUUID()) ? squadData.approach().scale(-8) : leader.getLookAngle().multiply(1, 0, 1).scale(8));
    }

    /**
     * The slot comes from the snapshot and Y from the leader; no ground resolution happens here.
     */
    public static Vec3 position(EntityNPCInterface leader, Membership membership) {
        double[] p = Formation.position(leader.getX(), leader.getZ(), membership.approach().x, membership.approach().z, membership.shape(), membership.slot(), membership.spacing());
        return new Vec3(p[0], leader.getY(), p[1]);
    }

    public static boolean assembled(EntityNPCInterface leader, Membership membership) {
        return assembled(leader, membership, 1);
    }

    public static boolean assembled(EntityNPCInterface leader, Membership membership, double tolerance) {
        // Only the first squad with this leader and shape is checked. Followers from slot 1 on
        // must stand within tolerance of their resolved ground cell, and dead or unloaded
        // followers are skipped.
        for (Squad data : SQUADS.values()) if (data.leader().equals(membership.leader()) && data.shape() == membership.shape()) {
            for (int slot = 1; slot < data.members().size(); slot++) {
                Entity entity = ((ServerLevel) leader.level()).getEntity(data.members().get(slot));
                if (entity instanceof EntityNPCInterface follower && follower.isAlive()) {
                    double[] expected = Formation.position(leader.getX(), leader.getZ(), membership.approach().x, membership.approach().z, membership.shape(), slot, membership.spacing());
                    BlockPos resolved = TacticalPositions.resolve(follower, new Vec3(expected[0], leader.getY(), expected[1]), false);
                    if (follower.position().distanceToSqr(GroundSurface.center(follower.level(), resolved)) > tolerance * tolerance) return false;
                }
            }
            return true;
        }
        // With no matching squad, the group is treated as assembled.
        return true;
    }

    public static boolean ambushTriggered(EntityNPCInterface npc, Membership membership) {
        for (Squad data : SQUADS.values()) {
            if (!data.leader().equals(membership.leader())) continue;
            for (UUID id : data.members()) {
                Entity entity = ((ServerLevel) npc.level()).getEntity(id);
                // The caller must have a target, since its UUID is compared with each member's
                // ambush target.
                if (entity instanceof EntityNPCInterface member) { TacticsState state = TacticsRuntime.state(member); if (state != null && state.ambushTriggered && npc.getTarget().getUUID().equals(state.target)) return true; }
            }
        }
        return false;
    }

    private static Formation.Shape formationShape(EntityNPCInterface leader, int members, long time, Vec3 away) {
        LivingEntity target = leader.getTarget();
        Vec3 side = new Vec3(-away.z, 0, away.x); BlockPos feet = leader.blockPosition();
        // The formation counts as narrow if the cell 2 blocks to either side of the leader is not
        // standable.
        boolean narrow = !TacticalPositions.standable(leader, feet.offset((int) Math.round(side.x * 2), 0, (int) Math.round(side.z * 2)))
                || !TacticalPositions.standable(leader, feet.offset((int) Math.round(-side.x * 2), 0, (int) Math.round(-side.z * 2)));
        // -away points toward the heading target, so rough means the cell 3 blocks ahead is not
        // standable.
        boolean rough = !TacticalPositions.standable(leader, feet.offset((int) Math.round(-away.x * 3), 0, (int) Math.round(-away.z * 3)));
        double health = leader.getHealth() / Math.max(1F, leader.getMaxHealth());
        // Without a target, the shape is chosen as if the target had full health and stood 30
        // blocks away.
        return Formation.choose(new TacticalContext(WeaponRole.classify(leader.inventory.getProjectile() != null, leader.stats.ranged.getMeleeRange()), health,
                target == null ? 1 : target.getHealth() / Math.max(1F, target.getMaxHealth()), target == null ? 30 : leader.distanceTo(target), leader.stats.ranged.getRange(), leader.stats.ranged.getMeleeRange(),
                target != null && leader.getSensing().hasLineOfSight(target), leader.hurtTime > 0, false, members, 0, time, leader.getId(), health, narrow, rough));
    }
    /**
     * The map is static, so clearing it stops squads outliving the server that built them.
     */
    @SubscribeEvent public static void stopped(ServerStoppingEvent event) { SQUADS.clear(); }
}
