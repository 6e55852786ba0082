// Stand-in for the host game's damage source: the direct and the causing entity.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {

	private final Entity directEntity;
	private final Entity causingEntity;

	public DamageSource(Entity directEntity, Entity causingEntity) {
		this.directEntity = directEntity;
		this.causingEntity = causingEntity;
	}

	public Entity getDirectEntity() {
		return this.directEntity;
	}

	public Entity getEntity() {
		return this.causingEntity;
	}
}
