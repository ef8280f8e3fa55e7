package top.zenvania.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.ai.EntityAIAttackTarget;
import noppes.npcs.client.renderer.RenderNPCInterface;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.EntityProjectile;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import top.zenvania.Harness;
import top.zenvania.api.AttachmentApi;
import top.zenvania.api.LocalDimensions;
import top.zenvania.pathfinding.IDataAIPathfinding;

/** Wall mode 2: NPCs climbing walls and ceilings, attached to the surface. */
class WallModeTest {
    /** A floor with a solid 3x3 tower x 10..12, z 10..12, y 1..5; the NPC in mode 2 is sent onto its top. */
    private static EntityCustomNpc towerClimber(Harness game, boolean sprint) {
        game.floor(24);
        game.fill(10, 1, 10, 12, 5, 12, Blocks.STONE);
        EntityCustomNpc npc = game.spawn(4.5, 1, 11.5, 2);
        game.run(() -> data(npc).zenvania$setAllowSprint(sprint));
        game.ticks(2);
        game.run(() -> npc.getNavigation().moveTo(11.5, 6, 11.5, 1.0));
        return npc;
    }

    private static IDataAIPathfinding data(EntityNPCInterface npc) {
        return (IDataAIPathfinding) npc.ais;
    }

    @SuppressWarnings("unchecked")
    private static byte frame(EntityNPCInterface npc) throws ReflectiveOperationException {
        for (Field field : EntityNPCInterface.class.getDeclaredFields()) {
            if (field.getType() == EntityDataAccessor.class && field.getName().contains("frame")) {
                field.setAccessible(true);
                return npc.getEntityData().get((EntityDataAccessor<Byte>) field.get(null));
            }
        }
        throw new AssertionError("no frame accessor");
    }

