// Stand-in for the host game's collision shape: one box.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {

	private final AABB bounds;

	VoxelShape(AABB bounds) {
		this.bounds = bounds;
	}

	public AABB bounds() {
		return this.bounds;
	}
}
