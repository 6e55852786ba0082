package mod.azure.azurelib.animation.controller;

import java.util.Set;

/**
 * The bones a controller may change.
 */
public final class AzBoneMask {

	public static final AzBoneMask ALL = new AzBoneMask(Set.of(), false);

	private final Set<String> bones;
	private final boolean only;

	private AzBoneMask(Set<String> bones, boolean only) {
		this.bones = bones;
		this.only = only;
	}

	/** Only the named bones. */
	public static AzBoneMask only(String... bones) {
		return new AzBoneMask(Set.copyOf(java.util.List.of(bones)), true);
	}

	/** Every bone but the named ones. */
	public static AzBoneMask except(String... bones) {
		return new AzBoneMask(Set.copyOf(java.util.List.of(bones)), false);
	}

	public boolean includes(String bone) {
		return this.bones.contains(bone) == this.only;
	}
}
