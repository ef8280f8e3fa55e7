// Stand-in for Minecraft 1.21's ItemStack (net.minecraft.world.item), written from the callers: an item id and a count.
package net.minecraft.world.item;

public final class ItemStack {

    private final String item;
    private final int count;

    public ItemStack(String item) {
        this(item, 1);
    }

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public String getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    public ItemStack copy() {
        return new ItemStack(item, count);
    }
}
