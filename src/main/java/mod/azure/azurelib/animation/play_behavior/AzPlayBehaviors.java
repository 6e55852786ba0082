package mod.azure.azurelib.animation.play_behavior;

/**
 * The standard play behaviours.
 */
public final class AzPlayBehaviors {

	/** Wraps back to the start at the end. */
	public static final AzPlayBehavior LOOP = (elapsed, length) -> length <= 0 ? 0 : elapsed - Math.floor(elapsed / length) * length;

	/** Ends once the animation's length has passed. */
	public static final AzPlayBehavior PLAY_ONCE = (elapsed, length) -> elapsed > length ? -1 : Math.max(0, elapsed);

	/** Stays on the last frame once the animation's length has passed. */
	public static final AzPlayBehavior HOLD_ON_LAST_FRAME = (elapsed, length) -> Math.clamp(elapsed, 0, Math.max(0, length));

	private AzPlayBehaviors() {}
}
