package mod.azure.azurelib.animation.pose;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * What a {@link AzPoseModifier} sees of one pose pass of an animator.
 *
 * @param <T> the animated object type
 */
public final class AzPoseContext<T> {

	private final T animatable;
	private final float partialTick;
	private final double deltaTicks;
	private final boolean discontinuous;
	private final Function<String, AzPoseBone> bones;
	private final Map<Object, Object> states;
	private final Object modifier;

	/**
	 * @param states the animator's modifier states, kept by modifier
	 * @param modifier the modifier this context is handed to
	 */
	public AzPoseContext(T animatable, float partialTick, double deltaTicks, boolean discontinuous,
		Function<String, AzPoseBone> bones, Map<Object, Object> states, Object modifier) {
		this.animatable = animatable;
		this.partialTick = partialTick;
		this.deltaTicks = deltaTicks;
		this.discontinuous = discontinuous;
		this.bones = bones;
		this.states = states;
		this.modifier = modifier;
	}

	public T animatable() {
		return this.animatable;
	}

	public float partialTick() {
		return this.partialTick;
	}

	/** The ticks since this animator's previous pose; 0 on a discontinuous pass. */
	public double deltaTicks() {
		return this.deltaTicks;
	}

	/** True on the animator's first pose and after a jump in time. */
	public boolean isDiscontinuous() {
		return this.discontinuous;
	}

	/** The named bone; never null, a bone missing from the model does not {@linkplain AzPoseBone#exists() exist}. */
	public AzPoseBone bone(String name) {
		return this.bones.apply(name);
	}

	/** The running modifier's state in this animator, made by {@code factory} the first time. */
	@SuppressWarnings("unchecked")
	public <S> S state(Supplier<S> factory) {
		return (S) this.states.computeIfAbsent(this.modifier, key -> factory.get());
	}
}