    @Test
    void climbsTheWallOfATowerToTheTargetOnTop() throws Exception {
        Harness game = Harness.start();
        game.floor(24);
        game.fill(10, 1, 10, 12, 5, 12, Blocks.STONE);
        EntityCustomNpc npc = game.spawn(4.5, 1, 11.5, 2);
        EntityCustomNpc target = game.spawn(11.5, 6, 11.5, 0);
        game.ticks(2);
        game.run(() -> npc.setTarget(target));
        AttachmentState state = AttachmentState.of(npc);
        game.until(600, state::sideways);
        game.ticks(3);
        // The head looks up and south, the body keeps the turn the climb gives it.
        game.run(() -> npc.getLookControl().setLookAt(npc.getX(), npc.getEyeY() + 10, npc.getZ() + 10, 360, 90));
        game.ticks(1);
        game.run(() -> {
            assertEquals(SupportDirection.WEST, state.up());
            // The body lies along the normal: 1.8 along x out of the wall face x = 10, 0.6 tall.
            AABB box = npc.getBoundingBox();
            assertEquals(10.0, box.maxX, 0.01);
            assertEquals(1.8, box.getXsize(), 1e-4);
            assertEquals(0.6, box.getYsize(), 1e-4);
            Vec3 eye = npc.position().add(-1.8 * 0.85, 0, 0);
            assertTrue(eye.distanceTo(npc.getEyePosition()) < 1e-6);
            assertTrue(eye.distanceTo(npc.getEyePosition(1.0F)) < 1e-6);
            assertEquals(eye.y, npc.getEyeY(), 1e-6);
            // The view vector is the local one turned into the frame: local (x, y, z) -> world (-y, x, z).
            double pitch = Math.toRadians(npc.getXRot()), yaw = Math.toRadians(-npc.getYHeadRot());
            Vec3 local = new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
            assertTrue(new Vec3(-local.y, local.x, local.z).distanceTo(npc.getViewVector(1.0F)) < 1e-5);
            // Up the wall is local +x: the body faces -90 degrees whatever the head does.
            assertEquals(-90.0F, npc.yBodyRot, 0.01F);
            assertFalse(npc.isSprinting());
            // A sprint asked for without the sprint setting, as CustomNPCs' sprint goal asks, adds no speed either.
            double speed = npc.getAttributeValue(Attributes.MOVEMENT_SPEED);
            npc.setSprinting(true);
            assertFalse(npc.isSprinting());
            assertEquals(speed, npc.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        });
        assertEquals(SupportDirection.WEST.ordinal() + 1, frame(npc));
        // It climbs into reach and strikes.
        game.until(400, () -> target.getHealth() < target.getMaxHealth());
        game.stop();
    }

    @Test
    void crossesACeilingWhereTheRouteNeedsIt() {
        // A 3x3 pillar under an 11x11 roof plate: the top is reached only along the plate's underside.
        Harness game = Harness.start();
        game.floor(24);
        game.fill(10, 1, 10, 12, 5, 12, Blocks.STONE);
        game.fill(6, 6, 6, 16, 6, 16, Blocks.STONE);
        EntityCustomNpc npc = game.spawn(3.5, 1, 11.5, 2);
        game.ticks(2);
        game.run(() -> npc.getNavigation().moveTo(11.5, 7, 11.5, 1.0));
        Set<SupportDirection> seen = EnumSet.noneOf(SupportDirection.class);
        AttachmentState state = AttachmentState.of(npc);
        game.until(1500, () -> {
            if (state.attached()) seen.add(state.up());
            return npc.getNavigation().isDone();
        });
        assertTrue(seen.contains(SupportDirection.DOWN), seen.toString());
        assertTrue(npc.position().distanceTo(new Vec3(11.5, 7, 11.5)) < 1.0, npc.position().toString());
        game.stop();
    }

    /** Whether an NPC with this wall preference climbs a 2-high wall x = 12, z = 0..wallEnd, or walks round it. */
    private static boolean climbsOver(int wallEnd, int preference) {
        Harness game = Harness.start();
        game.fill(0, 0, 0, 23, 0, 23, Blocks.STONE);
        game.fill(12, 1, 0, 12, 2, wallEnd, Blocks.STONE);
        EntityCustomNpc npc = game.spawn(6.5, 1, 0.5, 2);
        game.run(() -> data(npc).zenvania$setWallPreference(preference));
        game.ticks(2);
        game.run(() -> npc.getNavigation().moveTo(18.5, 1, 0.5, 1.0));
        boolean[] climbed = {false};
        game.until(600, () -> {
            climbed[0] |= AttachmentState.of(npc).sideways();
            return npc.getNavigation().isDone();
        });
        assertTrue(npc.position().distanceTo(new Vec3(18.5, 1, 0.5)) < 0.5, npc.position().toString());
        game.stop();
        return climbed[0];
    }

    @Test
    void wallPreferenceChangesTheRouteTaken() {
        // 1 keeps a floor route that 2 would trade for the climb; 2 weighs wall steps up, 3 floor
        // steps; 4 climbs even where a short way round exists.
        assertFalse(climbsOver(6, 1));
        assertTrue(climbsOver(6, 2));
        assertFalse(climbsOver(5, 2));
        assertTrue(climbsOver(5, 3));
        assertFalse(climbsOver(3, 3));
        assertTrue(climbsOver(3, 4));
    }

    @Test
    void sprintsOnTheWallWithTheSprintSetting() {
        Harness game = Harness.start();
        EntityCustomNpc npc = towerClimber(game, true);
        game.until(600, AttachmentState.of(npc)::sideways);
        game.ticks(3);
        game.run(() -> assertTrue(npc.isSprinting()));
        game.stop();
    }

    @Test
    void detachesWhenResetTheModeSwitchedOffOrTheSupportRemoved() throws Exception {
        Harness game = Harness.start();
        EntityCustomNpc npc = towerClimber(game, false);
        AttachmentState state = AttachmentState.of(npc);
        game.until(600, () -> state.sideways() && npc.getY() > 3.5);
        game.run(npc::reset);
        assertFalse(state.attached());
        // Let go high on the wall, it falls rather than hangs, and climbs again from the floor.
        game.until(40, npc::onGround);
        game.run(() -> npc.getNavigation().moveTo(11.5, 6, 11.5, 1.0));
        game.until(600, state::sideways);
        game.run(() -> data(npc).zenvania$setMode(1));
        game.ticks(1);
        assertFalse(state.attached());
        assertEquals(0, frame(npc));
        assertEquals(1.8, npc.getBoundingBox().getYsize(), 1e-4);
        game.run(() -> data(npc).zenvania$setMode(2));
        game.ticks(2);
        // Released beside the wall in mid-air, it drops to the floor and climbs again.
        game.run(() -> npc.getNavigation().moveTo(11.5, 6, 11.5, 1.0));
        game.until(600, state::sideways);
        game.fill(10, 1, 10, 12, 5, 12, Blocks.AIR);
        game.ticks(1);
        assertFalse(state.attached());
        game.until(100, npc::onGround);
        game.stop();
    }

    @Test
    void knockbackWhileAttachedIsKeptAsAnImpulseAndTheNavigatorTold() {
        Harness game = Harness.start();
        EntityCustomNpc npc = towerClimber(game, false);
        AttachmentState state = AttachmentState.of(npc);
        game.until(600, state::sideways);
        double z = npc.getZ();
        game.run(() -> {
            npc.knockback(0.1, 0, 1);
            assertTrue(state.knockbackPending());
            assertNull(npc.getNavigation().getPath());
        });
        game.ticks(10);
        // Pushed along the wall, still on it.
        assertTrue(state.sideways());
        assertTrue(npc.getZ() < z - 0.4, "z " + npc.getZ());
        // A blow away from the wall tears it off; it lands and climbs again.
        game.run(() -> npc.knockback(0.5, 1, 0));
        game.ticks(1);
        assertFalse(state.attached());
        game.until(600, () -> npc.getNavigation().isDone());
        assertTrue(npc.position().distanceTo(new Vec3(11.5, 6, 11.5)) < 0.5, npc.position().toString());
        game.stop();
    }

    @Test
    void theAttachmentIsSavedWithTheNpcAndRestoredAfterARestart() {
        Harness game = Harness.start();
        EntityCustomNpc npc = towerClimber(game, false);
        game.until(600, AttachmentState.of(npc)::sideways);
        Vec3 at = npc.position();
        game.stop();
        Harness again = game.restart();
        again.floor(24);
        again.fill(10, 1, 10, 12, 5, 12, Blocks.STONE);
        EntityNPCInterface loaded = again.call(() -> (EntityNPCInterface) again.level.getAllEntities().stream()
                .filter(e -> e instanceof EntityNPCInterface).findFirst().orElseThrow());
        AttachmentState state = AttachmentState.of(loaded);
        assertTrue(state.attached());
        assertEquals(SupportDirection.WEST, state.up());
        assertTrue(at.distanceTo(loaded.position()) < 1e-6);
        assertEquals(1.8, loaded.getBoundingBox().getXsize(), 1e-4);
        // The restored pose is valid: it holds on the wall.
        again.ticks(5);
        assertTrue(state.sideways());
        again.stop();
    }

    @Test
    void attachmentApiAnswersFromTheNpcsState() {
        Harness game = Harness.start();
        EntityCustomNpc npc = towerClimber(game, false);
        game.until(600, AttachmentState.of(npc)::sideways);
        game.ticks(6);
        game.run(() -> {
            assertTrue(AttachmentApi.isAttached(npc));
            assertEquals(Direction.WEST, AttachmentApi.getSupportNormal(npc));
            assertTrue(AttachmentApi.getRenderRotation(npc, 0.0F).equals(SupportGeometry.rotation(SupportDirection.WEST), 1e-5F));
            assertEquals(new LocalDimensions(0.6, 1.8, 0.6), round(AttachmentApi.getLocalDimensions(npc, Pose.STANDING)));
            assertEquals(new LocalDimensions(0, 0, 0), AttachmentApi.getLocalDimensions(null, Pose.STANDING));
            assertFalse(AttachmentApi.isAttached(null));
            assertNull(AttachmentApi.getSupportNormal(null));
            // A kept attachment no longer counts once the NPC leaves mode 2.
            npc.ais.movementType = 1;
            assertFalse(AttachmentApi.isAttached(npc));
            assertNull(AttachmentApi.getSupportNormal(npc));
        });
        game.stop();
    }

    private static LocalDimensions round(LocalDimensions d) {
        return new LocalDimensions(Math.round(d.width() * 1e4) / 1e4, Math.round(d.height() * 1e4) / 1e4, Math.round(d.depth() * 1e4) / 1e4);
    }

    @Test
    void sidewaysNpcFightsFromItsBodyAndEyeAndItsNameTagStaysUpright() {
        Harness game = Harness.start();
        EntityCustomNpc npc = towerClimber(game, false);
        AttachmentState state = AttachmentState.of(npc);
        game.until(600, state::sideways);
        game.ticks(6);
        // A target 2.5 blocks from the NPC's feet but 0.4 from its body, which lies along -x.
        EntityCustomNpc target = game.spawn(7.5, npc.getY(), 11.5, 0);
        game.run(() -> {
            assertTrue(npc.isInRange(target, 1.0));
            assertFalse(npc.isInRange(target, 0.3));
            EntityAIAttackTarget melee = new EntityAIAttackTarget(npc);
            npc.setTarget(target);
            assertTrue(melee.canUse());
            melee.tick();
            assertTrue(target.getHealth() < target.getMaxHealth());
            EntityProjectile shot = npc.shoot(target.getX(), target.getY() + 0.9, target.getZ(), 100, new ItemStack("minecraft:arrow"), false);
            assertTrue(state.eyePosition().distanceTo(shot.position()) < 1e-6);
            assertTrue(shot.getDeltaMovement().x < 0);
            PoseStack pose = new PoseStack();
            pose.mulPose(SupportGeometry.rotation(SupportDirection.WEST));
            RenderNPCInterface renderer = new RenderNPCInterface();
            renderer.cameraOrientation = new Quaternionf().rotationY(0.7F);
            renderer.renderLivingLabel(npc, pose, null, 0);
            // Label at the local height (1.8 + 0.5) out along the normal, turned only by the camera.
            assertTrue(new Vector3f(-2.3F, 0, 0).distance(renderer.lastLabelPosition) < 1e-4, renderer.lastLabelPosition.toString());
            assertTrue(renderer.lastLabelMatrix.getNormalizedRotation(new Quaternionf()).equals(renderer.cameraOrientation, 1e-5F));
        });
        game.stop();
    }

    @Test
    void eachSupportsRenderRotationMatchesItsPhysicsFrame() {
        for (SupportDirection up : SupportDirection.values()) {
            assertEquals(-1, up.dot(up.opposite()));
            assertEquals(up, SupportDirection.from(up.direction()));
            assertEquals(new SupportDirection.Point(up.x, up.y, up.z), new SupportDirection.Point(
                    up.direction().getStepX(), up.direction().getStepY(), up.direction().getStepZ()));
            assertTrue(SupportGeometry.rotation(up).transform(new Vector3f(0, 1, 0)).distance(up.x, up.y, up.z) < 1e-6F);
            for (int[] a : new int[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}) {
                // Local right, normal and forward land where the model's rotation puts them.
                Vector3f turned = SupportGeometry.rotation(up).transform(new Vector3f(a[0], a[1], a[2]));
                SupportDirection.Point w = up.toWorld(a[0], a[1], a[2]);
                assertTrue(turned.distance((float) w.x(), (float) w.y(), (float) w.z()) < 1e-6F, up + " " + turned);
                SupportDirection.Point back = up.toLocal(w.x(), w.y(), w.z());
                assertEquals(0, Math.abs(back.x() - a[0]) + Math.abs(back.y() - a[1]) + Math.abs(back.z() - a[2]), 1e-12);
            }
        }
    }
}
