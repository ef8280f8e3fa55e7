/*
 * Moves a navigating NPC toward the route's next position on each call. Non-wall steps go to the
 * move control. Wall steps attach the NPC through AttachmentState, or else compute a direct climb
 * velocity. climbMotion keeps that velocity so applyPostAiMovement can apply it again.
 */
package top.zenvania.pathfinding;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.attachment.AttachmentState;
import top.zenvania.attachment.SupportDirection;

final class WallMovementController {
    /**
     * climbMotion is null whenever no direct motion is set.
     */
    private final EnhancedPathNavigator navigation; private final EntityNPCInterface npc; private final TerrainSampler terrain; private Vec3 climbMotion;
    WallMovementController(EnhancedPathNavigator navigation,EntityNPCInterface npc,TerrainSampler terrain){this.navigation=navigation;this.npc=npc;this.terrain=terrain;}
    void reset(){climbMotion=null;} boolean directMovement(){return climbMotion!=null||AttachmentState.of(npc).attached();}
    /**
     * The boosted speed is moveSpeed times 1.15, capped at 1.15: 0.5 gives 0.575.
     */
    void follow(){reset();Vec3 target=navigation.nextPosition();if(navigation.nextAction()!=PlannedRoute.Action.WALL){boolean boost=navigation.maySprint();npc.setSprinting(boost);double multiplier=boost?1.15:1.0;npc.getMoveControl().setWantedPosition(target.x,target.y,target.z,Math.min(boost?1.15:1.0,navigation.moveSpeed()*multiplier));return;}
        // An attachment facing the wrong way is rebuilt. A failed attach or drive, or being
        // airborne with no wall, triggers recoverJump.
        BlockPos npcPos=navigation.currentFeetPos();Direction face=terrain.wallDirection(npcPos);if(face==null)face=terrain.wallDirection(npcPos.below());if(face==null&&!npc.onGround()){navigation.recoverJump(null,null);return;} if(face!=null){AttachmentState attachment=AttachmentState.of(npc);SupportDirection support=SupportDirection.from(face.getOpposite());BlockPos wall=terrain.wallSupportBlock(npcPos,face);if(attachment.attached()&&attachment.up()!=support)attachment.detach();if(!attachment.attached()&&!attachment.attachFromWallAnchor(support,npc.position(),wall)){navigation.recoverJump(null,null);return;}if(attachment.attached()&&attachment.up()==support){if(!attachment.drive(target,support,navigation.moveSpeed()))navigation.recoverJump(null,null);climbMotion=attachment.motion();return;}}
        npc.setSprinting(false);double dx=target.x-npc.getX(),dz=target.z-npc.getZ(),dy=target.y-npc.getBoundingBox().minY;double horizontal=Math.sqrt(dx*dx+dz*dz);double horizontalSpeed=Math.min(.12,horizontal*.4);double moveX=horizontal>1.0E-4?dx/horizontal*horizontalSpeed:0,moveZ=horizontal>1.0E-4?dz/horizontal*horizontalSpeed:0,moveY;
        // A standable next node more than 0.35 away and not lower makes the NPC exit, rising
        // first. Otherwise movement is capped at 0.16 per tick upward and 0.12 downward, so a
        // target 1 straight up gives 0.16. Sprinting multiplies the motion by 1.3.
        boolean ledgeExit=terrain.standable(navigation.getPath().getNextNodePos(),false)&&horizontal>.35&&target.y>npc.getBoundingBox().minY-.1,shouldExit;if(ledgeExit){shouldExit=true;moveY=Mth.clamp((dy+.08)*.5,-.12,.16);}else{double length=Math.sqrt(horizontal*horizontal+dy*dy);double speedLimit=dy<0?.12:.16;double factor=length<1e-4?0:Math.min(.4,speedLimit/length);shouldExit=false;moveX=dx*factor;moveY=dy*factor;moveZ=dz*factor;} if(shouldExit&&npc.getBoundingBox().minY<target.y+.02){moveX=0;moveZ=0;} double sprint=navigation.maySprint()?1.3:1.0;climbMotion=new Vec3(moveX*sprint,moveY*sprint,moveZ*sprint);applyClimb();}
    private void applyClimb(){navigation.haltMovement();npc.setSprinting(navigation.maySprint()&&climbMotion.lengthSqr()>1.0E-6);npc.setDeltaMovement(climbMotion);npc.fallDistance=0;npc.hasImpulse=true;}
    void hold(){if(AttachmentState.of(npc).attached()){reset();AttachmentState.of(npc).setMotion(Vec3.ZERO);return;}climbMotion=Vec3.ZERO;applyClimb();} void applyPostAiMovement(){npc.setSprinting(navigation.maySprint()&&climbMotion!=null&&climbMotion.lengthSqr()>1.0E-6);if(AttachmentState.of(npc).attached())npc.setJumping(false);if(climbMotion!=null)applyClimb();}
}
