package mod.azure.azurelib.animation.impl;

/**
 * The views an item is drawn in that may each have an animator of their own.
 */
public enum AzItemAnimatorView {
	/** The item in the world, in third person and in inventories. */
	DEFAULT,
	/** The item held in first person. */
	FIRST_PERSON
}
