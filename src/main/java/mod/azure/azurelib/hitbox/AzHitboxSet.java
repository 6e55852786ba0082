package mod.azure.azurelib.hitbox;

import java.util.List;

import mod.azure.azurelib.animation.pose.AzEntityModelSpace;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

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
	 * turn, at the scale {@link AzEntityModelSpace} gives the model.
	 */
	public double resolveMaxReach(Entity entity) {
		double reach = 0;
		Vector3f scale = AzEntityModelSpace.scale(entity);
		for (AzHitbox hitbox : this.hitboxes) {
			AABB box = hitbox.box();
			double x = Math.max(Math.abs(box.minX), Math.abs(box.maxX)) * scale.x;
			double y = Math.max(Math.abs(box.minY), Math.abs(box.maxY)) * scale.y;
			double z = Math.max(Math.abs(box.minZ), Math.abs(box.maxZ)) * scale.z;
			reach = Math.max(reach, Math.sqrt(x * x + y * y + z * z) / 16);
		}
		return reach;
	}
}
