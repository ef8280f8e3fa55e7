// Stand-in for CustomNPCs' DataInventory (noppes.npcs.entity.data), written from the mod's callers.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Only the projectile slot: a ranged NPC is one with a projectile. */
public class DataInventory {
    private ItemStack projectile;

    public ItemStack getProjectile() { return projectile; }

    public void setProjectile(ItemStack projectile) { this.projectile = projectile; }

    public void readToNBT(CompoundTag tag) {
        projectile = tag.contains("Projectile") ? new ItemStack(tag.getString("Projectile"), tag.getInt("ProjectileCount")) : null;
    }

    public CompoundTag save(CompoundTag tag) {
        if (projectile != null) {
            tag.putString("Projectile", projectile.getItem());
            tag.putInt("ProjectileCount", projectile.getCount());
        }
        return tag;
    }
}
