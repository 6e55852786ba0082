package mod.azure.azurelib.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import mod.azure.azurelib.animation.AzAnimatorConfig;
import mod.azure.azurelib.animation.controller.AzBlendMode;
import mod.azure.azurelib.animation.controller.AzBoneMask;
import mod.azure.azurelib.animation.play_behavior.AzPlayBehavior;
import mod.azure.azurelib.animation.play_behavior.AzPlayBehaviors;
import mod.azure.azurelib.animation.pose.AzPoseBone;
import mod.azure.azurelib.animation.pose.AzPoseModifier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The declarative description of an AzureLib object: a model, texture and animations wired together by conventional
 * resource paths, a list of conditional animation states, a catalogue of on-demand actions, optional animation layers,
 * optional pose modifiers and a couple of cosmetic settings.
 *
 * @param <T>
 *            the object type the config is bound to ({@link Entity}, {@link ItemStack} or {@link BlockEntity})
 */
public final class AzSimpleConfig<T> {

	/** The priority reserved to mark a {@linkplain State#interruptsActions() lowest-priority fallback} state. */
	public static final int NO_PRIORITY = Integer.MIN_VALUE;

	/**
	 * The default speed above which an {@linkplain EntityBuilder#moving entity is considered to be moving}.
	 */
	public static final float DEFAULT_MOVEMENT_THRESHOLD = 0.15F;

	/**
	 * Squared horizontal distance travelled since the last tick above which a non-living entity counts as moving.
	 */
	private static final double NON_LIVING_MOVEMENT_SQR = 1.0e-4;

	private final Kind kind;
	private final Function<T, Identifier> modelLocation;
	private final Function<T, Identifier> textureLocation;
	private final Function<T, Identifier> animationLocation;
	private final List<State<T>> states;
	private final Map<String, Action> actions;
	private final List<Layer<T>> layers;
	private final List<PoseEntry<T>> poseModifiers;
	private final int transitionLength;
	private final double animationSpeed;
	private final AzAnimatorConfig animatorConfig;
	private final float shadowRadius;
	private final float scaleWidth;
	private final float scaleHeight;
	private final boolean newItemOffset;
	private final boolean separateFirstPersonAnimator;

	private AzSimpleConfig(Builder<T, ?> builder, List<State<T>> states) {
		this.kind = builder.kind;
		this.modelLocation = builder.modelLocation;
		this.textureLocation = builder.textureLocation;
		this.animationLocation = builder.animationLocation;
		// The builder's collections are copied, so adding states, actions, layers or poses to the
		// builder after build() leaves this config unchanged. List.copyOf also rejects null
		// elements.
		this.states = List.copyOf(states);
		// Copying into a LinkedHashMap keeps the catalogue in the order the animations were first
		// declared.
		this.actions = Collections.unmodifiableMap(new LinkedHashMap<>(builder.actions));
		this.layers = List.copyOf(builder.layers);
		this.poseModifiers = List.copyOf(builder.poseModifiers);
		this.transitionLength = builder.transitionLength;
		this.animationSpeed = builder.animationSpeed;
		this.animatorConfig = builder.animatorConfig;
		this.shadowRadius = builder.shadowRadius;
		this.scaleWidth = builder.scaleWidth;
		this.scaleHeight = builder.scaleHeight;
		this.newItemOffset = builder.newItemOffset;
		this.separateFirstPersonAnimator = builder.separateFirstPersonAnimator;
	}

	/**
	 * Erased casting helper: a config's type parameter is only phantom, so a config bound to a more specific type is
	 * usable for any supertype.
	 */
	@SuppressWarnings("unchecked")
	public static <T> AzSimpleConfig<T> narrow(AzSimpleConfig<? super T> config) {
		// The cast only relabels the type argument. Every location function and state predicate
		// stored here takes T only as input, so a subtype instance can still be passed to them.
		return (AzSimpleConfig<T>) config;
	}

	/**
	 * The conventional resource path: {@code <folder>/<kind folder>/<path><extension>}.
	 */
	static Identifier conventionPath(Identifier id, Kind kind, String folder, String extension) {
		// Keeps the id's namespace and nests its path under the folder and kind. For example, id
		// "mymod:foo/bar" with ENTITY, "geo" and ".geo.json" gives
		// "mymod:geo/entity/foo/bar.geo.json".
		return Identifier.fromNamespaceAndPath(id.getNamespace(), folder + "/" + kind.folder() + "/" + id.getPath() + extension);
	}

