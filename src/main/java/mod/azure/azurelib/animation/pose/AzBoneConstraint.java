package mod.azure.azurelib.animation.pose;

/**
 * Corrects a link of an {@link AzBoneChain} right after it is aimed and before the next one is, through the chain's
 * joints, points and turns.
 */
@FunctionalInterface
public interface AzBoneConstraint {

	void apply(AzBoneChain chain, int index);
}
