// Stand-in for the host game's block entity: the level it is in.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.Level;

public class BlockEntity {

	private Level level;

	public Level getLevel() {
		return this.level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}
}
