/*
 * Drives a chain of bones with a spring simulation layered on top of the animated pose. `apply`
 * resolves the chain and any collider bones once into a `State` kept through `pose.state`, and
 * records the animated joint positions as targets, in entity space when the animatable is an
 * `Entity`. It shifts the particles against the entity's movement and runs `simulate`, which
 * integrates the springs, restores link lengths and calls `collide`. It then maps each simulated
 * point back to model space and rotates its link through `aimCoherent` before running constraints
 * and committing with `chain.apply`. The scratch vectors and `segmentS`/`segmentT` are shared
 * between these methods, so each value is consumed before the next call overwrites it.
 */
package mod.azure.azurelib.animation.pose.secondary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import mod.azure.azurelib.animation.pose.AzBoneChain;
import mod.azure.azurelib.animation.pose.AzBoneConstraint;
import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.animation.pose.AzPoseContext;
import mod.azure.azurelib.animation.pose.AzPoseModifier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Simulated secondary motion for a chain of bones: capes, ears, tails, hanging props.
 * <p>
 * Each point of the chain is a particle that springs toward its animated rest position while
 * keeping the rest length to its parent. The simulated directions are then applied back onto
 * the chain as rotations, followed by any configured constraints.
 */
public final class AzSpringBone<T> implements AzPoseModifier<T> {
	private final String[] bones;
	/**
	 * When set, one extra particle follows the last bone, placed at (tipX, tipY, tipZ) on that
	 * bone through `pointOnBone`, so the last bone gets its own link to swing.
	 */
	private final boolean hasTip;
	private final float tipX, tipY, tipZ;
	/**
	 * The builder clamps stiffness, damping and inertia to 0..1; gravity is unclamped and is
	 * subtracted from the y velocity once per tick of simulated time.
	 */
	private final float stiffness;
	private final float damping;
	private final float gravity;
	private final float inertia;
	private final AzEntityModelSpace space;
	private final List<AzBoneConstraint> constraints;
	private final AzSpringCollider[] colliders;
	/**
	 * Particle radius in model pixels; `updateColliders` scales it by the entity-space length of
	 * one pixel into `state.particleRadius`.
	 */
	private final float radius;
	private final boolean ground;
	/**
	 * Largest rotation per link per evaluation, in radians, from 1 to 180 degrees as set by the
	 * builder.
	 */
	private final float maxDeflection;
	/**
	 * Edges of the `smoothstep` in `aimCoherent`: below 90 degrees the fresh cross-product axis is
	 * used as is, and from 150 degrees on the previous axis fully replaces it.
	 */
	private static final float BLEND_START_ANGLE = (float) Math.toRadians(90.0);
	private static final float COHERENT_AXIS_ANGLE = (float) Math.toRadians(150.0);
	private final Vector3f scratch = new Vector3f();
	private final Vector3f scratch2 = new Vector3f();
	private final Vector3f jointScratch = new Vector3f();
	// Results of closestSegmentParams: parameter along the chain segment and along the collider core.
	private float segmentS;
	private float segmentT;

	private AzSpringBone(Builder<T> builder) {
		this.bones = builder.bones;
		this.hasTip = builder.hasTip;
		this.tipX = builder.tipX;
		this.tipY = builder.tipY;
		this.tipZ = builder.tipZ;
		this.stiffness = builder.stiffness;
		this.damping = builder.damping;
		this.gravity = builder.gravity;
		this.inertia = builder.inertia;
		this.space = builder.space;
		// `List.copyOf` gives an unmodifiable snapshot, so builder calls after `build` do not
		// reach this instance.
		this.constraints = List.copyOf(builder.constraints);
		this.colliders = builder.colliders.toArray(new AzSpringCollider[0]);
		this.radius = builder.radius;
		this.ground = builder.ground;
		this.maxDeflection = builder.maxDeflection;
	}

	/**
	 * Starts a spring chain through the given bones.
	 */
	public static <T> Builder<T> chain(String... bones) {
		return new Builder<>(bones);
	}

