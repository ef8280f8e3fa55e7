/*
 * Holds a private copy of a box of terrain cells, with one flag byte per cell and optional sight
 * and support-height arrays, and answers the movement and visibility queries of a path planner.
 * Every array uses the index (y*sizeZ+z)*sizeX+x relative to the minimum corner. flags reads any
 * cell outside the box as 0, so outside cells give no body room, support, ladder or water. The
 * standing and line checks are built from flags, snowHeight and jumpBodyClear. point turns a cell
 * into the exact position that lines are drawn between.
 */
package top.zenvania.pathfinding;

import java.util.Map;

import top.zenvania.attachment.SurfaceSnapshot;

public final class TerrainSnapshot {
    public static final int BODY=1;
    public static final int SUPPORT=2;
    public static final int LADDER=4;
    public static final int WATER=8;
    public static final int WALL_NORTH=16;
    public static final int WALL_SOUTH=32;
    public static final int WALL_WEST=64;
    public static final int WALL_EAST=128;
    /**
     * Direction i steps by HORIZONTAL[i] in x and z, and WALL_FACES[i] is the face flag
     * wallDirection expects on that neighbor; for example, direction 0 checks the cell at z-1 for
     * WALL_SOUTH.
     */
    static final int[][] HORIZONTAL={{0,-1},{0,1},{-1,0},{1,0}};
    static final int[] WALL_FACES={WALL_SOUTH,WALL_NORTH,WALL_EAST,WALL_WEST};

    public record NodeOffset(double x,double z){public static final NodeOffset ZERO=new NodeOffset(0,0);}
    /**
     * The constructor copies the arrays and maps, so surfaces is the only state that can change
     * after construction.
     */
    private final GridPos minimum;private final int sizeX,sizeY,sizeZ;private final byte[]blocks;private final byte[]sightBlocked;private final short[]supportHeights;private final boolean swimming;private final double bodyWidthX,bodyWidthZ,actualBodyHeight;private final Map<GridPos,NodeOffset>nodeOffsets;private final Map<GridPos,Point>wallPoints;private SurfaceSnapshot surfaces;
    public SurfaceSnapshot surfaces(){return surfaces;}
    public void setSurfaces(SurfaceSnapshot surfaces){this.surfaces=surfaces;}

