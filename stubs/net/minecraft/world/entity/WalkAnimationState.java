// Stand-in for the host game's walk animation state: a plain speed.
package net.minecraft.world.entity;

public class WalkAnimationState {

	private float speed;

	public float speed() {
		return this.speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}
}
