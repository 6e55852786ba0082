package mod.azure.azurelib.hitbox;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * The hitboxes an {@link AzHitboxHolder} declares, by index.
 */
public record AzHitboxSet(List<AzHitbox> hitboxes) {

	public AzHitbox get(int index) {
		return this.hitboxes.get(index);
	}

	public int size() {
		return this.hitboxes.size();
	}

	public boolean hasColliders() {
		return this.hitboxes.stream().anyMatch(AzHitbox::hasCollider);
	}

	/**
	 * How far, in blocks, the hitboxes reach from {@code entity}'s origin in their rest pose, whichever way they
	 * turn.
	 */
	public double resolveMaxReach(Entity entity) {
		double reach = 0;
		for (AzHitbox hitbox : this.hitboxes) {
			AABB box = hitbox.box();
			double x = Math.max(Math.abs(box.minX), Math.abs(box.maxX));
			double y = Math.max(Math.abs(box.minY), Math.abs(box.maxY));
			double z = Math.max(Math.abs(box.minZ), Math.abs(box.maxZ));
			reach = Math.max(reach, Math.sqrt(x * x + y * y + z * z) / 16);
		}
		return reach;
	}
}