    /**
     * A square body has a width of twice the radius plus 0.6, so radius 1 gives 2.6. The integer
     * height serves as the exact height.
     */
    public TerrainSnapshot(GridPos minimum,int sizeX,int sizeY,int sizeZ,int bodyHeight,int bodyRadius,boolean swimming,byte[]blocks){this(minimum,sizeX,sizeY,sizeZ,bodyHeight,bodyRadius,swimming,blocks,bodyRadius*2+0.6,bodyHeight);}
    public TerrainSnapshot(GridPos minimum,int sizeX,int sizeY,int sizeZ,int bodyHeight,int bodyRadius,boolean swimming,byte[]blocks,double bodyWidth,double actualBodyHeight){this(minimum,sizeX,sizeY,sizeZ,bodyHeight,bodyRadius,swimming,blocks,bodyWidth,actualBodyHeight,null);}
    /**
     * The shorter forms pass null arrays or empty maps into the full constructor. The
     * twelve-argument target takes width X, height and width Z in that order.
     */
    public TerrainSnapshot(GridPos minimum,int sizeX,int sizeY,int sizeZ,int bodyHeight,int bodyRadius,boolean swimming,byte[]blocks,double bodyWidth,double actualBodyHeight,byte[]sightBlocked){this(minimum,sizeX,sizeY,sizeZ,bodyHeight,bodyRadius,swimming,blocks,bodyWidth,actualBodyHeight,sightBlocked,null);}    public TerrainSnapshot(GridPos minimum,int sizeX,int sizeY,int sizeZ,int bodyHeight,int bodyRadius,boolean swimming,byte[]blocks,double bodyWidth,double actualBodyHeight,byte[]sightBlocked,short[]supportHeights){this(minimum,sizeX,sizeY,sizeZ,bodyHeight,bodyRadius,bodyRadius,swimming,blocks,bodyWidth,bodyWidth,actualBodyHeight,sightBlocked,supportHeights);} public TerrainSnapshot(GridPos minimum,int sizeX,int sizeY,int sizeZ,int bodyHeight,int bodyRadiusX,int bodyRadiusZ,boolean swimming,byte[]blocks,double bodyWidthX,double bodyWidthZ,double actualBodyHeight,byte[]sightBlocked,short[]supportHeights){this(minimum,sizeX,sizeY,sizeZ,swimming,blocks,bodyWidthX,actualBodyHeight,bodyWidthZ,sightBlocked,supportHeights,Map.of());}
    public TerrainSnapshot(GridPos minimum,int sizeX,int sizeY,int sizeZ,boolean swimming,byte[]blocks,double bodyWidthX,double actualBodyHeight,double bodyWidthZ,byte[]sightBlocked,short[]supportHeights,Map<GridPos,NodeOffset>nodeOffsets){this(minimum,sizeX,sizeY,sizeZ,swimming,blocks,bodyWidthX,actualBodyHeight,bodyWidthZ,sightBlocked,supportHeights,nodeOffsets,Map.of());}
    /**
     * Sizes must be positive and must multiply, as a long so the product cannot overflow, to the
     * block array's length. Optional arrays may be null but otherwise must have that length too.
     */
    public TerrainSnapshot(GridPos minimum,int sizeX,int sizeY,int sizeZ,boolean swimming,byte[]blocks,double bodyWidthX,double actualBodyHeight,double bodyWidthZ,byte[]sightBlocked,short[]supportHeights,Map<GridPos,NodeOffset>nodeOffsets,Map<GridPos,Point>wallPoints){if(sizeX<=0||sizeY<=0||sizeZ<=0||(long)sizeX*sizeY*sizeZ!=blocks.length)throw new IllegalArgumentException("Invalid snapshot dimensions");this.minimum=minimum;this.sizeX=sizeX;this.sizeY=sizeY;this.sizeZ=sizeZ;this.swimming=swimming;this.bodyWidthX=bodyWidthX;this.bodyWidthZ=bodyWidthZ;this.actualBodyHeight=actualBodyHeight;this.nodeOffsets=Map.copyOf(nodeOffsets);this.wallPoints=Map.copyOf(wallPoints);this.blocks=blocks.clone();if(sightBlocked!=null&&sightBlocked.length!=blocks.length)throw new IllegalArgumentException("Invalid sight snapshot");this.sightBlocked=sightBlocked==null?null:sightBlocked.clone();if(supportHeights!=null&&supportHeights.length!=blocks.length)throw new IllegalArgumentException("Invalid height snapshot");this.supportHeights=supportHeights==null?null:supportHeights.clone();}

