/*
 * Drives AzSimpleAnimator by hand, one animate call per tick against a model and animation set
 * loaded once, and checks which animation each controller reports. The tests cover the states of a
 * living entity (walk, idle, death), actions with priorities and an uninterruptible flag, commands
 * to items per view and to block entities, layers played by condition or request, and the errors
 * the builder raises.
 */
package mod.azure.azurelib.simple;

import static mod.azure.azurelib.animation.impl.AzItemAnimatorView.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.AzAnimatorAccessor;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;
import mod.azure.azurelib.animation.play_behavior.AzPlayBehaviors;
import mod.azure.azurelib.animation.primitive.AzAnimation;
import mod.azure.azurelib.loading.AzResourceLoader;
import mod.azure.azurelib.model.AzBakedModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;

class AzSimpleTest {
	// The conventional paths of test:drake lead to the shared assets.
	static final AzSimpleConfig<Entity> PATHS = AzSimple.entity("test", "drake").build();
	/**
	 * Loaded once from the config's conventional paths and shared by every animate call in the
	 * class.
	 */
	static final AzBakedModel MODEL = AzResourceLoader.model(PATHS.modelLocation(null));
	static final Map<String, AzAnimation> ANIMS = AzResourceLoader.animations(PATHS.animationLocation(null));

	/**
	 * Each test reaches its animator through the accessor, keyed by target and view, with an
	 * AzSimpleAnimator built from the config as the factory.
	 */
	static <T> AzAnimator<T> attach(T target, AzItemAnimatorView view, AzSimpleConfig<T> config) {
		return AzAnimatorAccessor.getOrCreate(target, view, () -> new AzSimpleAnimator<>(config));
	}

	/**
	 * Both ends are inclusive, and the tick doubles as the animation time with partial tick 0, so
	 * run(animator, t, 0, 5) makes six calls.
	 */
	static <T> void run(AzAnimator<T> animator, T target, int from, int to) {
		for (int tick = from; tick <= to; tick++) animator.animate(target, MODEL, ANIMS, tick, 0);
	}

	/**
	 * The animation a named controller currently shows; the tests expect null for a layer that
	 * plays nothing.
	 */
	static String on(AzAnimator<?> animator, String controller) {
		return animator.controller(controller).animation();
	}

	static String base(AzAnimator<?> animator) {
		return on(animator, AzSimple.BASE_CONTROLLER);
	}

	static AzSimpleConfig.EntityBuilder<LivingEntity> drake() {
		return AzSimple.<LivingEntity>entity("test", "drake").idle("idle").death("death");
	}

	@Test
	void entityWalksPlaysAnActionAndHoldsItsDeath() {
		AzSimpleConfig<LivingEntity> config = drake().walk("walk").animation("attack")
			.boneTransform("head", (entity, bone, partialTick) -> bone.scale().set(3))
			.pose("set", pose -> pose.bone("tail1").rotation().y = 1)
			.pose("double", pose -> pose.bone("tail1").rotation().y *= 2, 5).build();
		LivingEntity drake = new LivingEntity(new Level(true), 1, 1);
		AzAnimator<LivingEntity> animator = attach(drake, DEFAULT, config);
		// A walk speed of 0.5 selects walk; dropping it to 0 below lets the action and then idle
		// take over.
		drake.walkAnimation.setSpeed(0.5F);
		run(animator, drake, 0, 5);
		assertEquals("walk", base(animator));
		drake.walkAnimation.setSpeed(0);
		AzSimple.play(drake, "attack");
		run(animator, drake, 6, 16);
		assertEquals("attack", base(animator));
		// The state takes over in the frame the action runs out.
		run(animator, drake, 17, 17);
		assertEquals("idle", base(animator));
		assertEquals(3, animator.bone("head").scale().x);
		// The higher priority runs first.
		assertEquals(1, animator.bone("tail1").rotation().y);
		drake.setHealth(0);
		run(animator, drake, 19, 50);
		// Death outranks the action, which would restart it.
		AzSimple.play(drake, "attack");
		run(animator, drake, 51, 52);
		// The root is still turned a quarter turn about z two ticks after the attack request,
		// which shows death held rather than replaced.
		assertEquals(Math.PI / 2, animator.bone("root").rotation().z, 1e-5);
	}

	@Test
	void commandsReachTheAnimatorsOfItemsInEachViewAndOfBlockEntities() {
		AzSimpleConfig<ItemStack> item = AzSimple.item("test", "sword").idle("idle").separateFirstPersonAnimator().build();
		ItemStack stack = new ItemStack(1);
		Entity holder = new LivingEntity(new Level(true), 1, 1);
		// One config yields two animators on the same stack because it asks for a separate
		// first-person animator.
		AzAnimator<ItemStack> world = attach(stack, DEFAULT, item), hand = attach(stack, FIRST_PERSON, item);
		AzSimple.playFirstPerson(stack, holder, "attack");
		run(world, stack, 0, 0);
		run(hand, stack, 0, 0);
		assertEquals("idle", base(world));
		assertEquals("attack", base(hand));
		// Third person maps to the default view, so wag reaches the world animator while the hand
		// keeps attack.
		AzSimple.playThirdPerson(stack, holder, "wag");
		run(world, stack, 1, 1);
		run(hand, stack, 1, 1);
		assertEquals("wag", base(world));
		assertEquals("attack", base(hand));
		AzSimple.stop(stack, holder);
		run(world, stack, 2, 2);
		run(hand, stack, 2, 2);
		assertEquals("idle", base(world));
		assertEquals("idle", base(hand));

		BlockEntity chest = new BlockEntity(), bare = new BlockEntity();
		chest.setLevel(new Level(true));
		bare.setLevel(chest.getLevel());
		AzAnimator<BlockEntity> block = attach(chest, DEFAULT, AzSimple.<BlockEntity>block("test", "chest").idle("idle").build());
		AzSimple.loop(chest, "wag");
		AzSimple.play(bare, "wag");
		run(block, chest, 0, 0);
		assertEquals("wag", base(block));
		// A command to a block entity without an animator creates none; only chest, which was
		// attached, plays wag.
		assertTrue(AzAnimatorAccessor.get(bare, null).isEmpty());
	}

