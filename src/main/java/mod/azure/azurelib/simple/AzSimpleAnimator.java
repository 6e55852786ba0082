package mod.azure.azurelib.simple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.AzAnimatorAccessor;
import mod.azure.azurelib.animation.controller.AzAnimationController;
import mod.azure.azurelib.animation.controller.AzBlendMode;
import mod.azure.azurelib.animation.controller.AzBoneMask;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;
import mod.azure.azurelib.animation.play_behavior.AzPlayBehaviors;
import mod.azure.azurelib.animation.primitive.AzAnimation;
import mod.azure.azurelib.loading.AzResourceLoader;
import mod.azure.azurelib.model.AzBakedModel;

import org.jetbrains.annotations.Nullable;

/**
 * Animates an object by the rules of its {@link AzSimpleConfig}: each pose the first state whose condition holds
 * plays on the base controller unless an action is active there, automatic layers play while their condition holds,
 * and {@link AzSimplePlayAction}s request actions. An animation interrupts an active action only when it has a higher
 * priority and the action's policy is {@link AzSimpleInterruptPolicy#ALWAYS}; {@code NO_PRIORITY} states never do.
 * Pose modifiers run from the highest priority down, in registration order within a priority.
 *
 * @param <T> the object type
 */
public class AzSimpleAnimator<T> extends AzAnimator<T> {

	private final AzSimpleConfig<T> config;
	/** The action on the base controller, until it ends, is stopped or interrupted. */
	@Nullable
	private AzSimpleConfig.Action action;
	/** The object being posed, whose states a request is checked against; held only while it is posed. */
	@Nullable
	private T animatable;

	public AzSimpleAnimator(AzSimpleConfig<T> config) {
		super(config.animatorConfig());
		this.config = config;
		this.addController(AzSimple.BASE_CONTROLLER, AzBoneMask.ALL, AzBlendMode.OVERRIDE, 1, 0);
		for (AzSimpleConfig.Layer<T> layer : config.layers()) {
			this.addController(layer.name(), layer.boneMask(), layer.blendMode(), layer.weight(), layer.fadeTicks());
		}
		List<AzSimpleConfig.PoseEntry<T>> poses = new ArrayList<>(config.poseModifiers());
		poses.sort((a, b) -> Integer.compare(b.priority(), a.priority()));
		poses.forEach(entry -> this.addModifier(entry.modifier()));
	}

	/**
	 * Poses {@code animatable} at {@code now}, at its current place, through the animator attached to it (made from
	 * {@code config} when there is none) from the config's model and animations, without drawing: the host's server
	 * tick poses each hitbox holder so.
	 */
	public static <T> void pose(T animatable, AzSimpleConfig<T> config, double now) {
		AzAnimator<T> animator = AzAnimatorAccessor.getOrCreate(animatable, AzItemAnimatorView.DEFAULT, () -> new AzSimpleAnimator<>(config));
		animator.animate(animatable, AzResourceLoader.model(config.modelLocation(animatable)),
			AzResourceLoader.animations(config.animationLocation(animatable)), now, 1);
	}

	public AzSimpleConfig<T> config() {
		return this.config;
	}

	@Override
	public void animate(T animatable, AzBakedModel model, Map<String, AzAnimation> animations, double now, float partialTick) {
		this.animatable = animatable;
		try {
			super.animate(animatable, model, animations, now, partialTick);
		} finally {
			this.animatable = null;
		}
	}

	@Override
	protected void update(T animatable, double now) {
		AzSimpleConfig.State<T> state = this.state(animatable);
		AzAnimationController base = this.controller(AzSimple.BASE_CONTROLLER);
		if (this.action != null && (base.hasEnded() || state != null && interrupts(state.priority(), this.action))) {
			this.action = null;
		}
		if (this.action == null && state != null) {
			base.play(state.animation(), state.behavior(), this.speed(0), this.transition(-1), false);
		} else if (this.action == null) {
			base.stop(this.transition(-1));
		}
		for (AzSimpleConfig.Layer<T> layer : this.config.layers()) {
			if (layer.automatic()) {
				AzAnimationController controller = this.controller(layer.name());
				int transition = this.transition(layer.transitionLength());
				if (layer.condition() == null || layer.condition().test(animatable)) {
					controller.play(layer.animation(), layer.behavior(), this.speed(layer.speed()), transition, false);
				} else {
					controller.stop(transition);
				}
			}
		}
	}

	/** The first state whose condition holds. */
	@Nullable
	private AzSimpleConfig.State<T> state(T animatable) {
		for (AzSimpleConfig.State<T> state : this.config.states()) {
			if (state.condition().test(animatable)) {
				return state;
			}
		}
		return null;
	}

	/**
	 * Plays, loops or stops on {@code layer}, else the action's layer, else the base controller; a request for an
	 * unknown layer, or to play or loop no animation, is dropped, and so is one on the base controller that may not
	 * interrupt its active action or that the winning state would interrupt at once (which would restart the state's
	 * animation). On a layer, the action's unset speed and transition are the layer's, then the config's.
	 */
	void request(@Nullable String layer, @Nullable String animation, AzSimplePlayMode mode) {
		if (mode != AzSimplePlayMode.STOP && (animation == null || animation.isEmpty())) {
			return;
		}
		AzSimpleConfig.Action action = this.config.action(animation);
		String name = layer != null ? layer : action.layer() != null ? action.layer() : AzSimple.BASE_CONTROLLER;
		AzAnimationController controller = this.controller(name);
		if (controller == null) {
			return;
		}
		boolean base = AzSimple.BASE_CONTROLLER.equals(name);
		AzSimpleConfig.Layer<T> onLayer = this.config.layers().stream().filter(each -> each.name().equals(name)).findFirst().orElse(null);
		int transition = action.transitionLength() >= 0 || onLayer == null ? action.transitionLength() : onLayer.transitionLength();
		double speed = action.speed() != 0 || onLayer == null ? action.speed() : onLayer.speed();
		if (mode == AzSimplePlayMode.STOP) {
			// On the base controller the states take over at once.
			if (base) {
				this.action = null;
			} else {
				controller.stop(this.transition(transition));
			}
			return;
		}
		// Requests are applied within animate, so the object is known and the state is this pose's.
		AzSimpleConfig.State<T> state = base ? this.state(this.animatable) : null;
		if (base && (this.action != null && !controller.hasEnded() && !interrupts(action.priority(), this.action)
			|| state != null && interrupts(state.priority(), action))) {
			return;
		}
		controller.play(animation, mode == AzSimplePlayMode.LOOP ? AzPlayBehaviors.LOOP : action.hold() ? AzPlayBehaviors.HOLD_ON_LAST_FRAME
			: AzPlayBehaviors.PLAY_ONCE, this.speed(speed), this.transition(transition), mode == AzSimplePlayMode.PLAY);
		if (base) {
			this.action = action;
		}
	}

	private static boolean interrupts(int priority, AzSimpleConfig.Action action) {
		// NO_PRIORITY is the lowest int and no action may take it, so such a state never passes.
		return action.interruptPolicy() == AzSimpleInterruptPolicy.ALWAYS && priority > action.priority();
	}

	/** A -1 transition is the config's, itself -1 when unset, meaning none. */
	private int transition(int ticks) {
		return ticks >= 0 ? ticks : Math.max(0, this.config.transitionLength());
	}

	/** A speed of 0 is the config's. */
	private double speed(double speed) {
		return speed != 0 ? speed : this.config.animationSpeed();
	}
}