	/**
	 * Movement check usable for an entity of any type: living entities compare their walk animation speed against
	 * {@code threshold}; other entities compare the squared horizontal distance travelled since the last tick against a
	 * small fixed threshold.
	 */
	public static boolean isMoving(Entity entity, float threshold) {
		if (entity instanceof LivingEntity living) {
			// The check is strictly greater than, so an entity moving at exactly the threshold is
			// not moving. With a threshold of 0, any positive walk speed counts.
			return living.walkAnimation.speed() > threshold;
		}
		// xo and zo hold the position from the previous tick, so dx and dz are the travel during
		// one tick. Vertical motion is ignored, so a falling or rising entity does not count as
		// moving.
		double dx = entity.getX() - entity.xo;
		double dz = entity.getZ() - entity.zo;
		// With a squared limit of 1.0e-4, the entity must cover more than 0.01 blocks horizontally
		// in one tick. Comparing squares avoids a square root.
		return dx * dx + dz * dz > NON_LIVING_MOVEMENT_SQR;
	}

	public Kind kind() {
		return this.kind;
	}

	public Identifier modelLocation(T animatable) {
		return this.modelLocation.apply(animatable);
	}

	public Identifier textureLocation(T animatable) {
		return this.textureLocation.apply(animatable);
	}

	public Identifier animationLocation(T animatable) {
		return this.animationLocation.apply(animatable);
	}

	/**
	 * The conditional animation states in priority order (first match wins).
	 */
	public List<State<T>> states() {
		return this.states;
	}

	/**
	 * The imperatively playable animations, keyed by animation name.
	 */
	public Map<String, Action> actions() {
		return this.actions;
	}

	/**
	 * The action definition for an animation name, or a zero-config default when the animation was never configured in
	 * the {@link Builder#animation(String)} catalogue.
	 */
	public Action action(String animation) {
		Action action = this.actions.get(animation);
		// Lookups never return null. An unknown name gets a fresh default each call, and that
		// default is not stored in the map.
		return action != null ? action : Action.defaults(animation);
	}

	/**
	 * The configured animation layers, in declaration order.
	 */
	public List<Layer<T>> layers() {
		return this.layers;
	}

	/**
	 * The registered pose modifiers, in registration order.
	 */
	public List<PoseEntry<T>> poseModifiers() {
		return this.poseModifiers;
	}

	public int transitionLength() {
		return this.transitionLength;
	}

	public double animationSpeed() {
		return this.animationSpeed;
	}

	/**
	 * The animator configuration of the object.
	 */
	public AzAnimatorConfig animatorConfig() {
		return this.animatorConfig;
	}

	public float shadowRadius() {
		return this.shadowRadius;
	}

	public float scaleWidth() {
		return this.scaleWidth;
	}

	public float scaleHeight() {
		return this.scaleHeight;
	}

	public boolean newItemOffset() {
		return this.newItemOffset;
	}

	public boolean separateFirstPersonAnimator() {
		return this.separateFirstPersonAnimator;
	}

	// ================================================================
	// Value types
	// ================================================================

	/**
	 * The kinds of object an {@link AzSimpleConfig} can describe.
	 */
	public enum Kind {
		ENTITY("entity"), ITEM("item"), BLOCK("block");

		private final String folder;

		Kind(String folder) {
			this.folder = folder;
		}

		/**
		 * The folder between the resource root and the object path.
		 */
		public String folder() {
			return this.folder;
		}
	}

	/**
	 * A conditional animation state: play {@link #animation()} with {@link #behavior()} for as long as
	 * {@link #condition()} holds, checked in priority order. A priority of {@link AzSimpleConfig#NO_PRIORITY} marks a
	 * lowest-priority fallback that never interrupts an active {@linkplain Action action}.
	 *
	 * @param <T>
	 *            the object type
	 */
	public static final class State<T> {

		private final String animation;
		private final Predicate<T> condition;
		private final AzPlayBehavior behavior;
		private final int priority;

		public State(String animation, Predicate<T> condition, AzPlayBehavior behavior, int priority) {
			this.animation = animation;
			this.condition = condition;
			this.behavior = behavior;
			this.priority = priority;
		}

		public String animation() {
			return this.animation;
		}

		public Predicate<T> condition() {
			return this.condition;
		}

		public AzPlayBehavior behavior() {
			return this.behavior;
		}

		public int priority() {
			return this.priority;
		}

		/**
		 * Whether the state interrupts active {@linkplain Action actions} (any priority other than
		 * {@link AzSimpleConfig#NO_PRIORITY}).
		 */
		public boolean interruptsActions() {
			// Every state that keeps NO_PRIORITY lets actions run through it. This includes the
			// idle and walk fallbacks and states added through the priority-less when overloads.
			return this.priority != NO_PRIORITY;
		}
	}

	/**
	 * The definition of an on-demand animation: its playback policy, priority, interrupt policy and optional layer,
	 * catalogued through {@link Builder#animation(String, java.util.function.Consumer)}.
	 *
	 * <p>A {@code transitionLength} of {@code -1} and a {@code speed} of {@code 0} inherit the model defaults; a
	 * {@code null} layer plays on the base controller.</p>
	 */
	public static final class Action {

