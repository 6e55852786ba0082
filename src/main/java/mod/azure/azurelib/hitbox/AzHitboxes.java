package mod.azure.azurelib.hitbox;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.animation.pose.AzPoseBone;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The {@linkplain AzHitboxState hitbox states} of entities, fed by their animators' pose passes.
 */
public final class AzHitboxes {

	/**
	 * Held weakly, so a discarded entity drops its state; synchronized, as the client poses while the server claims.
	 */
	private static final Map<Entity, AzHitboxState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

	private AzHitboxes() {
		throw new UnsupportedOperationException();
	}

	public static @Nullable AzHitboxState getState(Entity entity) {
		return STATES.get(entity);
	}

	/**
	 * The state of {@code entity}, made anew when there is none or its holder declares another set; {@code null}
	 * when it declares none. A new set with colliders turns the collider queries on.
	 */
	public static @Nullable AzHitboxState getOrCreateState(Entity entity) {
		if (!(entity instanceof AzHitboxHolder holder) || holder.getHitboxSet() == null) {
			return null;
		}
		AzHitboxSet set = holder.getHitboxSet();
		AzHitboxState state = STATES.get(entity);
		if (state == null || state.set() != set) {
			state = new AzHitboxState(set);
			STATES.put(entity, state);
			if (set.hasColliders()) {
				AzHitboxPlatforms.markCollidersPresent();
				AzHitboxCollision.include(set.resolveMaxReach(entity));
			}
		}
		return state;
	}

	/**
	 * The state of {@code entity} when it was posed this tick or the last, else {@code null}.
	 */
	public static @Nullable AzHitboxState getLiveState(Entity entity) {
		AzHitboxState state = STATES.get(entity);
		return state != null && state.isLive(entity.level().getGameTime()) ? state : null;
	}

	/**
	 * The nearest enabled hitbox of {@code entity} that {@code filter} accepts and the segment from {@code from} to
	 * {@code to} enters, in its live pose.
	 */
	public static Optional<AzHitboxHit> raycast(Entity entity, Vec3 from, Vec3 to, Predicate<AzHitbox> filter) {
		AzHitboxState state = getLiveState(entity);
		if (state == null) {
			return Optional.empty();
		}
		AzOrientedBox[] boxes = state.worldBoxes(entity);
		AzHitboxHit nearest = null;
		double best = Double.POSITIVE_INFINITY;
		for (int index = 0; index < boxes.length; index++) {
			AzHitbox hitbox = state.set().get(index);
			if (boxes[index] == null || !filter.test(hitbox) || !state.isEnabled(entity, index)) {
				continue;
			}
			double fraction = boxes[index].clipFraction(from, to, true);
			if (fraction >= 0 && fraction < best) {
				best = fraction;
				nearest = new AzHitboxHit(entity, hitbox, index, boxes[index], from.add(to.subtract(from).scale(fraction)));
			}
		}
		return Optional.ofNullable(nearest);
	}

	/**
	 * Records the world boxes of {@code entity}'s hitboxes from its posed {@code bones}, drawn at {@code partialTick},
	 * as its pose at the current game time.
	 */
	public static void pose(Entity entity, Function<String, AzPoseBone> bones, float partialTick) {
		AzHitboxState state = getOrCreateState(entity);
		if (state == null) {
			return;
		}
		AzOrientedBox[] boxes = state.worldBoxes(entity);
		Vec3 origin = entity.getPosition(partialTick);
		Matrix4f matrix = new Matrix4f();
		for (int index = 0; index < boxes.length; index++) {
			AzHitbox hitbox = state.set().get(index);
			AzPoseBone bone = bones.apply(hitbox.bone());
			if (!bone.exists()) {
				boxes[index] = null;
				continue;
			}
			bone.modelMatrix(matrix);
			AABB box = hitbox.box();
			// The box in model units, X mirrored as the mesh is, then posed and turned into the world; the turn has no
			// translation, so it turns the axes too.
			Vector3f center = toEntity(entity, partialTick, matrix.transformPosition(new Vector3f(
				(float) -(box.minX + box.maxX) / 32, (float) (box.minY + box.maxY) / 32, (float) (box.minZ + box.maxZ) / 32)));
			Vector3f x = toEntity(entity, partialTick, matrix.transformDirection(new Vector3f(1, 0, 0)));
			Vector3f y = toEntity(entity, partialTick, matrix.transformDirection(new Vector3f(0, 1, 0)));
			Vector3f z = toEntity(entity, partialTick, matrix.transformDirection(new Vector3f(0, 0, 1)));
			Quaternionf rotation = new Matrix3f(x, y, z).getUnnormalizedRotation(new Quaternionf());
			boxes[index] = AzOrientedBox.of(origin.x + center.x, origin.y + center.y, origin.z + center.z,
				(box.maxX - box.minX) / 32 * x.length(), (box.maxY - box.minY) / 32 * y.length(),
				(box.maxZ - box.minZ) / 32 * z.length(), rotation.x, rotation.y, rotation.z, rotation.w);
		}
		state.poseTime = entity.level().getGameTime();
	}

	private static Vector3f toEntity(Entity entity, float partialTick, Vector3f point) {
		AzEntityModelSpace.DEFAULT.modelToEntity(entity, partialTick, point);
		return point;
	}
}
