package mod.azure.azurelib.animation.controller;

/**
 * How a controller's values combine with those of the controllers before it.
 */
public enum AzBlendMode {
	/** Replaces the values below, by the controller's weight. */
	OVERRIDE,
	/** Adds its offsets from rest to the values below, by the controller's weight. */
	ADDITIVE
}