		private final String animation;
		private final boolean hold;
		private final int priority;
		private final AzSimpleInterruptPolicy interruptPolicy;
		@Nullable
		private final String layer;
		private final int transitionLength;
		private final double speed;

		public Action(String animation, boolean hold, int priority, AzSimpleInterruptPolicy interruptPolicy, @Nullable String layer,
			int transitionLength, double speed) {
			this.animation = animation;
			this.hold = hold;
			this.priority = priority;
			this.interruptPolicy = interruptPolicy;
			this.layer = layer;
			this.transitionLength = transitionLength;
			this.speed = speed;
		}

		public String animation() {
			return this.animation;
		}

		public boolean hold() {
			return this.hold;
		}

		public int priority() {
			return this.priority;
		}

		public AzSimpleInterruptPolicy interruptPolicy() {
			return this.interruptPolicy;
		}

		@Nullable
		public String layer() {
			return this.layer;
		}

		public int transitionLength() {
			return this.transitionLength;
		}

		public double speed() {
			return this.speed;
		}

		/**
		 * The zero-config definition for an animation that was never catalogued.
		 */
		public static Action defaults(String animation) {
			// This default is not held, has priority 0, can always be interrupted and plays on the
			// base controller. The -1 transition and 0 speed mean it inherits the model defaults.
			return new Action(animation, false, 0, AzSimpleInterruptPolicy.ALWAYS, null, -1, 0.0);
		}
	}

	/**
	 * An animation layer: either driven automatically (by a {@link Predicate condition} or always) or played
	 * imperatively. A {@code transitionLength} of {@code -1} and a {@code speed} of {@code 0} inherit the model
	 * defaults.
	 *
	 * @param <T>
	 *            the object type
	 */
	public static final class Layer<T> {

		private final String name;
		@Nullable
		private final String animation;
		@Nullable
		private final Predicate<T> condition;
		private final boolean automatic;
		private final AzBoneMask boneMask;
		private final AzBlendMode blendMode;
		private final float weight;
		private final int fadeTicks;
		private final int transitionLength;
		private final double speed;
		private final AzPlayBehavior behavior;

		public Layer(String name, @Nullable String animation, @Nullable Predicate<T> condition, boolean automatic,
			AzBoneMask boneMask, AzBlendMode blendMode, float weight, int fadeTicks, int transitionLength, double speed,
			AzPlayBehavior behavior) {
			this.name = name;
			this.animation = animation;
			this.condition = condition;
			this.automatic = automatic;
			this.boneMask = boneMask;
			this.blendMode = blendMode;
			this.weight = weight;
			this.fadeTicks = fadeTicks;
			this.transitionLength = transitionLength;
			this.speed = speed;
			this.behavior = behavior;
		}

		public String name() {
			return this.name;
		}

		@Nullable
		public String animation() {
			return this.animation;
		}

		@Nullable
		public Predicate<T> condition() {
			return this.condition;
		}

		public boolean automatic() {
			return this.automatic;
		}

		public AzBoneMask boneMask() {
			return this.boneMask;
		}

		public AzBlendMode blendMode() {
			return this.blendMode;
		}

		public float weight() {
			return this.weight;
		}

		public int fadeTicks() {
			return this.fadeTicks;
		}

		public int transitionLength() {
			return this.transitionLength;
		}

		public double speed() {
			return this.speed;
		}

		public AzPlayBehavior behavior() {
			return this.behavior;
		}
	}

	/**
	 * A registered pose modifier with its identifier and priority.
	 *
	 * @param <T>
	 *            the object type
	 */
	public static final class PoseEntry<T> {

		private final String id;
		private final AzPoseModifier<T> modifier;
		private final int priority;

		public PoseEntry(String id, AzPoseModifier<T> modifier, int priority) {
			this.id = id;
			this.modifier = modifier;
			this.priority = priority;
		}

		public String id() {
			return this.id;
		}

		public AzPoseModifier<T> modifier() {
			return this.modifier;
		}

		public int priority() {
			return this.priority;
		}
	}

	// ================================================================
	// Builders
	// ================================================================

	/**
	 * The common part of every simple builder: conventional model/texture/animation locations derived from a path, the
	 * idle animation, the action and layer catalogues, and the rendering settings shared by all object kinds.
	 *
	 * @param <T>
	 *            the object type
	 * @param <B>
	 *            the concrete builder type, so fluent methods chain into kind-specific ones
	 */
	public abstract static class Builder<T, B extends Builder<T, B>> {

		protected final Kind kind;

