package mod.azure.azurelib.simple;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.dispatch.command.AzAction;

import org.jetbrains.annotations.Nullable;

/**
 * Asks a {@link AzSimpleAnimator} to play, loop or stop an animation, on {@code layer} or else where the animation is
 * catalogued; other animators ignore it.
 */
public record AzSimplePlayAction(@Nullable String layer, @Nullable String animation, AzSimplePlayMode mode) implements AzAction {

	@Override
	public void apply(AzAnimator<?> animator) {
		if (animator instanceof AzSimpleAnimator<?> simple) {
			simple.request(this.layer, this.animation, this.mode);
		}
	}
}
