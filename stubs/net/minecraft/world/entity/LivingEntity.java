// Stand-in for the host game's living entity: health, body turn and walk speed as plain state.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {

	public final WalkAnimationState walkAnimation = new WalkAnimationState();
	public float yBodyRot;
	public float yBodyRotO;
	private float health = 20.0F;
	private boolean invulnerable;

	public LivingEntity(Level level, float width, float height) {
		super(level, width, height);
	}

	@Override
	public void setOldPosAndRot() {
		super.setOldPosAndRot();
		this.yBodyRotO = this.yBodyRot;
	}

	public void setYBodyRot(float yBodyRot) {
		this.yBodyRot = yBodyRot;
	}

	public float getHealth() {
		return this.health;
	}

	/**
	 * Stored as given with no clamp, unlike the host, which clamps health between zero and the
	 * maximum.
	 */
	public void setHealth(float health) {
		this.health = health;
	}

	@Override
	public boolean isAlive() {
		return this.health > 0.0F;
	}

	public void setInvulnerable(boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		return this.invulnerable;
	}
}
