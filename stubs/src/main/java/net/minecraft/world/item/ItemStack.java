// Stand-in for the game's ItemStack (not the real game): one item, or empty.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean isEmpty() {
        return item == null;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : item.id().toString();
    }
}
