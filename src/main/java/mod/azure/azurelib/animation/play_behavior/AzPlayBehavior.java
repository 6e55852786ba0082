package mod.azure.azurelib.animation.play_behavior;

/**
 * How an animation plays over time: maps the time since it started to the time sampled in it.
 */
@FunctionalInterface
public interface AzPlayBehavior {

	/**
	 * @param elapsed the ticks since the animation started, times its speed
	 * @param length  the animation's length in ticks
	 * @return the tick to sample, or a negative value once the animation has ended
	 */
	double sampleTime(double elapsed, double length);
}
