package mod.azure.azurelib.hitbox;

import net.minecraft.world.phys.AABB;

/**
 * A box that moves with a bone.
 *
 * @param bone             the bone it moves with
 * @param box              the box in the geo file's model pixels, in the same frame as the bone pivots
 * @param role             what it is for
 * @param damageMultiplier the factor applied to damage taken through it
 * @param isPickable       whether a look or a projectile can strike it
 * @param collider         how it collides with movers
 */
public record AzHitbox(String bone, AABB box, AzHitboxRole role, float damageMultiplier, boolean isPickable,
	AzHitboxCollider collider) {

	public boolean hasCollider() {
		return this.collider != AzHitboxCollider.NONE;
	}
}