		private Function<T, Identifier> modelLocation;
		private Function<T, Identifier> textureLocation;
		private Function<T, Identifier> animationLocation;
		@Nullable
		protected String idleAnimation;
		protected final List<State<T>> customStates = new ArrayList<>();
		private final Map<String, Action> actions = new LinkedHashMap<>();
		private final List<Layer<T>> layers = new ArrayList<>();
		private final List<PoseEntry<T>> poseModifiers = new ArrayList<>();

		/**
		 * -1 is the value used until transition() is called. transition() clamps to 0 or more, so
		 * -1 cannot be set again once it has been called.
		 */
		private int transitionLength = -1;
		private double animationSpeed = 1.0;
		private AzAnimatorConfig animatorConfig = AzAnimatorConfig.defaultConfig();

		protected float shadowRadius;
		protected float scaleWidth = 1.0F;
		protected float scaleHeight = 1.0F;
		protected boolean newItemOffset;
		protected boolean separateFirstPersonAnimator;

		protected Builder(Kind kind, Identifier id) {
			Objects.requireNonNull(id, "id");
			this.kind = kind;
			Identifier model = conventionPath(id, kind, "geo", ".geo.json");
			Identifier texture = conventionPath(id, kind, "textures", ".png");
			Identifier animation = conventionPath(id, kind, "animations", ".animation.json");
			// The conventional locations are resolved once, in the constructor. Each lambda
			// returns the same Identifier for every object until model(), texture() or
			// animations() replaces it.
			this.modelLocation = object -> model;
			this.textureLocation = object -> texture;
			this.animationLocation = object -> animation;
		}

		/**
		 * The concrete builder, for covariant return types of the shared methods.
		 */
		protected abstract B self();

		/** Builds the config. */
		public abstract AzSimpleConfig<T> build();

		// ---- Resources ----

		/** Overrides the conventional model location. */
		public B model(Identifier model) {
			Objects.requireNonNull(model, "model");
			this.modelLocation = object -> model;
			return this.self();
		}

		/** Resolves the model location from the object being rendered. */
		public B model(Function<? super T, Identifier> model) {
			Objects.requireNonNull(model, "model");
			// The method reference adapts a Function over a supertype into the Function<T,
			// Identifier> that is stored.
			this.modelLocation = model::apply;
			return this.self();
		}

		/** Overrides the conventional texture location. */
		public B texture(Identifier texture) {
			Objects.requireNonNull(texture, "texture");
			this.textureLocation = object -> texture;
			return this.self();
		}

		/** Resolves the texture location from the object being rendered. */
		public B texture(Function<? super T, Identifier> texture) {
			Objects.requireNonNull(texture, "texture");
			this.textureLocation = texture::apply;
			return this.self();
		}

		/** Overrides the conventional animation location. */
		public B animations(Identifier animations) {
			Objects.requireNonNull(animations, "animations");
			this.animationLocation = object -> animations;
			return this.self();
		}

		/** Resolves the animation location from the object being rendered. */
		public B animations(Function<? super T, Identifier> animations) {
			Objects.requireNonNull(animations, "animations");
			this.animationLocation = animations::apply;
			return this.self();
		}

		// ---- Animation states ----

		/**
		 * The lowest-priority fallback animation, played looping whenever no conditional state claims the object. Its
		 * always-true state sits behind every conditional one and never interrupts an active action.
		 */
		public B idle(String animation) {
			this.idleAnimation = requireName(animation);
			return this.self();
		}

		/** A conditional state playing {@code animation} looping while {@code condition} holds. */
		public B when(Predicate<? super T> condition, String animation) {
			return this.when(condition, animation, AzPlayBehaviors.LOOP);
		}

		/** A conditional state playing {@code animation} with {@code behavior} while {@code condition} holds. */
		public B when(Predicate<? super T> condition, String animation, AzPlayBehavior behavior) {
			// Priority-less states share the NO_PRIORITY marker with the fallbacks. They are
			// checked in insertion order and never interrupt an active action.
			return this.addState(condition, animation, behavior, NO_PRIORITY);
		}

		/**
		 * A conditional state with an explicit priority; such a state also interrupts active actions. The lowest
		 * priority, {@link AzSimpleConfig#NO_PRIORITY}, is reserved to mark a fallback.
		 *
		 * @throws IllegalArgumentException
		 *             if {@code priority} is {@link AzSimpleConfig#NO_PRIORITY}
		 */
		public B when(Predicate<? super T> condition, String animation, AzPlayBehavior behavior, int priority) {
			// NO_PRIORITY is refused here because it would turn an explicitly prioritised state
			// into a non-interrupting one.
			if (priority == NO_PRIORITY) {
				throw new IllegalArgumentException("Priority " + NO_PRIORITY + " is reserved for 'no priority'");
			}
			return this.addState(condition, animation, behavior, priority);
		}

