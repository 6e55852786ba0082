package mod.azure.azurelib.hitbox;

import java.util.List;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Finds the entities whose colliders may lie in a region, though the colliders reach past their bounds.
 */
public final class AzHitboxCollision {

	/**
	 * The farthest reach of any collider set seen so far, in blocks from its entity's origin.
	 */
	private static volatile double maxReach;

	private AzHitboxCollision() {
		throw new UnsupportedOperationException();
	}

	static void include(double reach) {
		if (reach > maxReach) {
			maxReach = reach;
		}
	}

	/**
	 * The entities {@code search} finds in {@code region} widened by the farthest collider reach.
	 */
	public static List<Entity> findCandidates(AABB region, Function<AABB, List<Entity>> search) {
		return search.apply(region.inflate(maxReach));
	}
}
