package mod.azure.azurelib.simple;

import mod.azure.azurelib.animation.pose.AzPoseBone;

/**
 * Changes one bone of the pose, given the object and the partial tick.
 *
 * @param <T> the object type
 */
@FunctionalInterface
public interface AzSimpleBoneCallback<T> {

	void apply(T animatable, AzPoseBone bone, float partialTick);
}
