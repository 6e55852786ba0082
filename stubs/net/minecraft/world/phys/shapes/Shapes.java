// Stand-in for the host game's shape factory.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {

	private Shapes() {}

	public static VoxelShape create(AABB bounds) {
		return new VoxelShape(bounds);
	}
}