    /**
     * Requires no snow layer in the feet cell and a SUPPORT cell below whose stored height is
     * exactly 1000, a full top. Without height data, SUPPORT alone is enough. The SUPPORT test
     * proves that cell is inside the box, so the raw index stays in range.
     */
    public boolean fullSupport(GridPos feet){if(snowHeight(feet)>0)return false;if((flags(feet.below())&SUPPORT)==0)return false;if(supportHeights==null)return true;GridPos below=feet.below();int x=below.x()-minimum.x(),y=below.y()-minimum.y(),z=below.z()-minimum.z();return supportHeights[(y*sizeZ+z)*sizeX+x]==1000;}
    /**
     * For example, 1.0 and 1.01 pass, while 0 and 1.5 fail.
     */
    static boolean hasSupportTop(double top){return top>0&&top<=1.01;}
    /**
     * Walks between cell centers on one level, sampling ten points per unit plus both ends: an
     * offset of 3 by 4 gives 50 steps and 51 points. Each point's cell needs full support and no
     * ladder or water, and the body box there must clear both the body flags and the sight cells.
     */
    public boolean groundLineClear(GridPos from,GridPos to){if(from.y()!=to.y())return false;int samples=Math.max(1,(int)Math.ceil(Math.sqrt(from.distanceSquared(to))*10));for(int i=0;i<=samples;i++){double amount=(double)i/samples,x=from.x()+0.5+(to.x()-from.x())*amount,z=from.z()+0.5+(to.z()-from.z())*amount;GridPos node=new GridPos((int)Math.floor(x),from.y(),(int)Math.floor(z));if(!fullSupport(node)||(flags(node)&(LADDER|WATER))!=0||!jumpBodyClear(x,from.y(),z)||!shortcutCollisionClear(x,from.y(),z))return false;}return true;}
    /**
     * Cells outside the box count as blocked. The 1.0E-6 inset keeps an edge lying on a cell
     * boundary out of the next cell: at x 2.5, width 1.0 covers only cell 2.
     */
    private boolean shortcutCollisionClear(double x,double y,double z){if(sightBlocked==null)return true;double halfX=bodyWidthX*.5,halfZ=bodyWidthZ*.5;for(int blockY=(int)Math.floor(y+1.0E-6);blockY<=(int)Math.floor(y+actualBodyHeight-1.0E-6);blockY++)for(int blockX=(int)Math.floor(x-halfX+1.0E-6);blockX<=(int)Math.floor(x+halfX-1.0E-6);blockX++)for(int blockZ=(int)Math.floor(z-halfZ+1.0E-6);blockZ<=(int)Math.floor(z+halfZ-1.0E-6);blockZ++){int lx=blockX-minimum.x(),ly=blockY-minimum.y(),lz=blockZ-minimum.z();if(lx<0||ly<0||lz<0||lx>=sizeX||ly>=sizeY||lz>=sizeZ||sightBlocked[(ly*sizeZ+lz)*sizeX+lx]!=0)return false;}return true;}
    /**
     * Samples four points per unit at an eye height of 0.85 of the body height, capped at 1.5. A
     * height of 2 therefore looks from 1.5, and a height of 1 from 0.85.
     */
    public boolean lineOfSight(GridPos from,GridPos target){double dx=target.x()-from.x(),dy=target.y()-from.y(),dz=target.z()-from.z();int samples=Math.max(1,(int)Math.ceil(Math.sqrt(dx*dx+dy*dy+dz*dz)*4));for(int i=0;i<=samples;i++){double amount=(double)i/samples;GridPos sampled=new GridPos((int)Math.floor(from.x()+.5+dx*amount),(int)Math.floor(from.y()+Math.min(1.5,actualBodyHeight*.85)+dy*amount),(int)Math.floor(from.z()+.5+dz*amount));if(sightBlocked==null){if((flags(sampled)&BODY)==0)return false;}else{int x=sampled.x()-minimum.x(),y=sampled.y()-minimum.y(),z=sampled.z()-minimum.z();if(x<0||y<0||z<0||x>=sizeX||y>=sizeY||z>=sizeZ||sightBlocked[(y*sizeZ+z)*sizeX+x]!=0)return false;}}return true;}
    private double snowHeight(GridPos pos)
    {
        if (supportHeights == null)
            return -1.0;

        int x = pos.x() - minimum.x(),
            y = pos.y() - minimum.y(),
            z = pos.z() - minimum.z();
        if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ)
            return -1.0;

