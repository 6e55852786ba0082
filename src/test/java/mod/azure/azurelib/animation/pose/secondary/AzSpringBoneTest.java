package mod.azure.azurelib.animation.pose.secondary;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.AzAnimatorAccessor;
import mod.azure.azurelib.animation.AzAnimatorConfig;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;
import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.loading.AzResourceLoader;
import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.simple.AzSimple;
import mod.azure.azurelib.simple.AzSimpleAnimator;
import mod.azure.azurelib.simple.AzSimpleConfig;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class AzSpringBoneTest {
	static final AzBakedModel MODEL = AzResourceLoader.model(Identifier.fromNamespaceAndPath("test", "geo/entity/drake.geo.json"));
	AzAnimator<Entity> animator = new AzAnimator<>(AzAnimatorConfig.defaultConfig());
	final LivingEntity entity = new LivingEntity(new Level(true), 1, 1);
	int tick;

	static AzSpringBone.Builder<Entity> chain(String... bones) {
		return AzSpringBone.chain(bones);
	}

	// Host ticks moving the entity dx along X, each followed by a frame at partial tick 0.5.
	void run(int ticks, double dx) {
		for (int i = 0; i < ticks; i++) {
			entity.setOldPosAndRot();
			entity.setPos(entity.getX() + dx, 0, 0);
			animator.animate(entity, MODEL, Map.of(), ++tick + 0.5, 0.5F);
		}
	}

	// A point of the bone, in pixels, in entity space.
	Vector3f point(String bone, float x, float y, float z) {
		Vector3f p = animator.bone(bone).modelMatrix(new Matrix4f()).transformPosition(-x / 16, y / 16, z / 16, new Vector3f());
		AzEntityModelSpace.DEFAULT.modelToEntity(entity, 0.5F, p);
		return p;
	}

	Vector3f joint(String bone) {
		var pivot = animator.bone(bone).bone().pivot();
		return point(bone, pivot.x(), pivot.y(), pivot.z());
	}

	@Test
	void tailTrailsThenSettles() {
		animator.addModifier(chain("tail1", "tail2", "tail3").tip(0, 10, 24).build());
		run(1, 0);
		Vector3f rest = joint("tail3");
		run(5, 0.2);
		assertTrue(joint("tail3").x < rest.x - 0.1, "trails against +X");
		run(100, 0);
		assertEquals(0, joint("tail3").distance(rest), 1e-3);
	}

	@Test
	void tipKeepsItsPlaceInTheWorldAtTheConfigScale() {
		AzSimpleConfig<Entity> config = AzSimple.<Entity>entity("test", "drake").scale(2)
			.pose("tail", chain("tail1", "tail2", "tail3").tip(0, 10, 24).stiffness(0).damping(1).build()).build();
		animator = AzAnimatorAccessor.getOrCreate(entity, AzItemAnimatorView.DEFAULT, () -> new AzSimpleAnimator<>(config));
		// The tip as drawn: scaled, then turned.
		Supplier<Vector3f> tip = () -> animator.bone("tail3").modelMatrix(new Matrix4f()).transformPosition(0, 10 / 16F, 24 / 16F, new Vector3f())
			.mul(2).rotateY(AzEntityModelSpace.turn(entity, 0.5F));
		run(2, 0);
		float rest = tip.get().x;
		// Nudged 0.02 along X, 0.01 at the half tick drawn: the tip stays where it was.
		run(1, 0.02);
		assertEquals(rest - 0.01, tip.get().x, 1e-4);
	}

	@Test
	void unresolvedChainsLeaveThePose() {
		animator.addModifier(chain("fin").build());
		animator.addModifier(chain("tail2", "tail1").build());
		run(1, 0);
		Vector3f rest = joint("tail3");
		run(5, 0.2);
		assertEquals(rest, joint("tail3"));
	}

	@Test
	void capsuleColliderPushesChainOut() {
		// A bar across the tail between tail2 (z 12) and tail3 (z 18): only its capsule core meets the tail.
		animator.addModifier(chain("tail1", "tail2", "tail3")
			.collider(new AzSpringCollider("body", AzSpringCollider.Shape.CAPSULE, -8, 10, 15, 8, 10, 15, 2)).build());
		run(20, 0);
		Vector3f a = joint("tail2"), b = joint("tail3");
		// Distance from the bar (along X through y 10/16, z -15/16 in entity space) to the segment, in its y-z plane.
		float dy = b.y - a.y, dz = b.z - a.z;
		float distance = Math.abs(dy * (-15 / 16F - a.z) - dz * (10 / 16F - a.y)) / (float) Math.hypot(dy, dz);
		assertTrue(distance > 0.12F, "distance " + distance);
	}

	@Test
	void groundKeepsChainAboveZero() {
		animator.addModifier(chain("tail1", "tail2", "tail3").tip(0, 10, 24).gravity(0.5F).ground(true).build());
		run(40, 0);
		float y = point("tail3", 0, 10, 24).y;
		assertTrue(y > -1e-3 && y < 0.1, "tip rests on the ground: " + y);
	}

	@Test
	void deflectionIsCapped() {
		animator.addModifier(chain("tail1", "tail2").maxDeflection(10).build());
		run(1, 0);
		Vector3f rest = joint("tail2").sub(joint("tail1"));
		run(5, 0.3);
		float angle = (float) Math.toDegrees(joint("tail2").sub(joint("tail1")).angle(rest));
		assertTrue(angle > 9.9F && angle < 10.01F, "angle " + angle);
	}

	@Test
	void constraintIsHandedEachLink() {
		// tail3 descends from tail1 through tail2, which the chain leaves out.
		List<Integer> seen = new ArrayList<>();
		Vector3f tip = new Vector3f();
		animator.addModifier(chain("tail1", "tail3").tip(0, 10, 24).constraint((chain, i) -> {
			seen.add(i);
			chain.rotateAround(i, 2 / 3F, 1 / 3F, 2 / 3F, 0.3F);
			chain.pointOnBone(1, 0, 10, 24, tip);
		}).build());
		run(1, 0);
		assertEquals(List.of(0, 1), seen);
		// The turned chain reaches the pose.
		AzEntityModelSpace.DEFAULT.modelToEntity(entity, 0.5F, tip);
		assertEquals(0, point("tail3", 0, 10, 24).distance(tip), 1e-5);
	}
}