		protected B addState(Predicate<? super T> condition, String animation, AzPlayBehavior behavior, int priority) {
			Objects.requireNonNull(condition, "condition");
			Objects.requireNonNull(behavior, "behavior");
			// Adapts the contravariant predicate to Predicate<T>. Null checks come first, so a
			// rejected call adds nothing to the list.
			Predicate<T> typed = condition::test;
			this.customStates.add(new State<>(requireName(animation), typed, behavior, priority));
			return this.self();
		}

		// ---- Default playback ----

		/** The default transition length in ticks for animations without their own setting. */
		public B transition(int ticks) {
			// Negative ticks become 0, meaning no transition at all.
			this.transitionLength = Math.max(0, ticks);
			return this.self();
		}

		/** The default playback speed for animations without their own setting. */
		public B speed(double speed) {
			this.animationSpeed = speed;
			return this.self();
		}

		// ---- Actions ----

		/** Catalogues an on-demand animation with default settings. */
		public B animation(String animation) {
			return this.animation(animation, action -> {});
		}

		/** Catalogues an on-demand animation configured by {@code settings}. */
		public B animation(String animation, Consumer<ActionBuilder> settings) {
			// The name is checked before settings runs. settings is applied immediately, so later
			// changes to captured variables have no effect.
			ActionBuilder builder = new ActionBuilder(requireName(animation));
			settings.accept(builder);
			// Declaring the same animation again replaces its settings. The entry keeps its
			// original position in the map's order.
			this.actions.put(animation, builder.build());
			return this.self();
		}

		// ---- Layers ----

		/** Starts building an animation layer; finish it with {@link LayerBuilder#endLayer()}. */
		public LayerBuilder<T, B> layer(String name) {
			// The layer is only registered when endLayer() is called. A LayerBuilder that is
			// dropped without endLayer() adds nothing.
			return new LayerBuilder<>(this.self(), requireName(name));
		}

		// ---- Poses & animator ----

		/** Registers a pose modifier under an identifier, at priority {@code 0}. */
		public B pose(String id, AzPoseModifier<? super T> modifier) {
			return this.pose(id, modifier, 0);
		}

		/** Registers a pose modifier under an identifier and priority. */
		@SuppressWarnings("unchecked")
		public B pose(String id, AzPoseModifier<? super T> modifier, int priority) {
			Objects.requireNonNull(modifier, "modifier");
			// This unchecked cast only narrows the type argument from a supertype of T to T.
			AzPoseModifier<T> typed = (AzPoseModifier<T>) modifier;
			this.poseModifiers.add(new PoseEntry<>(requireName(id), typed, priority));
			return this.self();
		}

		/**
		 * Registers a per-bone callback, invoked with the object, the bone's pose and the partial tick. Bones missing
		 * from the model are left untouched.
		 *
		 * @param bone the bone to transform
		 * @param callback the per-bone modifier
		 */
		public B boneTransform(String bone, AzSimpleBoneCallback<? super T> callback) {
			requireName(bone);
			Objects.requireNonNull(callback, "callback");
			AzPoseModifier<T> modifier = pose -> {
				// Bones are looked up on every pose pass. A bone that is absent from the model
				// skips the callback instead of failing.
				AzPoseBone poseBone = pose.bone(bone);
				if (poseBone.exists()) {
					callback.apply(pose.animatable(), poseBone, pose.partialTick());
				}
			};
			// The current list size is added to the id, so repeated callbacks on the same bone get
			// distinct ids. For example, if two pose modifiers already exist, a callback on "head"
			// is registered as "az_simple_bone/head/2". The size counts every pose modifier, not
			// just bone callbacks.
			this.poseModifiers.add(new PoseEntry<>("az_simple_bone/" + bone + "/" + this.poseModifiers.size(), modifier, 0));
			return this.self();
		}

		/** Overrides the default animator configuration. */
		public B animatorConfig(AzAnimatorConfig animatorConfig) {
			this.animatorConfig = Objects.requireNonNull(animatorConfig, "animatorConfig");
			return this.self();
		}

		// ---- Build ----

		protected AzSimpleConfig<T> build(List<State<T>> states) {
			// Validation runs only at build time, because layers and the actions that target them
			// may be declared in any order.
			this.validate();
			return new AzSimpleConfig<>(this, states);
		}

		/**
		 * The final state list common to every kind: the custom states followed by the idle fallback (at the very
		 * lowest priority).
		 */
		protected List<State<T>> defaultStates() {
			ArrayList<State<T>> states = new ArrayList<>(this.customStates);
			if (this.idleAnimation != null) {
				// Idle is appended after all custom states and is always true. Anything that
				// matches earlier takes precedence over it.
				states.add(new State<>(this.idleAnimation, ignored -> true, AzPlayBehaviors.LOOP, NO_PRIORITY));
			}
			return states;
		}