        // negative entries encode a layer height in the cell itself as -(thousandths + 1)
        short value = supportHeights[(y * sizeZ + z) * sizeX + x];
        // An entry of -126 gives 0.125. An entry of -1 gives 0.0, which callers testing for a
        // height above zero treat as no layer. Zero and positive entries, like missing data,
        // return -1.
        return value < 0 ? (-value - 1) / 1000.0 : -1.0;
    }

    /**
     * Each cell overlapped by the body box must carry BODY. A snow layer may be stood on but not
     * stood in: with feet at 64.125, a 0.125 layer in cell 64 passes and a 0.25 layer fails.
     */
    public boolean jumpBodyClear(double x,double y,double z){double halfX=bodyWidthX*.5,halfZ=bodyWidthZ*.5;int minX=(int)Math.floor(x-halfX+1.0E-6),maxX=(int)Math.floor(x+halfX-1.0E-6),minZ=(int)Math.floor(z-halfZ+1.0E-6),maxZ=(int)Math.floor(z+halfZ-1.0E-6),minY=(int)Math.floor(y+1.0E-6),maxY=(int)Math.floor(y+actualBodyHeight-1.0E-6);for(int blockY=minY;blockY<=maxY;blockY++)for(int blockX=minX;blockX<=maxX;blockX++)for(int blockZ=minZ;blockZ<=maxZ;blockZ++){GridPos position=new GridPos(blockX,blockY,blockZ);double height=snowHeight(position);if((flags(position)&BODY)==0||(height>0&&blockY+height>y+1.0E-6))return false;}return true;}
    /**
     * The byte is read unsigned, so WALL_EAST (128) stays positive.
     */
    public int flags(GridPos pos){int x=pos.x()-minimum.x(),y=pos.y()-minimum.y(),z=pos.z()-minimum.z();return x<0||y<0||z<0||x>=sizeX||y>=sizeY||z>=sizeZ?0:Byte.toUnsignedInt(blocks[(y*sizeZ+z)*sizeX+x]);}
    /**
     * The body is placed centered in the cell, shifted by any node offset and lifted onto a snow
     * layer in the feet cell.
     */
    public boolean bodyClear(GridPos feet){double height=snowHeight(feet);NodeOffset offset=nodeOffsets.getOrDefault(feet,NodeOffset.ZERO);return jumpBodyClear(feet.x()+.5+offset.x(),feet.y()+Math.max(0,height),feet.z()+.5+offset.z());}
    /**
     * Beyond body room, the cell needs support below, or water at the feet for a swimmer, or a
     * ladder for a climber.
     */
    public boolean standable(GridPos feet,boolean climber){if(!bodyClear(feet))return false;return (flags(feet.below())&SUPPORT)!=0||swimming&&(flags(feet)&WATER)!=0||climber&&ladder(feet);}
    public boolean ladder(GridPos feet){return ((flags(feet)|flags(feet.below()))&LADDER)!=0;}

    public record Point(double x,double y,double z){public double distance(Point other){double dx=x-other.x,dy=y-other.y,dz=z-other.z;return Math.sqrt(dx*dx+dy*dy+dz*dz);}}
    /**
     * Traces between exact points through every cell the segment crosses; where it passes exactly
     * over a cell edge or corner, the cells on both sides count. Anything outside the box blocks
     * the line.
     */
    public boolean lineOfSight(Point from,Point to){double[]start={from.x(),from.y(),from.z()},delta={to.x()-from.x(),to.y()-from.y(),to.z()-from.z()},next=new double[3],span=new double[3];int[]cell=new int[3],step=new int[3],left=new int[3];for(int i=0;i<3;i++){cell[i]=(int)Math.floor(start[i]);step[i]=delta[i]>0?1:-1;left[i]=Math.abs((int)Math.floor(start[i]+delta[i])-cell[i]);span[i]=delta[i]==0?Double.POSITIVE_INFINITY:1/Math.abs(delta[i]);next[i]=delta[i]==0?Double.POSITIVE_INFINITY:(delta[i]>0?cell[i]+1-start[i]:start[i]-cell[i])*span[i];}while(true){if(blocksSight(cell[0],cell[1],cell[2]))return false;int axis=-1;for(int i=0;i<3;i++)if(left[i]>0&&(axis<0||next[i]<next[axis]))axis=i;if(axis<0)return true;for(int i=0;i<3;i++)if(i!=axis&&left[i]>0&&next[i]-next[axis]<1.0E-9&&blocksSight(cell[0]+(i==0?step[0]:0),cell[1]+(i==1?step[1]:0),cell[2]+(i==2?step[2]:0)))return false;cell[axis]+=step[axis];next[axis]+=span[axis];left[axis]--;}}
    private boolean blocksSight(int worldX,int worldY,int worldZ){int x=worldX-minimum.x(),y=worldY-minimum.y(),z=worldZ-minimum.z();return x<0||y<0||z<0||x>=sizeX||y>=sizeY||z>=sizeZ||(sightBlocked==null?(flags(new GridPos(worldX,worldY,worldZ))&BODY)==0:sightBlocked[(y*sizeZ+z)*sizeX+x]!=0);}
    /**
     * Works like groundLineClear, but uses exact node points, so offsets and partial support
     * heights count. Both ends must share a height within 1.0E-6. Sampled cells take the floor of
     * that height.
     */
    public boolean wallGroundLineClear(GridPos from,GridPos to){Point a=point(from),b=point(to);if(Math.abs(a.y()-b.y())>1.0E-6)return false;int samples=Math.max(1,(int)Math.ceil(a.distance(b)*10));for(int i=0;i<=samples;i++){double amount=(double)i/samples,x=a.x()+(b.x()-a.x())*amount,z=a.z()+(b.z()-a.z())*amount;GridPos node=new GridPos((int)Math.floor(x),(int)Math.floor(a.y()),(int)Math.floor(z));if(!fullSupport(node)||(flags(node)&(LADDER|WATER))!=0||!jumpBodyClear(x,a.y(),z)||!shortcutCollisionClear(x,a.y(),z))return false;}return true;}
    public Point point(GridPos feet)
    {
        NodeOffset offset = nodeOffsets.getOrDefault(feet, NodeOffset.ZERO);
        double y = feet.y() + Math.max(0, snowHeight(feet));

        // The point drops onto the actual top of the support below. A stored height of 500 under
        // feet at y 64 gives 63.5, and 1000 gives 64.
        if (supportHeights != null && snowHeight(feet) < 0 && (flags(feet.below()) & SUPPORT) != 0)
        {
            GridPos below = feet.below();
            int index = ((below.y() - minimum.y()) * sizeZ + below.z() - minimum.z()) * sizeX + below.x() - minimum.x();
            y = below.y() + supportHeights[index] / 1000.0;
        }

        return new Point(
            feet.x() + 0.5 + offset.x(),
            y,
            feet.z() + 0.5 + offset.z()
        );
    }
    /**
     * A stored wall point, when present, replaces the computed one.
     */
    public Point point(GridPos feet,boolean wallMovement){return wallMovement?wallPoints.getOrDefault(feet,point(feet)):point(feet);}
    /**
     * On a wall found at the feet or one cell lower, the eye moves horizontally away from the wall
     * neighbor by 0.85 of the body height: direction 3 with height 2 reduces x by 1.7. Otherwise
     * the eye is eyeHeight above the point.
     */
    public Point eyePoint(GridPos feet,boolean wallMovement,double eyeHeight){Point point=point(feet,wallMovement);int wall=wallMovement?wallDirection(feet):-1;if(wall<0&&wallMovement)wall=wallDirection(feet.below());if(wall>=0){int[]inward=HORIZONTAL[wall];return new Point(point.x()-inward[0]*actualBodyHeight*.85,point.y(),point.z()-inward[1]*actualBodyHeight*.85);}return new Point(point.x(),point.y()+eyeHeight,point.z());}
    /**
     * Every sampled cell must be a ladder, or must show the same wall direction found at both
     * ends. The 1.0E-6 on y keeps a whole-number sample from flooring into the cell below. The
     * body box is tested at the interpolated exact points.
     */
    public boolean climbLineClear(GridPos from,GridPos to,boolean ladder){int wall=wallDirection(from);if(!ladder&&(wall<0||wall!=wallDirection(to)))return false;Point a=point(from),b=point(to);int samples=Math.max(1,(int)Math.ceil(a.distance(b)*10));for(int i=0;i<=samples;i++){double amount=(double)i/samples;GridPos inside=new GridPos((int)Math.floor(from.x()+.5+(to.x()-from.x())*amount),(int)Math.floor(from.y()+(to.y()-from.y())*amount+1.0E-6),(int)Math.floor(from.z()+.5+(to.z()-from.z())*amount));if(ladder?!ladder(inside):wallDirection(inside)!=wall)return false;if(!jumpBodyClear(a.x()+(b.x()-a.x())*amount,a.y()+(b.y()-a.y())*amount,a.z()+(b.z()-a.z())*amount))return false;}return true;}
    /**
     * Checks the neighbor at feet level and the one above it. When walls are on several sides, the
     * first direction in HORIZONTAL order wins.
     */
    public int wallDirection(GridPos feet){for(int direction=0;direction<HORIZONTAL.length;direction++){int[]offset=HORIZONTAL[direction];if((flags(feet.offset(offset[0],0,offset[1]))&WALL_FACES[direction])!=0||(flags(feet.offset(offset[0],1,offset[1]))&WALL_FACES[direction])!=0)return direction;}return -1;}
    public boolean wallSupported(GridPos feet){return bodyClear(feet)&&wallDirection(feet)>=0;}
    /**
     * Adds 0.15 for each horizontal neighbor that is not standable, plus 2 in water; two open
     * edges in water give 2.3.
     */
    public double exposure(GridPos feet){int ledges=0;for(int[]offset:HORIZONTAL)if(!standable(feet.offset(offset[0],0,offset[1]),false))ledges++;return ledges*.15+((flags(feet)&WATER)!=0?2:0);}
}
