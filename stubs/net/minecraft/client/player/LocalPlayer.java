// Stand-in for the host game's client-side own player.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {

	public LocalPlayer(Level level) {
		super(level);
	}

	@Override
	public boolean isLocalPlayer() {
		return true;
	}
}
