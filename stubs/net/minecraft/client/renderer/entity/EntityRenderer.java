// Stand-in for the host game's entity renderer base: the shadow radius the host draws with.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {

	protected float shadowRadius;
}