		private void validate() {
			HashSet<String> names = new HashSet<>();
			// Seeding the reserved name makes a layer called "base_controller" count as a
			// duplicate. It also lets an action that names "base_controller" pass the layer check
			// below.
			names.add(AzSimple.BASE_CONTROLLER);
			for (Layer<T> layer : this.layers) {
				// The error covers both a repeated layer name and a layer using the reserved name.
				// Calling endLayer() twice on the same LayerBuilder triggers it.
				if (!names.add(layer.name())) {
					throw new IllegalStateException("Duplicate or reserved layer name '" + layer.name() + "' (\"base_controller\" is used by the base controller)");
				}
				// A layer driven by when() or always() needs an animation to play. Imperatively
				// played layers may leave it null.
				if (layer.automatic() && layer.animation() == null) {
					throw new IllegalStateException("Layer '" + layer.name() + "' plays by itself but has no animation");
				}
			}
			// Actions are checked only after every layer name has been collected, so an action may
			// be declared before its layer.
			for (Action action : this.actions.values()) {
				if (action.layer() != null && !names.contains(action.layer())) {
					throw new IllegalStateException("Animation '" + action.animation() + "' targets unknown layer '" + action.layer() + "'");
				}
			}
		}

		void addLayer(Layer<T> layer) {
			this.layers.add(layer);
		}

		/** Rejects null or blank animation/layer names. */
		static String requireName(String name) {
			// isBlank also rejects names made only of whitespace, such as "  ".
			if (name == null || name.isBlank()) {
				throw new IllegalArgumentException("Name must not be empty");
			}
			return name;
		}
	}

	/**
	 * Builder for {@link Kind#ENTITY entity} objects: adds the standard death and walk states, a movement predicate and
	 * the entity rendering settings.
	 *
	 * @param <T>
	 *            the entity type
	 */
	public static final class EntityBuilder<T extends Entity> extends Builder<T, EntityBuilder<T>> {

		@Nullable
		private String walkAnimation;
		@Nullable
		private String deathAnimation;
		@Nullable
		private Predicate<T> moving;
		private float movementThreshold = DEFAULT_MOVEMENT_THRESHOLD;

		EntityBuilder(Identifier id) {
			super(Kind.ENTITY, id);
		}

		@Override
		protected EntityBuilder<T> self() {
			return this;
		}

		/** The looping movement animation, driven by {@link #movementThreshold} (or the explicit
		 *  {@linkplain #moving movement predicate}). */
		public EntityBuilder<T> walk(String animation) {
			this.walkAnimation = requireName(animation);
			return this;
		}

		/**
		 * The death animation, held on its last frame once the entity is no longer alive.
		 */
		public EntityBuilder<T> death(String animation) {
			this.deathAnimation = requireName(animation);
			return this;
		}

		/** Overrides the default movement check ({@link AzSimpleConfig#isMoving}). */
		public EntityBuilder<T> moving(Predicate<? super T> moving) {
			Objects.requireNonNull(moving, "moving");
			this.moving = moving::test;
			return this;
		}

		/** The speed threshold for the default movement predicate. */
		public EntityBuilder<T> movementThreshold(float threshold) {
			// Negative thresholds clamp to 0. The threshold is only used when no explicit moving
			// predicate is set.
			this.movementThreshold = Math.max(0, threshold);
			return this;
		}

		/** The render shadow radius. */
		public EntityBuilder<T> shadow(float radius) {
			// Negative radii clamp to 0, which is also the default when shadow() is never called.
			this.shadowRadius = Math.max(0, radius);
			return this;
		}

		/** Scales the model uniformly. */
		public EntityBuilder<T> scale(float scale) {
			return this.scale(scale, scale);
		}

		/** Scales the model horizontally and vertically. */
		public EntityBuilder<T> scale(float width, float height) {
			// Scale values are stored as given, with no clamping.
			this.scaleWidth = width;
			this.scaleHeight = height;
			return this;
		}

		@Override
		public AzSimpleConfig<T> build() {
			// The order here is the match order: death first, then custom states in declaration
			// order, then walk, then idle.
			ArrayList<State<T>> states = new ArrayList<>();
			if (this.deathAnimation != null) {
				// The death state gets Integer.MAX_VALUE, so it sorts above any user priority and
				// interrupts active actions. HOLD_ON_LAST_FRAME keeps the final pose while the
				// entity is not alive.
				states.add(new State<>(this.deathAnimation, entity -> !entity.isAlive(),
					AzPlayBehaviors.HOLD_ON_LAST_FRAME, Integer.MAX_VALUE));
			}
			states.addAll(this.customStates);
			if (this.walkAnimation != null) {
				// The threshold is copied into a local so the predicate does not read the
				// builder's field later.
				float threshold = this.movementThreshold;
				// An explicit moving predicate replaces the threshold check entirely.
				Predicate<T> test = this.moving != null ? this.moving : entity -> isMoving(entity, threshold);
				// Walk keeps NO_PRIORITY, so it sits behind custom states and never interrupts an
				// action.
				states.add(new State<>(this.walkAnimation, test, AzPlayBehaviors.LOOP, NO_PRIORITY));
			}
			if (this.idleAnimation != null) {
				states.add(new State<>(this.idleAnimation, ignored -> true, AzPlayBehaviors.LOOP, NO_PRIORITY));
			}
			return this.build(states);
		}
	}