	@Override
	public void apply(AzPoseContext<T> pose) {
		// Chain resolution runs once; a failed resolve is remembered so later calls return at once
		// instead of resolving again every frame.
		State state = pose.state(State::new);
		if (state.chain == null) {
			if (state.failed) {
				return;
			}
			state.chain = AzBoneChain.resolve(pose, bones);
			if (state.chain == null) {
				state.failed = true;
				return;
			}
			state.allocate(pointCount(state.chain));
			// One chain per collider, resolved once so each collider follows its bone.
			state.colliderChains = new AzBoneChain[colliders.length];
			// Seven floats per collider: start xyz, end xyz, radius.
			state.colliders = new float[colliders.length * 7];
			for (int i = 0; i < colliders.length; i++) {
				// A collider bone that fails to resolve leaves a null entry, which
				// `updateColliders` turns into a negative radius that `collide` skips.
				state.colliderChains[i] = AzBoneChain.resolve(pose, colliders[i].bone());
			}
		}

		AzBoneChain chain = state.chain;
		chain.reset();
		int points = pointCount(chain);
		// Without an entity, targets stay in model space and ex/ey/ez stay zero, so no movement
		// shift is ever applied.
		Entity entity = pose.animatable() instanceof Entity animated ? animated : null;
		float partialTick = pose.partialTick();

		for (int j = 0; j < points; j++) {
			chainPoint(chain, j, scratch);
			if (entity != null) {
				space.modelToEntity(entity, partialTick, scratch);
			}
			state.target[j * 3] = scratch.x;
			state.target[j * 3 + 1] = scratch.y;
			state.target[j * 3 + 2] = scratch.z;
		}

		double ex = 0.0;
		double ey = 0.0;
		double ez = 0.0;
		if (entity != null) {
			Vec3 position = entity.getPosition(partialTick);
			ex = position.x;
			ey = position.y;
			ez = position.z;
		}
		updateColliders(state, entity, partialTick);

		// A discontinuous pose or the first evaluation snaps every particle to its target, clears
		// velocity and remembered axes, and pushes particles out of colliders, so no stale motion
		// carries over.
		if (!pose.isDiscontinuous() && state.initialized) {
			// Carry the particles against the entity's own movement so they trail behind it.
			float sx = (float) (ex - state.lastX) * inertia;
			float sy = (float) (ey - state.lastY) * inertia;
			float sz = (float) (ez - state.lastZ) * inertia;
			for (int j = 1; j < points; j++) {
				state.position[j * 3] -= sx;
				state.position[j * 3 + 1] -= sy;
				state.position[j * 3 + 2] -= sz;
			}
			simulate(state, points, (float) pose.deltaTicks());
		} else {
			System.arraycopy(state.target, 0, state.position, 0, points * 3);
			Arrays.fill(state.velocity, 0.0F);
			Arrays.fill(state.axisValid, false);
			collide(state, points);
			state.initialized = true;
		}
		state.lastX = ex;
		state.lastY = ey;
		state.lastZ = ez;

		// Link i rotates so its child point (i + 1) moves from the animated position to the
		// simulated one. Point i + 1 is read after the earlier links are rotated and constrained,
		// so each link starts from its parents' final pose.
		for (int i = 0; i < points - 1; i++) {
			chainPoint(chain, i + 1, scratch);
			scratch2.set(state.position[(i + 1) * 3], state.position[(i + 1) * 3 + 1], state.position[(i + 1) * 3 + 2]);
			if (entity != null) {
				space.entityToModel(entity, partialTick, scratch2);
			}
			aimCoherent(state, chain, i, scratch, scratch2);

			int count = constraints.size();
			for (int c = 0; c < count; c++) {
				chain.constrain(i, constraints.get(c));
			}
		}
		chain.apply();
	}

