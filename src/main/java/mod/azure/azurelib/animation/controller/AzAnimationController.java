package mod.azure.azurelib.animation.controller;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mod.azure.azurelib.animation.play_behavior.AzPlayBehavior;
import mod.azure.azurelib.animation.primitive.AzAnimation;
import mod.azure.azurelib.animation.primitive.AzKeyframes;
import mod.azure.azurelib.model.AzBone;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Plays one animation at a time, cross-fading from the previous one over the transition, and lays it over the
 * controllers before it by its mask, blend mode, weight and entry fade.
 */
public final class AzAnimationController {

	private final AzBoneMask mask;
	private final AzBlendMode blendMode;
	private final float weight;
	private final int fadeTicks;
	@Nullable
	private Playing current;
	@Nullable
	private Playing previous;
	private double switchTime = Double.NaN;
	private int transition;
	/** When the controller went from playing nothing to playing, for the entry fade. */
	private double enterTime = Double.NaN;
	private boolean ended;

	public AzAnimationController(AzBoneMask mask, AzBlendMode blendMode, float weight, int fadeTicks) {
		this.mask = mask;
		this.blendMode = blendMode;
		this.weight = weight;
		this.fadeTicks = fadeTicks;
	}

	/**
	 * Plays {@code animation} from the next pose on, cross-fading from what plays now over {@code transitionTicks}.
	 * The animation already playing, or played to its end, with the same behaviour goes on unless {@code restart} is set.
	 */
	public void play(String animation, AzPlayBehavior behavior, double speed, int transitionTicks, boolean restart) {
		if (!restart && this.current != null && this.current.animation.equals(animation)
			&& this.current.behavior == behavior) {
			return;
		}
		if (this.current == null || this.ended) {
			this.enterTime = Double.NaN;
		}
		this.switchTo(new Playing(animation, behavior, speed), transitionTicks);
	}

	/** Fades out what plays over {@code transitionTicks}. */
	public void stop(int transitionTicks) {
		if (this.current != null) {
			this.switchTo(null, transitionTicks);
		}
	}

	private void switchTo(@Nullable Playing next, int transitionTicks) {
		this.previous = this.ended ? null : this.current;
		this.current = next;
		this.ended = false;
		this.transition = transitionTicks;
		this.switchTime = Double.NaN;
	}

	/** The animation playing or held, or null when none plays or it has ended. */
	@Nullable
	public String animation() {
		return this.current == null || this.ended ? null : this.current.animation;
	}

	/** Whether the animation played last has ended, or none was played. */
	public boolean hasEnded() {
		return this.current == null || this.ended;
	}

	/**
	 * Lays this controller's values for the tick {@code now} over {@code values}: nine floats per bone (rotation,
	 * position, scale), indexed as {@code bones}.
	 */
	public void apply(List<AzBone> bones, Map<String, AzAnimation> animations, double now, float[] values) {
		this.advance(animations, now);
		float t = this.transition <= 0 ? 1 : (float) Math.min(1, (now - this.switchTime) / this.transition);
		if (t >= 1) {
			this.previous = null;
		}
		float fade = this.fadeTicks <= 0 || Double.isNaN(this.enterTime) ? 1 : (float) Math.min(1, (now - this.enterTime) / this.fadeTicks);
		AzAnimation currentAnimation = this.current == null ? null : animations.get(this.current.animation);
		double currentTime = this.current == null ? -1 : this.current.sampleTime(currentAnimation, now);
		AzAnimation previousAnimation = this.previous == null ? null : animations.get(this.previous.animation);
		double previousTime = this.previous == null ? -1 : this.previous.sampleTime(previousAnimation, now);
		float[] sample = new float[9];
		float[] sum = new float[9];
		Vector3f scratch = new Vector3f();
		for (int index = 0; index < bones.size(); index++) {
			String bone = bones.get(index).name();
			if (!this.mask.includes(bone)) {
				continue;
			}
			// Each side counts by its share of the cross-fade, and only for the bones it animates; where only one
			// side animates a bone, that side's share is how far the bone moves off the values below.
			float alpha = 0;
			Arrays.fill(sum, 0);
			if (previousTime >= 0 && sample(previousAnimation, bone, previousTime, sample, scratch)) {
				alpha += accumulate(sum, sample, 1 - t);
			}
			if (currentTime >= 0 && sample(currentAnimation, bone, currentTime, sample, scratch)) {
				alpha += accumulate(sum, sample, t);
			}
			float amount = alpha * this.weight * fade;
			if (amount <= 0) {
				continue;
			}
			for (int component = 0; component < 9; component++) {
				int at = index * 9 + component;
				float value = sum[component] / alpha;
				if (this.blendMode == AzBlendMode.OVERRIDE) {
					values[at] += (value - values[at]) * amount;
				} else {
					// Scale offsets from rest are taken from 1.
					values[at] += (component >= 6 ? value - 1 : value) * amount;
				}
			}
		}
	}

	/**
	 * Starts the clocks of what was just played at {@code now}, and marks the animation ended once it has run out
	 * there, so that {@link #hasEnded()} tells before this pose is sampled.
	 */
	public void advance(Map<String, AzAnimation> animations, double now) {
		if (Double.isNaN(this.switchTime)) {
			this.switchTime = now;
		}
		if (this.current != null && Double.isNaN(this.current.start)) {
			this.current.start = now;
		}
		if (Double.isNaN(this.enterTime) && this.current != null) {
			this.enterTime = now;
		}
		if (this.current != null && this.current.sampleTime(animations.get(this.current.animation), now) < 0) {
			this.ended = true;
		}
	}

	private static float accumulate(float[] sum, float[] sample, float share) {
		for (int component = 0; component < 9; component++) {
			sum[component] += sample[component] * share;
		}
		return share;
	}

	private static boolean sample(@Nullable AzAnimation animation, String name, double time, float[] out, Vector3f scratch) {
		AzAnimation.Bone bone = animation == null ? null : animation.bones().get(name);
		if (bone == null) {
			return false;
		}
		channel(bone.rotation(), time, scratch.zero(), out, 0);
		channel(bone.position(), time, scratch.zero(), out, 3);
		channel(bone.scale(), time, scratch.set(1), out, 6);
		return true;
	}

	private static void channel(@Nullable AzKeyframes keyframes, double time, Vector3f value, float[] out, int offset) {
		if (keyframes != null) {
			keyframes.sample(time, value);
		}
		out[offset] = value.x;
		out[offset + 1] = value.y;
		out[offset + 2] = value.z;
	}

	private static final class Playing {

		private final String animation;
		private final AzPlayBehavior behavior;
		private final double speed;
		private double start = Double.NaN;

		private Playing(String animation, AzPlayBehavior behavior, double speed) {
			this.animation = animation;
			this.behavior = behavior;
			this.speed = speed;
		}

		/** A missing animation has ended at once. */
		private double sampleTime(@Nullable AzAnimation animation, double now) {
			return animation == null ? -1 : this.behavior.sampleTime((now - this.start) * this.speed, animation.length());
		}
	}
}