	/**
	 * Builder for {@link Kind#ITEM item} objects: the default state list plus the item-renderer specific settings
	 * (offset variant, first-person animator and scale).
	 */
	public static final class ItemBuilder extends Builder<ItemStack, ItemBuilder> {

		ItemBuilder(Identifier id) {
			super(Kind.ITEM, id);
		}

		@Override
		protected ItemBuilder self() {
			return this;
		}

		/** Selects the new item offset variant. Defaults to the legacy one. */
		public ItemBuilder newOffset(boolean newOffset) {
			this.newItemOffset = newOffset;
			return this;
		}

		/**
		 * Gives the first-person held item its own animator, separate from the world model.
		 */
		public ItemBuilder separateFirstPersonAnimator() {
			this.separateFirstPersonAnimator = true;
			return this;
		}

		/** Scales the model uniformly. */
		public ItemBuilder scale(float scale) {
			return this.scale(scale, scale);
		}

		/** Scales the model horizontally and vertically. */
		public ItemBuilder scale(float width, float height) {
			this.scaleWidth = width;
			this.scaleHeight = height;
			return this;
		}

		@Override
		public AzSimpleConfig<ItemStack> build() {
			// Items and blocks have no kind-specific states. Their list is the custom states plus
			// the idle fallback.
			return this.build(this.defaultStates());
		}
	}

	/**
	 * Builder for {@link Kind#BLOCK block entity} objects: the default state list and the block rendering settings.
	 *
	 * @param <T>
	 *            the block entity type
	 */
	public static final class BlockBuilder<T extends BlockEntity> extends Builder<T, BlockBuilder<T>> {

		BlockBuilder(Identifier id) {
			super(Kind.BLOCK, id);
		}

		@Override
		protected BlockBuilder<T> self() {
			return this;
		}

		/** Scales the model uniformly. */
		public BlockBuilder<T> scale(float scale) {
			return this.scale(scale, scale);
		}

		/** Scales the model horizontally and vertically. */
		public BlockBuilder<T> scale(float width, float height) {
			this.scaleWidth = width;
			this.scaleHeight = height;
			return this;
		}

		@Override
		public AzSimpleConfig<T> build() {
			return this.build(this.defaultStates());
		}
	}

	/**
	 * Fluent settings of a {@linkplain Builder#animation on-demand action}.
	 */
	public static final class ActionBuilder {

		private final String animation;
		private boolean hold;
		private int priority;
		/**
		 * By default, an action can be interrupted by a higher-priority animation.
		 */
		private AzSimpleInterruptPolicy interruptPolicy = AzSimpleInterruptPolicy.ALWAYS;
		@Nullable
		private String layer;
		/**
		 * -1 inherits the model default until transition() is called. After that the value is
		 * clamped to 0 or more.
		 */
		private int transitionLength = -1;
		/**
		 * A speed of 0, the default, inherits the model's playback speed. The value is not
		 * clamped, so negative speeds pass through as given.
		 */
		private double speed;

		ActionBuilder(String animation) {
			this.animation = animation;
		}

		/** Holds the last frame once the animation completes instead of playing once. */
		public ActionBuilder hold() {
			this.hold = true;
			return this;
		}

		/**
		 * The action priority.
		 *
		 * @throws IllegalArgumentException
		 *             if {@code priority} is {@link AzSimpleConfig#NO_PRIORITY}
		 */
		public ActionBuilder priority(int priority) {
			// Actions may take any priority except the reserved marker. An uncatalogued action
			// defaults to 0.
			if (priority == NO_PRIORITY) {
				throw new IllegalArgumentException("Priority " + NO_PRIORITY + " is reserved");
			}
			this.priority = priority;
			return this;
		}

		/** Whether a higher-priority playing animation may interrupt this one. Defaults to
		 * {@link AzSimpleInterruptPolicy#ALWAYS}. */
		public ActionBuilder interrupt(AzSimpleInterruptPolicy policy) {
			this.interruptPolicy = Objects.requireNonNull(policy, "policy");
			return this;
		}

		/** Shorthand for {@code interrupt(AzSimpleInterruptPolicy.NEVER)}. */
		public ActionBuilder uninterruptible() {
			return this.interrupt(AzSimpleInterruptPolicy.NEVER);
		}

