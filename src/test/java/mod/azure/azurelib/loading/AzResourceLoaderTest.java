/*
 * Loads the test drake model and animations through AzResourceLoader and checks bone order, parent
 * links, baked meshes and keyframe sampling. Seconds in the JSON come out as ticks at 20 per
 * second, and angles come out in radians.
 */
package mod.azure.azurelib.loading;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import com.google.gson.JsonParser;
import mod.azure.azurelib.animation.primitive.AzAnimation;
import mod.azure.azurelib.animation.primitive.AzKeyframes;
import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.model.AzBone;
import net.minecraft.resources.Identifier;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class AzResourceLoaderTest {
	/**
	 * One degree in radians, the unit loaded rotations are compared in.
	 */
	static final float DEG = (float) Math.toRadians(1);

	static Vector3f at(AzKeyframes channel, double tick) {
		// Samples the channel into a fresh vector at a tick, which may be fractional.
		return channel.sample(tick, new Vector3f());
	}

	@Test
	void loadsModelAndAnimationsAndSamplesBetweenKeyframes() {
		Identifier geo = Identifier.fromNamespaceAndPath("test", "geo/entity/drake.geo.json");
		AzBakedModel model = AzResourceLoader.model(geo);
		// Loading the same id again returns the same instance.
		assertSame(model, AzResourceLoader.model(geo));
		assertEquals(6, model.bones().size());
		Map<String, AzAnimation> animations = AzResourceLoader.animations(
			Identifier.fromNamespaceAndPath("test", "animations/entity/drake.animation.json"));
		AzAnimation idle = animations.get("idle");
		// Length is in ticks: 40 ticks is 2 s.
		assertEquals(40, idle.length());
		// Halfway from 0 to 10 degrees at 0.5 s.
		assertEquals(new Vector3f(5 * DEG, 0, 0), at(idle.bones().get("body").rotation(), 10));
	}

	@Test
	void channelsAreConstantOrKeyedAndHeldOutsideTheirKeys() {
		Map<String, AzAnimation> animations = AzResourceLoader.readAnimations(JsonParser.parseString("""
			{"animations": {"a": {"bones": {"b": {"rotation": [0, 90, 0],
				"position": {"1.0": [0, 4, 0], "0.5": [0, 2, 0]}}}}}}""").getAsJsonObject());
		// The position keys are written 1.0 before 0.5; the samples below show them put in time
		// order.
		AzAnimation a = animations.get("a");
		// No animation_length: the last keyframe's time.
		assertEquals(20, a.length());
		AzAnimation.Bone bone = a.bones().get("b");
		// A channel absent from the JSON stays null.
		assertNull(bone.scale());
		for (double tick : new double[] { 0, 7, 40 }) {
			// A bare array makes a constant channel, 90 degrees about y before, between and past
			// the keys.
			assertEquals(90 * DEG, at(bone.rotation(), tick).y, 1e-6);
		}
		// Tick 0 comes before the first key at tick 10 and holds its value; tick 15 is halfway to
		// tick 20, giving 3; tick 30 is past the last key and holds 4.
		assertEquals(new Vector3f(0, 2, 0), at(bone.position(), 0));
		assertEquals(new Vector3f(0, 3, 0), at(bone.position(), 15));
		assertEquals(new Vector3f(0, 4, 0), at(bone.position(), 30));
	}

	@Test
	void bonesLinkToParentsAndCarryBakedMeshes() {
		AzBakedModel model = AzResourceLoader.model(Identifier.fromNamespaceAndPath("test", "geo/entity/drake.geo.json"));
		// head comes first in the file but after its parent here.
		var names = model.bones().stream().map(AzBone::name).toList();
		int bodyIndex = names.indexOf("body");
		int headIndex = names.indexOf("head");
		// Parents come before children in the baked list, so the head's parent index points back
		// to the body.
		assertTrue(bodyIndex < headIndex);
		AzBone head = model.bones().get(headIndex);
		assertEquals(bodyIndex, head.parent());
		assertEquals(names.indexOf("root"), model.bones().get(bodyIndex).parent());
		// The top bone has parent -1.
		assertEquals(-1, model.bones().get(names.indexOf("root")).parent());
		assertEquals(new Vector3f(0, 12, -6), head.pivot());
		// The head's rotation is baked to radians.
		assertEquals(new Vector3f(15 * DEG, 0, 0), head.rotation());
		assertNull(head.mesh());
		var mesh = model.bones().get(bodyIndex).mesh();
		assertEquals(1, mesh.quadCount());
		assertEquals(0.25F, mesh.position(0));
		assertEquals(0.5F, mesh.position(1));
		// UV (32, 16) on the 64x32 texture.
		assertEquals(0.5F, mesh.uvBound(2));
		assertEquals(0.5F, mesh.uvBound(3));
	}
}
