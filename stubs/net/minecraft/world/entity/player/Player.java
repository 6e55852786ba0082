// Stand-in for the host game's player: reach and side as plain state.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {

	public Player(Level level) {
		super(level, 0.6F, 1.8F);
	}

	public double entityInteractionRange() {
		return 3.0;
	}

	@Override
	public float getEyeHeight() {
		return 1.62F;
	}

	/** True only for the client's own player. */
	public boolean isLocalPlayer() {
		return false;
	}
}