	/**
	 * Rotates a link so its child point moves from {@code from} toward {@code to}. Near a
	 * reversal the swing axis becomes unstable, so it is blended toward the axis used on the
	 * previous evaluation to keep the rotation from flipping.
	 */
	private void aimCoherent(State state, AzBoneChain chain, int index, Vector3f from, Vector3f to) {
		// Both directions are measured from the link's own joint, so the rotation swings the link
		// about its pivot.
		chain.joint(index, jointScratch);
		float ux = from.x - jointScratch.x;
		float uy = from.y - jointScratch.y;
		float uz = from.z - jointScratch.z;
		float vx = to.x - jointScratch.x;
		float vy = to.y - jointScratch.y;
		float vz = to.z - jointScratch.z;
		float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
		float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
		// If either direction is shorter than 1e-5 the link is left unrotated and its remembered
		// axis is unchanged.
		if (!(ul < 1e-05F) && !(vl < 1e-05F)) {
			ux /= ul;
			uy /= ul;
			uz /= ul;
			vx /= vl;
			vy /= vl;
			vz /= vl;
			// The dot product is clamped before `acos` because rounding can push it slightly past
			// ±1, which would give NaN.
			float angle = (float) Math.acos(Math.clamp(ux * vx + uy * vy + uz * vz, -1.0F, 1.0F));
			if (angle < 1e-06F) {
				return;
			}
			float cx = uy * vz - uz * vy;
			float cy = uz * vx - ux * vz;
			float cz = ux * vy - uy * vx;
			float sin = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
			// The cross product vanishes when the two directions are parallel or opposite; at 180
			// degrees it gives no axis, which is the case the remembered axis covers.
			boolean crossValid = sin > 1e-06F;
			if (crossValid) {
				cx /= sin;
				cy /= sin;
				cz /= sin;
			}
			int o = index * 3;
			float px = 0.0F;
			float py = 0.0F;
			float pz = 0.0F;
			boolean previousValid = false;
			if (state.axisValid[index]) {
				// Previous axis, projected perpendicular to the current direction.
				px = state.axis[o];
				py = state.axis[o + 1];
				pz = state.axis[o + 2];
				float along = px * ux + py * uy + pz * uz;
				px -= along * ux;
				py -= along * uy;
				pz -= along * uz;
				float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
				if (pl > 0.001F) {
					px /= pl;
					py /= pl;
					pz /= pl;
					previousValid = true;
				}
			}
			// Example: angle 120 degrees gives t = (120 − 90) / 60 = 0.5 and smoothstep 0.5, an
			// even mix of fresh and previous axis.
			float blend = previousValid ? smoothstep(BLEND_START_ANGLE, COHERENT_AXIS_ANGLE, angle) : 0.0F;
			float ax;
			float ay;
			float az;
			if (crossValid && blend <= 0.0F) {
				ax = cx;
				ay = cy;
				az = cz;
			} else if (previousValid) {
				if (crossValid) {
					// Flipping the previous axis into the same half-space as the fresh one keeps
					// the mix from cancelling toward zero.
					if (px * cx + py * cy + pz * cz < 0.0F) {
						px = -px;
						py = -py;
						pz = -pz;
					}
					ax = cx + (px - cx) * blend;
					ay = cy + (py - cy) * blend;
					az = cz + (pz - cz) * blend;
					float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
					if (al > 0.0001F) {
						ax /= al;
						ay /= al;
						az /= al;
					} else {
						// If the mix still nearly cancels, the previous axis is used alone.
						ax = px;
						ay = py;
						az = pz;
					}
				} else {
					// The sign of (p × u) · v tells whether turning u about p moves it toward v;
					// if not, p is reversed.
					if ((py * uz - pz * uy) * vx + (pz * ux - px * uz) * vy + (px * uy - py * ux) * vz < 0.0F) {
						px = -px;
						py = -py;
						pz = -pz;
					}
					ax = px;
					ay = py;
					az = pz;
				}
			} else {
				// No usable axis: pick any direction perpendicular to the current one.
				if (Math.abs(ux) < 0.9F) {
					ax = 0.0F;
					ay = uz;
					az = -uy;
				} else {
					ax = -uz;
					ay = 0.0F;
					az = ux;
				}
				float al = (float) Math.sqrt(ax * ax + ay * ay + az * az);
				ax /= al;
				ay /= al;
				az /= al;
			}
			// Example: a 60-degree limit with a 100-degree angle rotates by 60 degrees and skips
			// the final direct aim below.
			float applied = angle;
			if (applied > maxDeflection) {
				applied = maxDeflection;
			}
			chain.rotateAround(index, ax, ay, az, applied);
			state.axis[o] = ax;
			state.axis[o + 1] = ay;
			state.axis[o + 2] = az;
			state.axisValid[index] = true;
			// The direct aim runs only when the full angle was applied and the axis was blended,
			// since a blended axis leaves the child point off the target.
			if (applied == angle && blend > 0.0F) {
				// The blended axis does not land exactly on the target; finish with a direct aim.
				chainPoint(chain, index + 1, from);
				chain.aim(index, from, to, 1.0F);
			}
			return;
		}
	}

