package mod.azure.azurelib.animation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import mod.azure.azurelib.animation.controller.AzAnimationController;
import mod.azure.azurelib.animation.controller.AzBlendMode;
import mod.azure.azurelib.animation.controller.AzBoneMask;
import mod.azure.azurelib.animation.dispatch.command.AzAction;
import mod.azure.azurelib.animation.pose.AzPoseBone;
import mod.azure.azurelib.animation.pose.AzPoseContext;
import mod.azure.azurelib.animation.pose.AzPoseModifier;
import mod.azure.azurelib.animation.primitive.AzAnimation;
import mod.azure.azurelib.hitbox.AzHitboxHolder;
import mod.azure.azurelib.hitbox.AzHitboxes;
import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.model.AzBone;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Animates one object: its named controllers, in order, give the pose (the first one the base, the others laid over
 * it), then its pose modifiers change it.
 *
 * @param <T> the animated object type
 */
public class AzAnimator<T> {

	private final AzAnimatorConfig config;
	private final Map<String, AzAnimationController> controllers = new LinkedHashMap<>();
	private final List<AzPoseModifier<T>> modifiers = new ArrayList<>();
	private final Map<Object, Object> modifierStates = new IdentityHashMap<>();
	private final Map<String, AzPoseBone> pose = new HashMap<>();
	private final Queue<AzAction> actions = new ArrayDeque<>();
	@Nullable
	private AzBakedModel model;
	private double lastTime = Double.NaN;

	public AzAnimator(AzAnimatorConfig config) {
		this.config = config;
	}

	public AzAnimationController addController(String name, AzBoneMask mask, AzBlendMode blendMode, float weight, int fadeTicks) {
		AzAnimationController controller = new AzAnimationController(mask, blendMode, weight, fadeTicks);
		this.controllers.put(name, controller);
		return controller;
	}

	@Nullable
	public AzAnimationController controller(String name) {
		return this.controllers.get(name);
	}

	/** Adds a pose modifier, run after the ones added before it. */
	public void addModifier(AzPoseModifier<T> modifier) {
		this.modifiers.add(modifier);
	}

	/** Queues an action, applied at the start of the next pose. */
	public void queue(AzAction action) {
		this.actions.add(action);
	}

	/**
	 * Called at the start of each pose, before the controllers are sampled, to choose what they play.
	 */
	protected void update(T animatable, double now) {
	}

	/**
	 * Poses {@code model} at {@code now}, in ticks, playing from {@code animations}: the controllers, then the pose
	 * modifiers.
	 */
	public void animate(T animatable, AzBakedModel model, Map<String, AzAnimation> animations, double now, float partialTick) {
		for (AzAnimationController controller : this.controllers.values()) {
			controller.advance(animations, now);
		}
		while (!this.actions.isEmpty()) {
			this.actions.poll().apply(this);
		}
		this.update(animatable, now);
		List<AzBone> bones = model.bones();
		float[] values = new float[bones.size() * 9];
		for (int index = 0; index < bones.size(); index++) {
			values[index * 9 + 6] = values[index * 9 + 7] = values[index * 9 + 8] = 1;
		}
		for (AzAnimationController controller : this.controllers.values()) {
			controller.apply(bones, animations, now, values);
		}
		if (model != this.model) {
			this.model = model;
			this.pose.clear();
			List<AzPoseBone> posed = new ArrayList<>();
			for (AzBone bone : bones) {
				AzPoseBone poseBone = new AzPoseBone(bone, bone.parent() < 0 ? null : posed.get(bone.parent()));
				posed.add(poseBone);
				this.pose.put(bone.name(), poseBone);
			}
		}
		for (int index = 0; index < bones.size(); index++) {
			AzBone bone = bones.get(index);
			AzPoseBone poseBone = this.pose.get(bone.name());
			int at = index * 9;
			// Animated rotations add to the rest rotation.
			poseBone.rotation().set(bone.rotation()).add(values[at], values[at + 1], values[at + 2]);
			poseBone.position().set(values[at + 3], values[at + 4], values[at + 5]);
			poseBone.scale().set(values[at + 6], values[at + 7], values[at + 8]);
		}
		double delta = now - this.lastTime;
		boolean discontinuous = !(delta >= 0 && delta <= this.config.maxPoseGapTicks());
		this.lastTime = now;
		for (AzPoseModifier<T> modifier : this.modifiers) {
			modifier.apply(new AzPoseContext<>(animatable, partialTick, discontinuous ? 0 : delta, discontinuous, this::bone,
				this.modifierStates, modifier));
		}
		if (animatable instanceof Entity entity && entity instanceof AzHitboxHolder) {
			AzHitboxes.pose(entity, this::bone, partialTick);
		}
	}

	/**
	 * The named bone of the last pose; never null, a bone missing from it does not
	 * {@linkplain AzPoseBone#exists() exist}.
	 */
	public AzPoseBone bone(String name) {
		AzPoseBone bone = this.pose.get(name);
		return bone != null ? bone : new AzPoseBone(null, null);
	}
}
