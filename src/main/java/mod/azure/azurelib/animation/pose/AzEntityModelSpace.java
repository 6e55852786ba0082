package mod.azure.azurelib.animation.pose;

import java.util.List;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.AzAnimatorAccessor;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;
import mod.azure.azurelib.simple.AzSimpleAnimator;
import mod.azure.azurelib.simple.AzSimpleConfig;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * The transform between model space (model units, X mirrored) and entity space: world axes and blocks with the origin
 * at the entity's feet, not moved by its position.
 */
public interface AzEntityModelSpace {

	/**
	 * The model scaled by its config and turned by the entity's body yaw, lerped by the partial tick, as the renderer
	 * draws it.
	 */
	AzEntityModelSpace DEFAULT = new AzEntityModelSpace() {

		@Override
		public void modelToEntity(Entity entity, float partialTick, Vector3f point) {
			point.mul(scale(entity)).rotateY(turn(entity, partialTick));
		}

		@Override
		public void entityToModel(Entity entity, float partialTick, Vector3f point) {
			point.rotateY(-turn(entity, partialTick)).div(scale(entity));
		}
	};

	void modelToEntity(Entity entity, float partialTick, Vector3f point);

	void entityToModel(Entity entity, float partialTick, Vector3f point);

	/**
	 * The scale of the config whose simple animator is attached to {@code entity}: its width on X and Z, its height
	 * on Y; 1 without one.
	 */
	static Vector3f scale(Entity entity) {
		List<AzAnimator<?>> attached = AzAnimatorAccessor.get(entity, AzItemAnimatorView.DEFAULT);
		AzSimpleConfig<?> config = !attached.isEmpty() && attached.get(0) instanceof AzSimpleAnimator<?> simple ? simple.config() : null;
		return config == null ? new Vector3f(1) : new Vector3f(config.scaleWidth(), config.scaleHeight(), config.scaleWidth());
	}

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