		/** Plays the action on a named {@linkplain Layer layer} instead of the base controller. */
		public ActionBuilder layer(String layer) {
			this.layer = Builder.requireName(layer);
			return this;
		}

		/** Overrides the controller transition length in ticks. */
		public ActionBuilder transition(int ticks) {
			this.transitionLength = Math.max(0, ticks);
			return this;
		}

		/** Overrides the playback speed. */
		public ActionBuilder speed(double speed) {
			this.speed = speed;
			return this;
		}

		Action build() {
			return new Action(this.animation, this.hold, this.priority, this.interruptPolicy, this.layer, this.transitionLength, this.speed);
		}
	}

	/**
	 * Fluent settings of a {@linkplain Builder#layer animation layer}; finish with {@link #endLayer()} to return to the
	 * parent builder.
	 *
	 * @param <T>
	 *            the object type
	 * @param <B>
	 *            the parent builder type
	 */
	public static final class LayerBuilder<T, B extends Builder<T, B>> {

		private final B parent;
		private final String name;
		@Nullable
		private String animation;
		@Nullable
		private Predicate<T> condition;
		private boolean automatic;
		private AzBoneMask boneMask = AzBoneMask.ALL;
		private AzBlendMode blendMode = AzBlendMode.OVERRIDE;
		private float weight = 1.0F;
		private int fadeTicks;
		/**
		 * -1 inherits the model default until transition() is called.
		 */
		private int transitionLength = -1;
		/**
		 * 0 inherits the model's playback speed.
		 */
		private double speed;
		private AzPlayBehavior behavior = AzPlayBehaviors.LOOP;

		LayerBuilder(B parent, String name) {
			this.parent = parent;
			this.name = name;
		}

		/** The layer's animation; required when the layer plays by itself. */
		public LayerBuilder<T, B> animation(String animation) {
			this.animation = Builder.requireName(animation);
			return this;
		}

		/** Restricts the layer to the named bones. */
		public LayerBuilder<T, B> bones(String... bones) {
			this.boneMask = AzBoneMask.only(bones);
			return this;
		}

		/** Masks out the named bones. */
		public LayerBuilder<T, B> exceptBones(String... bones) {
			this.boneMask = AzBoneMask.except(bones);
			return this;
		}

		/** The layer's blend weight, clamped to {@code [0, 1]}. */
		public LayerBuilder<T, B> weight(float weight) {
			// Values outside the range are pulled to the nearest bound. For example, 1.5 becomes 1
			// and -0.2 becomes 0.
			this.weight = Math.clamp(weight, 0F, 1F);
			return this;
		}

		/** Blends the layer additively. */
		public LayerBuilder<T, B> additive() {
			this.blendMode = AzBlendMode.ADDITIVE;
			return this;
		}

		/** Blends the layer by overriding lower layers within its mask. This is the default. */
		public LayerBuilder<T, B> override() {
			this.blendMode = AzBlendMode.OVERRIDE;
			return this;
		}

		/** The entry fade length in ticks. */
		public LayerBuilder<T, B> fade(int ticks) {
			this.fadeTicks = Math.max(0, ticks);
			return this;
		}

		/**
		 * Drives the layer automatically while {@code condition} holds.
		 */
		public LayerBuilder<T, B> when(Predicate<? super T> condition) {
			Objects.requireNonNull(condition, "condition");
			// The last call among when() and always() wins. when() stores a condition, and
			// always() clears it while staying automatic.
			this.condition = condition::test;
			this.automatic = true;
			return this;
		}

		/** Plays the layer automatically without a condition. */
		public LayerBuilder<T, B> always() {
			// An automatic layer with a null condition plays unconditionally.
			this.condition = null;
			this.automatic = true;
			return this;
		}

		/** How the layer's animation plays. Defaults to {@linkplain AzPlayBehaviors#LOOP loop}. */
		public LayerBuilder<T, B> playBehavior(AzPlayBehavior behavior) {
			this.behavior = Objects.requireNonNull(behavior, "behavior");
			return this;
		}

		/** Overrides the layer controller's transition length in ticks. */
		public LayerBuilder<T, B> transition(int ticks) {
			this.transitionLength = Math.max(0, ticks);
			return this;
		}

		/** Overrides the layer controller's default playback speed. */
		public LayerBuilder<T, B> speed(double speed) {
			this.speed = speed;
			return this;
		}

		/** Adds the layer to the parent builder and returns to it. */
		public B endLayer() {
			// The layer is built from the values set at this moment. Calling endLayer() again adds
			// a second layer with the same name, and build() then rejects it.
			this.parent.addLayer(new Layer<>(this.name, this.animation, this.condition, this.automatic,
				this.boneMask, this.blendMode, this.weight, this.fadeTicks, this.transitionLength, this.speed, this.behavior));
			return this.parent;
		}
	}
}
