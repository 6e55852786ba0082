/*
 * Checks the animator against a test drake model and its animations: posing over ticks, play
 * behaviours and speed, cross-fades, bone masks, blend modes, layer entry fades, and per-modifier
 * state. Each test builds fresh animators with the default config, adds controllers, plays
 * animations on them, then reads bones after animate; the order of animate calls sets the time
 * steps the controllers and modifiers see.
 */
package mod.azure.azurelib.animation;

import static mod.azure.azurelib.animation.play_behavior.AzPlayBehaviors.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mod.azure.azurelib.animation.controller.AzAnimationController;
import mod.azure.azurelib.animation.controller.AzBlendMode;
import mod.azure.azurelib.animation.controller.AzBoneMask;
import mod.azure.azurelib.animation.pose.AzPoseBone;
import mod.azure.azurelib.animation.pose.AzPoseModifier;
import mod.azure.azurelib.animation.primitive.AzAnimation;
import mod.azure.azurelib.loading.AzResourceLoader;
import mod.azure.azurelib.model.AzBakedModel;
import net.minecraft.resources.Identifier;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class AzAnimatorTest {
	static final AzBakedModel MODEL = AzResourceLoader.model(Identifier.fromNamespaceAndPath("test", "geo/entity/drake.geo.json"));
	static final Map<String, AzAnimation> ANIMATIONS = AzResourceLoader.animations(
		Identifier.fromNamespaceAndPath("test", "animations/entity/drake.animation.json"));
	/**
	 * One degree in radians, so expected angles read as multiples such as 45 * DEG.
	 */
	static final float DEG = (float) Math.toRadians(1);

	static AzAnimator<String> animator() {
		return new AzAnimator<>(AzAnimatorConfig.defaultConfig());
	}

	static AzAnimationController base(AzAnimator<String> animator) {
		return animator.addController("base", AzBoneMask.ALL, AzBlendMode.OVERRIDE, 1, 0);
	}

	/**
	 * Animates the object "drake" at now with partial tick 0 and returns the named bone, so each
	 * call also advances the animator.
	 */
	static AzPoseBone pose(AzAnimator<String> animator, double now, String bone) {
		animator.animate("drake", MODEL, ANIMATIONS, now, 0);
		return animator.bone(bone);
	}

	@Test
	void posesLoadedModelOverTicks() {
		AzAnimator<String> animator = animator();
		base(animator).play("death", HOLD_ON_LAST_FRAME, 1, 0, false);
		for (int tick = 100; tick <= 110; tick++) {
			pose(animator, tick, "root");
		}
		// After ten ticks of the held death animation the root sits at 45 degrees about Z.
		assertEquals(45 * DEG, animator.bone("root").rotation().z, 1e-6);
		// Root turned 90 degrees about Z: the body's pivot, 8 px above the root's, swings to the side.
		Vector3f pivot = pose(animator, 120, "body").modelMatrix(new Matrix4f()).transformPosition(new Vector3f(0, 0.5F, 0));
		// 8 px is 0.5 in the units the model matrix works in, so the swung pivot lands at x 0.5, y
		// 0.
		assertEquals(0.5F, pivot.x, 1e-6);
		assertEquals(0, pivot.y, 1e-6);
		// wing is not in the model; the animator hands back a bone that reports it does not exist.
		assertFalse(animator.bone("wing").exists());
	}

	@Test
	void playBehavioursEndHoldOrWrapAtTheirSpeed() {
		// attack: head from 0 to -30 degrees over 10 ticks, over its 15 degree rest rotation.
		AzAnimator<String> once = animator();
		AzAnimationController controller = base(once);
		controller.play("attack", PLAY_ONCE, 1, 0, false);
		// Playback starts at the first pose, tick 100, so tick 105 is halfway: rest 15 plus -15
		// gives 0.
		assertEquals(15 * DEG, pose(once, 100, "head").rotation().x, 1e-6);
		assertEquals(0, pose(once, 105, "head").rotation().x, 1e-6);
		assertEquals(-15 * DEG, pose(once, 110, "head").rotation().x, 1e-6);
		assertEquals("attack", controller.animation());
		// One tick past the end the head is back at rest, and the controller has ended with no
		// animation.
		assertEquals(15 * DEG, pose(once, 111, "head").rotation().x, 1e-6);
		assertTrue(controller.hasEnded());
		assertNull(controller.animation());

		AzAnimator<String> hold = animator();
		base(hold).play("attack", HOLD_ON_LAST_FRAME, 1, 0, false);
		pose(hold, 0, "head");
		// Tick 50 is long past the 10-tick end, yet HOLD keeps the last frame's -15 and never
		// ends.
		assertEquals(-15 * DEG, pose(hold, 50, "head").rotation().x, 1e-6);
		assertFalse(hold.controller("base").hasEnded());

		// idle: body 0 to 10 degrees and back over 40 ticks; at speed 2, 25 ticks play 50 and wrap to 10.
		AzAnimator<String> loop = animator();
		base(loop).play("idle", LOOP, 2, 0, false);
		pose(loop, 0, "body");
		// Animation tick 10 is halfway up the 0-to-10 rise, so 5 degrees.
		assertEquals(5 * DEG, pose(loop, 25, "body").rotation().x, 1e-6);
		// Playing the same loop again without restart keeps its time: tick 30 is animation tick
		// 60, which wraps to 20, the 10-degree peak.
		loop.controller("base").play("idle", LOOP, 2, 0, false);
		assertEquals(10 * DEG, pose(loop, 30, "body").rotation().x, 1e-6);
		// With restart the loop begins again at tick 30, so it reads its first frame.
		loop.controller("base").play("idle", LOOP, 2, 0, true);
		assertEquals(0, pose(loop, 30, "body").rotation().x, 1e-6);
	}

	@Test
	void crossFadesAndLayers() {
		AzAnimator<String> fading = animator();
		AzAnimationController controller = base(fading);
		controller.play("attack", HOLD_ON_LAST_FRAME, 1, 0, false);
		pose(fading, 0, "head");
		pose(fading, 20, "head");
		controller.play("wag", LOOP, 1, 10, false);
		assertEquals(-15 * DEG, pose(fading, 20, "head").rotation().x, 1e-6);
		// Halfway through the 10-tick fade each channel is midway: scale y (1 + 2) / 2 = 1.5, and
		// the rotation meets 0 between the held -15 and wag's value.
		AzPoseBone head = pose(fading, 25, "head");
		assertEquals(0, head.rotation().x, 1e-6);
		assertEquals(1.5F, head.scale().y, 1e-6);
		assertEquals(2, pose(fading, 30, "head").scale().y, 1e-6);

		// wag: head scaled by 2, tail1 at -20 degrees about Y at its start.
		for (AzBoneMask mask : new AzBoneMask[] { AzBoneMask.only("head"), AzBoneMask.except("head") }) {
			AzAnimator<String> masked = animator();
			masked.addController("base", mask, AzBlendMode.OVERRIDE, 1, 0).play("wag", LOOP, 1, 0, false);
			// includes tells which case runs: only the head, or everything but the head, takes
			// wag.
			boolean only = mask.includes("head");
			assertEquals(only ? 2F : 1F, pose(masked, 0, "head").scale().x);
			assertEquals(only ? 0 : -20 * DEG, masked.bone("tail1").rotation().y, 1e-6);
		}

		// idle gives the body 5 degrees at tick 10; walk gives it none and 2 px up, laid over at half weight.
		for (AzBlendMode mode : AzBlendMode.values()) {
			AzAnimator<String> layered = animator();
			base(layered).play("idle", LOOP, 1, 0, false);
			layered.addController("layer", AzBoneMask.ALL, mode, 0.5F, 0).play("walk", LOOP, 1, 0, false);
			pose(layered, 0, "body");
			AzPoseBone body = pose(layered, 10, "body");
			// At half weight OVERRIDE pulls the rotation halfway from idle's 5 to walk's 0, giving
			// 2.5, while the other mode keeps idle's 5; position 1 is half of walk's 2 px in both.
			assertEquals(mode == AzBlendMode.OVERRIDE ? 2.5F * DEG : 5 * DEG, body.rotation().x, 1e-6);
			assertEquals(1, body.position().y, 1e-6);
		}

		// walk holds tail1 at 20 degrees about Y; the layer enters over 10 ticks, a switch does not enter again.
		AzAnimator<String> entering = animator();
		base(entering);
		// The last argument, 10, is the layer's entry fade; the fade starts at the first pose
		// after play, tick 1.
		AzAnimationController layer = entering.addController("layer", AzBoneMask.ALL, AzBlendMode.OVERRIDE, 1, 10);
		pose(entering, 0, "tail1");
		layer.play("walk", LOOP, 1, 0, false);
		assertEquals(0, pose(entering, 1, "tail1").rotation().y, 1e-6);
		// Tick 6 is halfway through the entry, so half of walk's 20 degrees.
		assertEquals(10 * DEG, pose(entering, 6, "tail1").rotation().y, 1e-6);
		assertEquals(20 * DEG, pose(entering, 11, "tail1").rotation().y, 1e-6);
		// The layer has already entered and this play has no transition, so wag's -20 shows at
		// once.
		layer.play("wag", LOOP, 1, 0, false);
		assertEquals(-20 * DEG, pose(entering, 12, "tail1").rotation().y, 1e-6);
	}

	@Test
	void modifiersKeepStatePerAnimatorAndModifierAndSeeTimeSteps() {
		List<String> seen = new ArrayList<>();
		AzPoseModifier<String> modifier = pose -> {
			int[] count = pose.state(() -> new int[1]);
			seen.add(pose.animatable() + ++count[0] + ":" + pose.deltaTicks() + (pose.isDiscontinuous() ? "!" : ""));
		};
		AzAnimator<String> a = animator();
		AzAnimator<String> b = animator();
		a.addModifier(modifier);
		b.addModifier(modifier);
		// If this modifier shared the counter's state, state would return the int array and this
		// assertion would fail.
		a.addModifier(pose -> assertSame(seen, pose.state(() -> seen)));
		// A gap of 20 ticks is still continuous; time running back or a longer gap is a jump.
		for (double now : new double[] { 0, 1.5, 21.5, 1, 30 }) {
			a.animate("a", MODEL, ANIMATIONS, now, 0);
		}
		b.animate("b", MODEL, ANIMATIONS, 5, 0);
		// Each animator's first pose and any backward step read as jumps with delta 0; the step
		// from 1 to 30 is 29 ticks, over the 20-tick limit, so it does too.
		assertEquals(List.of("a1:0.0!", "a2:1.5", "a3:20.0", "a4:0.0!", "a5:0.0!", "b1:0.0!"), seen);
	}
}
