package mod.azure.azurelib.animation.primitive;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * An animation read from an animation file.
 *
 * @param name   the animation name
 * @param length the length in ticks
 * @param bones  the animated bones by name
 */
public record AzAnimation(String name, double length, Map<String, Bone> bones) {

	/**
	 * A bone's channels; an absent channel leaves that part of the bone at rest.
	 *
	 * @param rotation rotation in radians
	 * @param position offset in pixels
	 * @param scale    scale factors
	 */
	public record Bone(@Nullable AzKeyframes rotation, @Nullable AzKeyframes position, @Nullable AzKeyframes scale) {
	}
}
