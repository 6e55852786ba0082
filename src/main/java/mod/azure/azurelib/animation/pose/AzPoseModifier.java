package mod.azure.azurelib.animation.pose;

/**
 * Changes the pose after the animations are sampled and before it is drawn.
 *
 * @param <T> the animated object type
 */
@FunctionalInterface
public interface AzPoseModifier<T> {

	void apply(AzPoseContext<T> pose);
}
