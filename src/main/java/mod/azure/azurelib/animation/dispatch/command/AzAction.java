package mod.azure.azurelib.animation.dispatch.command;

import mod.azure.azurelib.animation.AzAnimator;

/**
 * One step of a {@link AzCommand}, applied by the animator it reaches at the start of its next pose.
 */
@FunctionalInterface
public interface AzAction {

	void apply(AzAnimator<?> animator);
}
