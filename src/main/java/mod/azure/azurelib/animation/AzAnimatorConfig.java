package mod.azure.azurelib.animation;

/**
 * The settings an {@link AzAnimator} reads.
 *
 * @param maxPoseGapTicks the longest time between two poses, in ticks, that still counts as continuous; a longer gap,
 *                        or time running backwards, is a jump that pose modifiers see as
 *                        {@linkplain mod.azure.azurelib.animation.pose.AzPoseContext#isDiscontinuous() discontinuous}
 */
public record AzAnimatorConfig(double maxPoseGapTicks) {

	public static AzAnimatorConfig defaultConfig() {
		return new AzAnimatorConfig(20.0);
	}
}
