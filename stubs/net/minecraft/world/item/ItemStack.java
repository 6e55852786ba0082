// Stand-in for the host game's item stack: a count.
package net.minecraft.world.item;

public class ItemStack {

	public static final ItemStack EMPTY = new ItemStack(0);

	private final int count;

	public ItemStack(int count) {
		this.count = count;
	}

	public boolean isEmpty() {
		return this.count <= 0;
	}
}
