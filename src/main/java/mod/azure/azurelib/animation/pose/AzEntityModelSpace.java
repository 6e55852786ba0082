package mod.azure.azurelib.animation.pose;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * The transform between model space (model units, X mirrored) and entity space: world axes with the origin at the
 * entity's feet, not moved by its position.
 */
public interface AzEntityModelSpace {

	/**
	 * The model turned by the entity's body yaw, lerped by the partial tick, as the renderer draws it.
	 */
	AzEntityModelSpace DEFAULT = new AzEntityModelSpace() {

		@Override
		public void modelToEntity(Entity entity, float partialTick, Vector3f point) {
			point.rotateY(turn(entity, partialTick));
		}

		@Override
		public void entityToModel(Entity entity, float partialTick, Vector3f point) {
			point.rotateY(-turn(entity, partialTick));
		}
	};

	void modelToEntity(Entity entity, float partialTick, Vector3f point);

	void entityToModel(Entity entity, float partialTick, Vector3f point);

	/**
	 * The turn about Y, in radians, that faces the model's front (-Z) along the entity's body yaw.
	 */
	static float turn(Entity entity, float partialTick) {
		float yaw = entity instanceof LivingEntity living
			? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
			: Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
		return (float) Math.toRadians(180.0F - yaw);
	}
}