	/**
	 * Cubic 3t² − 2t³ on t clamped to 0..1: 0 at `edge0`, 1 at `edge1`, with zero slope at both
	 * ends.
	 */
	private static float smoothstep(float edge0, float edge1, float x) {
		float t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	private int pointCount(AzBoneChain chain) {
		return chain.size() + (hasTip ? 1 : 0);
	}

	/**
	 * Indices below the bone count are joints; the one index past them is the tip offset on the
	 * last bone.
	 */
	private void chainPoint(AzBoneChain chain, int j, Vector3f dest) {
		if (j < chain.size()) {
			chain.joint(j, dest);
		} else {
			chain.pointOnBone(chain.size() - 1, tipX, tipY, tipZ, dest);
		}
	}

	private void simulate(State state, int points, float deltaTicks) {
		float[] p = state.position;
		float[] v = state.velocity;
		float[] t = state.target;
		// The root particle is pinned to its animated target; only the points after it are
		// simulated.
		p[0] = t[0];
		p[1] = t[1];
		p[2] = t[2];
		float dt;
		// Sub-step in slices of at most one tick.
		for (float remaining = deltaTicks; remaining > 0.0001F; remaining -= dt) {
			dt = Math.min(remaining, 1.0F);
			// Damping 0.25 over a one-tick slice keeps 0.75 of the velocity.
			float keep = Math.max(0.0F, 1.0F - damping * dt);
			for (int j = 1; j < points; j++) {
				int o = j * 3;
				int q = o - 3;
				state.previous[o] = p[o];
				state.previous[o + 1] = p[o + 1];
				state.previous[o + 2] = p[o + 2];
				// The rest point is the child's animated offset from its parent, added to the
				// parent's current simulated position. Points are processed parent first, so the
				// parent has already moved in this slice.
				float restX = t[o] - t[q] + p[q];
				float restY = t[o + 1] - t[q + 1] + p[q + 1];
				float restZ = t[o + 2] - t[q + 2] + p[q + 2];
				// Velocity is updated before position, so the new spring and gravity forces act
				// within the same slice.
				v[o] = (v[o] + (restX - p[o]) * stiffness * dt) * keep;
				v[o + 1] = (v[o + 1] + (restY - p[o + 1]) * stiffness * dt - gravity * dt) * keep;
				v[o + 2] = (v[o + 2] + (restZ - p[o + 2]) * stiffness * dt) * keep;
				p[o] += v[o] * dt;
				p[o + 1] += v[o + 1] * dt;
				p[o + 2] += v[o + 2] * dt;
			}
			// Restore link lengths and resolve collisions; more passes when there is something to collide with.
			for (int pass = 0; pass < (colliders.length <= 0 && !ground ? 1 : 3); pass++) {
				for (int j = 1; j < points; j++) {
					int o = j * 3;
					int q = o - 3;
					float rx = t[o] - t[q];
					float ry = t[o + 1] - t[q + 1];
					float rz = t[o + 2] - t[q + 2];
					float rest = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
					float dx = p[o] - p[q];
					float dy = p[o + 1] - p[q + 1];
					float dz = p[o + 2] - p[q + 2];
					float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
					if (length > 1e-06F) {
						float k = rest / length;
						p[o] = p[q] + dx * k;
						p[o + 1] = p[q + 1] + dy * k;
						p[o + 2] = p[q + 2] + dz * k;
					}
				}
				collide(state, points);
			}
			// Velocity follows the corrected positions.
			for (int j = 1; j < points; j++) {
				int o = j * 3;
				v[o] = (p[o] - state.previous[o]) / dt;
				v[o + 1] = (p[o + 1] - state.previous[o + 1]) / dt;
				v[o + 2] = (p[o + 2] - state.previous[o + 2]) / dt;
			}
		}
	}

	/**
	 * Writes each collider as seven floats: start point, end point and radius, all in the
	 * simulation space. A negative radius marks a collider whose bone could not be resolved.
	 */
	private void updateColliders(State state, Entity entity, float partialTick) {
		// One pixel is 1/16 of a model unit, measured along x after conversion to entity space.
		// With no entity a 2-pixel radius becomes 0.125.
		scratch.set(0.0625F, 0.0F, 0.0F);
		if (entity != null) {
			space.modelToEntity(entity, partialTick, scratch);
		}
		float pixel = scratch.length();
		state.particleRadius = radius * pixel;
		float[] data = state.colliders;
		for (int k = 0; k < colliders.length; k++) {
			AzSpringCollider collider = colliders[k];
			AzBoneChain chain = state.colliderChains[k];
			int o = k * 7;
			if (chain == null) {
				data[o + 6] = -1.0F;
			} else {
				chain.reset();
				// Both ends are placed on the first bone of the collider's own chain, so the
				// collider follows that bone's animated pose.
				chain.pointOnBone(0, collider.startX(), collider.startY(), collider.startZ(), scratch);
				chain.pointOnBone(0, collider.endX(), collider.endY(), collider.endZ(), scratch2);
				if (entity != null) {
					space.modelToEntity(entity, partialTick, scratch);
					space.modelToEntity(entity, partialTick, scratch2);
				}
				data[o] = scratch.x;
				data[o + 1] = scratch.y;
				data[o + 2] = scratch.z;
				data[o + 3] = scratch2.x;
				data[o + 4] = scratch2.y;
				data[o + 5] = scratch2.z;
				data[o + 6] = collider.radius() * pixel;
			}
		}
	}

	private void collide(State state, int points) {
		float[] p = state.position;
		float[] data = state.colliders;
		float particleRadius = state.particleRadius;
		for (int j = 1; j < points; j++) {
			int o = j * 3;
			int q = o - 3;
			for (int k = 0; k < colliders.length; k++) {
				int c = k * 7;
				float colliderRadius = data[c + 6];
				if (!(colliderRadius < 0.0F)) {
					// A sphere uses only its start point, so its core becomes a zero-length
					// segment.
					boolean capsule = colliders[k].shape() == AzSpringCollider.Shape.CAPSULE;
					float ax = data[c];
					float ay = data[c + 1];
					float az = data[c + 2];
					float bx = capsule ? data[c + 3] : ax;
					float by = capsule ? data[c + 4] : ay;
					float bz = capsule ? data[c + 5] : az;
					// Finds the closest pair of points between the link (parent to child) and the
					// collider core; the results arrive through `segmentS` and `segmentT`.
					closestSegmentParams(p[q], p[q + 1], p[q + 2], p[o], p[o + 1], p[o + 2], ax, ay, az, bx, by, bz);
					float along = segmentS;
					float core = segmentT;
					float chainX = p[q] + (p[o] - p[q]) * along;
					float chainY = p[q + 1] + (p[o + 1] - p[q + 1]) * along;
					float chainZ = p[q + 2] + (p[o + 2] - p[q + 2]) * along;
					float coreX = ax + (bx - ax) * core;
					float coreY = ay + (by - ay) * core;
					float coreZ = az + (bz - az) * core;
					float reach = colliderRadius + particleRadius;
					float dx = chainX - coreX;
					float dy = chainY - coreY;
					float dz = chainZ - coreZ;
					float distSq = dx * dx + dy * dy + dz * dz;
					if (!(distSq >= reach * reach)) {
						float dist = (float) Math.sqrt(distSq);
						// Coincident points give no push direction, so +y is used.
						if (dist < 1e-06F) {
							dx = 0.0F;
							dy = 1.0F;
							dz = 0.0F;
						} else {
							dx /= dist;
							dy /= dist;
							dz /= dist;
						}
						// Only the segment's end point moves, so scale the push by how far along the contact is.
						float lift = (reach - dist) / Math.max(along, 0.25F);
						p[o] += dx * lift;
						p[o + 1] += dy * lift;
						p[o + 2] += dz * lift;
					}
				}
			}
			// The ground plane is y = 0 of the simulation space; the particle is raised to rest on
			// it by its radius.
			if (ground && p[o + 1] < particleRadius) {
				p[o + 1] = particleRadius;
			}
		}
	}

	/**
	 * The first segment runs p0 to p1 and the second a to b. The parameters written to
	 * `segmentS`/`segmentT` lie in 0..1, where 0 is p0 or a.
	 */
	private void closestSegmentParams(float p0x, float p0y, float p0z, float p1x, float p1y, float p1z, float ax,
			float ay, float az, float bx, float by, float bz) {
		float d1x = p1x - p0x;
		float d1y = p1y - p0y;
		float d1z = p1z - p0z;
		float d2x = bx - ax;
		float d2y = by - ay;
		float d2z = bz - az;
		float rx = p0x - ax;
		float ry = p0y - ay;
		float rz = p0z - az;
		float aa = d1x * d1x + d1y * d1y + d1z * d1z;
		float ee = d2x * d2x + d2y * d2y + d2z * d2z;
		float ff = d2x * rx + d2y * ry + d2z * rz;
		float s;
		float t;
		// Degenerate segments: two points give 0/0, and a point on one side is projected onto the
		// other segment.
		if (aa <= 1e-12F && ee <= 1e-12F) {
			s = 0.0F;
			t = 0.0F;
		} else if (aa <= 1e-12F) {
			s = 0.0F;
			t = clamp01(ff / ee);
		} else {
			float c = d1x * rx + d1y * ry + d1z * rz;
			if (ee <= 1e-12F) {
				s = clamp01(-c / aa);
				t = 0.0F;
			} else {
				float bb = d1x * d2x + d1y * d2y + d1z * d2z;
				float denom = aa * ee - bb * bb;
				// Near-parallel segments have a denominator near zero, so s starts at 0. Once t is
				// computed, any t outside 0..1 is clamped and s is recomputed for that clamped
				// end.
				s = denom > 1e-12F ? clamp01((bb * ff - c * ee) / denom) : 0.0F;
				t = (bb * s + ff) / ee;
				if (t < 0.0F) {
					t = 0.0F;
					s = clamp01(-c / aa);
				} else if (t > 1.0F) {
					t = 1.0F;
					s = clamp01((bb - c) / aa);
				}
			}
		}
		segmentS = s;
		segmentT = t;
	}

	private static float clamp01(float value) {
		return Math.clamp(value, 0.0F, 1.0F);
	}

	/**
	 * Per-pose mutable data for one spring chain. Point arrays hold xyz triples, and `previous` is
	 * each point's position at the start of the current slice.
	 */
	private static final class State {
		private AzBoneChain chain;
		private boolean failed;
		private boolean initialized;
		private float[] position;
		private float[] previous;
		private float[] velocity;
		private float[] target;
		private double lastX;
		private double lastY;
		private double lastZ;
		private AzBoneChain[] colliderChains;
		private float[] colliders;
		private float particleRadius;
		private float[] axis;
		private boolean[] axisValid;

		void allocate(int points) {
			axis = new float[points * 3];
			axisValid = new boolean[points];
			position = new float[points * 3];
			previous = new float[points * 3];
			velocity = new float[points * 3];
			target = new float[points * 3];
		}
	}

	public static final class Builder<T> {
		private final String[] bones;
		private boolean hasTip;
		private float tipX;
		private float tipY;
		private float tipZ;
		private float stiffness = 0.2F;
		private float damping = 0.25F;
		private float gravity;
		private float inertia = 1.0F;
		private AzEntityModelSpace space = AzEntityModelSpace.DEFAULT;
		private final List<AzBoneConstraint> constraints = new ArrayList<>();
		private final List<AzSpringCollider> colliders = new ArrayList<>();
		private float radius;
		private boolean ground;
		/**
		 * Defaults to π, so rotation is unlimited until `maxDeflection` is called.
		 */
		private float maxDeflection = (float) Math.PI;

		private Builder(String[] bones) {
			// An empty chain is rejected here, before any pose is evaluated.
			if (bones.length == 0) {
				throw new IllegalArgumentException("A spring chain needs at least one bone");
			}
			// The names are cloned, so later changes to the caller's array do not affect the
			// chain.
			this.bones = bones.clone();
		}

		public Builder<T> tip(float x, float y, float z) {
			hasTip = true;
			tipX = x;
			tipY = y;
			tipZ = z;
			return this;
		}

		public Builder<T> stiffness(float stiffness) {
			this.stiffness = clamp01(stiffness);
			return this;
		}

		public Builder<T> damping(float damping) {
			this.damping = clamp01(damping);
			return this;
		}

		public Builder<T> gravity(float gravity) {
			this.gravity = gravity;
			return this;
		}

		public Builder<T> inertia(float inertia) {
			this.inertia = clamp01(inertia);
			return this;
		}

		public Builder<T> space(AzEntityModelSpace space) {
			this.space = Objects.requireNonNull(space, "space");
			return this;
		}

		public Builder<T> constraint(AzBoneConstraint... constraints) {
			this.constraints.addAll(List.of(constraints));
			return this;
		}

		public Builder<T> collider(AzSpringCollider... colliders) {
			this.colliders.addAll(List.of(colliders));
			return this;
		}

		public Builder<T> radius(float pixels) {
			// Negative radii become 0, which makes particles act as points in collisions.
			radius = Math.max(0.0F, pixels);
			return this;
		}

		public Builder<T> ground(boolean ground) {
			this.ground = ground;
			return this;
		}

		public Builder<T> maxDeflection(float degrees) {
			// Degrees are clamped to 1..180 and then converted to radians.
			maxDeflection = (float) Math.toRadians(Math.clamp(degrees, 1.0F, 180.0F));
			return this;
		}

		public AzSpringBone<T> build() {
			return new AzSpringBone<>(this);
		}

		private static float clamp01(float value) {
			return Math.clamp(value, 0.0F, 1.0F);
		}
	}
}
