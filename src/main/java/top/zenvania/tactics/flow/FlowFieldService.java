/*
 * Gives NPCs a nearby waypoint toward a destination from cached 33 by 33 flow fields centred on an
 * anchor snapped to a 4-block grid. The first waypoint call for a key creates an empty entry, and
 * the per-tick handler fills its heights a few at a time. Once every height is filled, a later
 * waypoint call submits the FlowField build to one daemon thread and picks up the result when it
 * is done. All shared static state is handled on the server thread, because both entry points
 * return early elsewhere, and server stop cancels builds and resets it.
 */
package top.zenvania.tactics.flow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.NpcPathfindingConfig;
import top.zenvania.pathfinding.GroundSurface;
import top.zenvania.traffic.TrafficController;

/**
 * Body sizes enter the key as tenths rounded up, so NPCs of different size, faction or squad get
 * separate fields. The heights start as Integer.MIN_VALUE, meaning not standable, and cursor
 * counts how many have been sampled.
 */
public final class FlowFieldService { private static final int SIZE = 33; private record Key(ResourceLocation dimension,int faction,int squad,int x,int y,int z,int widthX,int widthZ,int height){} private static final class Work{final int[] heights=new int[SIZE*SIZE];int cursor;long touched;long created;Future<FlowField> future;FlowField field;Work(long t){created=t;touched=t;Arrays.fill(heights,Integer.MIN_VALUE);}}
    /**
     * The map is access-ordered, so its first key is the least recently used one, and that key is
     * evicted at 48 entries. sampled is reset whenever budgetTick differs from the current tick,
     * and nextField rotates the sampling across fields.
     */
    private static final Map<Key,Work> FIELDS=new LinkedHashMap<>(64,.75f,true);private static ThreadPoolExecutor executor;private static long budgetTick=Long.MIN_VALUE;private static int sampled,nextField;
    /**
     * Falls back to the destination whenever no usable field exists. An entry expires after 80
     * untouched ticks, or 200 ticks after its field was built. The anchor snaps to a 4-block cell
     * centre, so x = -3 gives floorDiv(-3,4) = -1, then -4 + 2 = -2. A rejected submit leaves the
     * entry to be retried, and a failed or cancelled build drops it. The walk follows up to five
     * next links. A point is refused if it makes no progress or lies within distance 3 of the
     * goal. It is also refused, with a separate anchor, if it is not closer to the destination
     * than the NPC.
     */
    private FlowFieldService(){} public static BlockPos waypoint(EntityNPCInterface npc,BlockPos destination,int squad){return waypoint(npc,destination,squad,destination);} public static BlockPos waypoint(EntityNPCInterface npc,BlockPos destination,int squad,BlockPos fieldAnchor){if(!(npc.level() instanceof ServerLevel level)||!level.getServer().isSameThread())return destination;if(TrafficController.avoidsFlow(npc))return destination;long tick=level.getServer().getTickCount();if(budgetTick!=tick){budgetTick=tick;sampled=0;}FIELDS.entrySet().removeIf(e->{boolean expired=tick-e.getValue().touched>80||e.getValue().field!=null&&tick-e.getValue().created>200;if(expired&&e.getValue().future!=null)e.getValue().future.cancel(true);return expired;});int gx=Math.floorDiv(fieldAnchor.getX(),4)*4+2;int gz=Math.floorDiv(fieldAnchor.getZ(),4)*4+2;var b=npc.getBoundingBox();var key=new Key(level.dimension().location(),npc.getFaction().id,squad,gx,fieldAnchor.getY(),gz,Math.max(1,(int)Math.ceil(b.getXsize()*10)),Math.max(1,(int)Math.ceil(b.getZsize()*10)),Math.max(1,(int)Math.ceil(b.getYsize()*10)));if(Math.abs(npc.getX()-gx)>15||Math.abs(npc.getZ()-gz)>15)return destination;var work=FIELDS.get(key);if(work==null){if(FIELDS.size()>=48){var oldest=FIELDS.keySet().iterator().next();var removed=FIELDS.remove(oldest);if(removed.future!=null)removed.future.cancel(true);}work=new Work(tick);FIELDS.put(key,work);}work.touched=tick;if(work.cursor==work.heights.length&&work.future==null&&work.field==null){if(executor==null){executor=new ThreadPoolExecutor(1,1,30,TimeUnit.SECONDS,new ArrayBlockingQueue<>(16),r->{var t=new Thread(r,"npc-flow-field");t.setDaemon(true);return t;});executor.allowCoreThreadTimeOut(true);}final int[] frozen=work.heights.clone();int goal=nearestGoal(frozen);try{work.future=executor.submit(()->new FlowField(SIZE,SIZE,frozen,goal));}catch(RejectedExecutionException full){return destination;}}if(work.future!=null&&work.future.isDone()){try{work.field=work.future.get();work.created=tick;}catch(InterruptedException e){Thread.currentThread().interrupt();}catch(ExecutionException|CancellationException e){FIELDS.remove(key);}work.future=null;}FlowField field=work.field;if(field==null)return destination;int x=(int)Math.floor(npc.getX())-gx+16,z=(int)Math.floor(npc.getZ())-gz+16,index=z*SIZE+x;if(x<0||x>=SIZE||z<0||z>=SIZE||field.next(index)<0)return destination;int initialIndex=index;for(int i=0;i<5;i++){int n=field.next(index);if(n<0||n==index)break;index=n;}if(index==initialIndex||field.distance(index)<3)return destination;BlockPos point=new BlockPos(gx-16+index%SIZE,field.height(index),gz-16+index/SIZE);if(!fieldAnchor.equals(destination)&&point.distSqr(destination)+1>=npc.position().distanceToSqr(Vec3.atBottomCenterOf(destination)))return destination;return point;}
    // Fills pending fields' height samples round-robin, limited to 192 samples per tick.
    @SubscribeEvent public static void tick(ServerTickEvent.Post event){MinecraftServer server=event.getServer();if(!server.isSameThread())return;long tick=server.getTickCount();if(budgetTick!=tick){budgetTick=tick;sampled=0;}var entries=new ArrayList<>(FIELDS.entrySet());int idle=0;while(!entries.isEmpty()&&sampled<192&&idle<entries.size()){var entry=entries.get(Math.floorMod(nextField++,entries.size()));var key=entry.getKey();var work=entry.getValue();if(work.cursor>=work.heights.length){idle++;continue;}ServerLevel level=server.getLevel(ResourceKey.create(Registries.DIMENSION,key.dimension()));if(level==null||tick-work.touched>80){idle++;continue;}int index=work.cursor++;work.heights[index]=sample(level,key.x()-16+index%SIZE,key.y(),key.z()-16+index/SIZE,key.widthX()/10.0,key.widthZ()/10.0,key.height()/10.0);sampled++;idle=0;}}
    /**
     * Scans only the central 9 by 9 cells for the standable cell nearest the centre (16,16) by
     * squared distance. A tie keeps the earlier cell in row-major order. With none found it
     * returns -1, and that yields a field where every next is -1.
     */
    private static int nearestGoal(int[] heights){int best=-1,score=Integer.MAX_VALUE;for(int z=12;z<=20;z++)for(int x=12;x<=20;x++){int index=z*SIZE+x,d=(x-16)*(x-16)+(z-16)*(z-16);if(heights[index]!=Integer.MIN_VALUE&&d<score){best=index;score=d;}}return best;}
    /**
     * Tries heights in the order desiredY, desiredY, +1, -1, +2, -2, +3, -3 and returns the first
     * that passes. It accepts a height when the block below is solid, sturdy on top, dry, and
     * neither blacklisted nor a listed hazard. The body box must also rise from
     * GroundSurface.bodyY by the given height without collisions, over loaded chunks, and with no
     * fluid at the feet. Otherwise it returns Integer.MIN_VALUE.
     */
    public static int sample(ServerLevel level,int x,int desiredY,int z,double widthX,double widthZ,double height){for(int d=0;d<=3;d++)for(int sign:new int[]{1,-1}){int y=desiredY+d*sign;var feet=new BlockPos(x,y,z);if(y<=level.getMinBuildHeight()||y+height>=level.getMaxBuildHeight()||!level.hasChunkAt(feet))continue;var below=feet.below();var support=level.getBlockState(below);if(!support.getFluidState().isEmpty()||support.getCollisionShape(level,below).isEmpty()||!support.isFaceSturdy(level,below,Direction.UP)||NpcPathfindingConfig.isBlacklisted(support.getBlock())||support.is(Blocks.MAGMA_BLOCK)||support.is(Blocks.CACTUS)||support.is(Blocks.CAMPFIRE)||support.is(Blocks.SOUL_CAMPFIRE))continue;double floor=GroundSurface.bodyY(level,feet);AABB box=new AABB(x+.5-widthX/2,floor+1.0e-5,z+.5-widthZ/2,x+.5+widthX/2,floor+height,z+.5+widthZ/2);boolean loaded=true;for(int px=(int)Math.floor(box.minX);px<=(int)Math.floor(box.maxX);px++)for(int pz=(int)Math.floor(box.minZ);pz<=(int)Math.floor(box.maxZ);pz++)loaded&=level.hasChunkAt(new BlockPos(px,y,pz));if(loaded&&!level.getBlockCollisions(null,box).iterator().hasNext()&&level.getFluidState(feet).isEmpty())return y;}return Integer.MIN_VALUE;}
    /**
     * Dropping the executor reference lets the next server run create a fresh pool lazily on its
     * first build.
     */
    @SubscribeEvent public static void stopped(ServerStoppingEvent event){for(var work:FIELDS.values())if(work.future!=null)work.future.cancel(true);FIELDS.clear();if(executor!=null)executor.shutdownNow();executor=null;budgetTick=Long.MIN_VALUE;sampled=0;nextField=0;}
}