	@Test
	void buildRejectsBadNamesLayersAndActions() {
		// Structural errors surface from build as IllegalStateException: a duplicate layer name, a
		// layer named like the base controller, a layer with only always() set, and an action on
		// an undeclared layer.
		assertThrows(IllegalStateException.class, () -> AzSimple.item("t", "x").layer("a").endLayer().layer("a").endLayer().build());
		assertThrows(IllegalStateException.class, () -> AzSimple.item("t", "x").layer(AzSimple.BASE_CONTROLLER).endLayer().build());
		assertThrows(IllegalStateException.class, () -> AzSimple.item("t", "x").layer("a").always().endLayer().build());
		assertThrows(IllegalStateException.class, () -> AzSimple.item("t", "x").animation("wag", a -> a.layer("a")).build());
		// The layer check runs at build, so a layer declared after the action that uses it is
		// accepted.
		assertDoesNotThrow(() -> AzSimple.item("t", "x").animation("wag", a -> a.layer("a")).layer("a").endLayer().build());
		// Blank names and NO_PRIORITY fail at the builder call itself with
		// IllegalArgumentException, before build.
		assertThrows(IllegalArgumentException.class, () -> AzSimple.item("t", "x").idle(" "));
		assertThrows(IllegalArgumentException.class, () -> AzSimple.item("t", "x").animation("wag", a -> a.priority(AzSimpleConfig.NO_PRIORITY)));
		assertThrows(IllegalArgumentException.class,
			() -> AzSimple.item("t", "x").when(s -> true, "wag", AzPlayBehaviors.LOOP, AzSimpleConfig.NO_PRIORITY));
	}

	@Test
	void actionPriorityAgainstInterruptPolicyAndStop() {
		AzSimpleConfig<LivingEntity> config = drake().animation("attack", a -> a.priority(1))
			.animation("wag", a -> a.priority(2).uninterruptible()).build();
		LivingEntity drake = new LivingEntity(new Level(true), 1, 1);
		AzAnimator<LivingEntity> animator = attach(drake, DEFAULT, config);
		AzSimple.loop(drake, "attack");
		// Uncatalogued, at priority 0: lower than the action's.
		AzSimple.play(drake, "walk");
		run(animator, drake, 0, 0);
		assertEquals("attack", base(animator));
		AzSimple.loop(drake, "wag");
		AzSimple.play(drake, "attack");
		drake.setHealth(0);
		// Wag, at priority 2 and uninterruptible, survives both the lower attack request and the
		// death that health 0 starts.
		run(animator, drake, 1, 2);
		assertEquals("wag", base(animator));
		// Stop clears even an uninterruptible action, so death, still in force, shows on the next
		// tick.
		AzSimple.stop(drake);
		run(animator, drake, 3, 3);
		assertEquals("death", base(animator));
		drake.setHealth(20);
		AzSimple.loop(drake, "attack");
		run(animator, drake, 4, 4);
		assertEquals("attack", base(animator));
		drake.setHealth(0);
		run(animator, drake, 5, 5);
		assertEquals("death", base(animator));
	}

	@Test
	void layersPlayByConditionOrRequestAndBadRequestsAreDropped() {
		boolean[] wagging = {true};
		AzSimpleConfig<LivingEntity> config = drake().animation("attack", a -> a.layer("upper"))
			.layer("tail").animation("wag").bones("tail1").when(entity -> wagging[0]).playBehavior(AzPlayBehaviors.PLAY_ONCE).endLayer()
			.layer("upper").bones("head").speed(2).transition(10).endLayer().build();
		LivingEntity drake = new LivingEntity(new Level(true), 1, 1);
		AzAnimator<LivingEntity> animator = attach(drake, DEFAULT, config);
		// Attack is bound to the upper layer, so play sends it there rather than to the base
		// controller.
		AzSimple.play(drake, "attack");
		// Requests for a layer that does not exist and for an empty name are dropped silently; the
		// tick below shows that only the attack request took effect.
		AzSimple.playOnLayer(drake, "nope", "wag");
		AzSimple.play(drake, "");
		run(animator, drake, 0, 0);
		assertEquals("idle", base(animator));
		assertEquals("attack", on(animator, "upper"));
		assertEquals("wag", on(animator, "tail"));
		// Turning the condition off stops the tail layer, and stopLayer clears upper, within one
		// tick.
		wagging[0] = false;
		AzSimple.stopLayer(drake, "upper");
		run(animator, drake, 1, 1);
		assertNull(on(animator, "upper"));
		assertNull(on(animator, "tail"));
		// The layer's speed and transition: attack at 2 ticks a tick, fading out over 10 from 6 degrees down (rest 15).
		assertEquals(Math.toRadians(9), animator.bone("head").rotation().x, 1e-6);
		AzSimple.loopOnLayer(drake, "upper", "wag");
		run(animator, drake, 2, 2);
		assertEquals("wag", on(animator, "upper"));
		assertEquals("idle", base(animator));
		// Played once while its condition holds: wag's 20 ticks run out at tick 24, and it does not start again.
		wagging[0] = true;
		run(animator, drake, 3, 25);
		assertNull(on(animator, "tail"));
	}
}
