package mod.azure.azurelib.animation.pose;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A chain of pose bones, each descending from the one before, worked on in model space (model units, X mirrored):
 * turning a link moves its joint's followers rigidly, and {@link #apply()} writes the turns back to the bones.
 */
public final class AzBoneChain {

	private final AzPoseBone[] bones;
	private final Matrix4f[] models;
	private final Vector3f joint = new Vector3f();
	private final Quaternionf turn = new Quaternionf();

	private AzBoneChain(AzPoseBone[] bones) {
		this.bones = bones;
		this.models = new Matrix4f[bones.length];
		for (int i = 0; i < bones.length; i++) {
			this.models[i] = new Matrix4f();
		}
		this.reset();
	}

	/**
	 * The chain through the named bones, or null unless every one exists and descends from the one before.
	 */
	@Nullable
	public static AzBoneChain resolve(AzPoseContext<?> pose, String... names) {
		AzPoseBone[] bones = new AzPoseBone[names.length];
		for (int i = 0; i < names.length; i++) {
			bones[i] = pose.bone(names[i]);
			AzPoseBone ancestor = bones[i].parent();
			while (i > 0 && ancestor != null && ancestor != bones[i - 1]) {
				ancestor = ancestor.parent();
			}
			if (!bones[i].exists() || i > 0 && ancestor == null) {
				return null;
			}
		}
		return new AzBoneChain(bones);
	}

	/**
	 * Forgets the turns and reads the bones' current pose again.
	 */
	public void reset() {
		for (int i = 0; i < this.bones.length; i++) {
			this.bones[i].modelMatrix(this.models[i]);
		}
	}

	public int size() {
		return this.bones.length;
	}

	/**
	 * The pivot of bone {@code index}, in model space.
	 */
	public Vector3f joint(int index, Vector3f dest) {
		Vector3fc pivot = this.bones[index].bone().pivot();
		return this.pointOnBone(index, pivot.x(), pivot.y(), pivot.z(), dest);
	}

	/**
	 * A point of bone {@code index}, given in the geo file's pixels, in model space.
	 */
	public Vector3f pointOnBone(int index, float x, float y, float z, Vector3f dest) {
		return this.models[index].transformPosition(dest.set(-x / 16, y / 16, z / 16));
	}

	/**
	 * Turns link {@code index} and the links after it about its joint, by {@code angle} radians about a unit axis.
	 */
	public void rotateAround(int index, float axisX, float axisY, float axisZ, float angle) {
		this.joint(index, this.joint);
		this.turn.rotationAxis(angle, axisX, axisY, axisZ);
		for (int i = index; i < this.bones.length; i++) {
			this.models[i].rotateAroundLocal(this.turn, this.joint.x, this.joint.y, this.joint.z);
		}
	}

	/**
	 * Turns link {@code index} so that the point {@code from} heads towards {@code to}, by {@code weight} of the way.
	 */
	public void aim(int index, Vector3fc from, Vector3fc to, float weight) {
		this.joint(index, this.joint);
		Vector3f u = from.sub(this.joint, new Vector3f());
		Vector3f v = to.sub(this.joint, new Vector3f());
		Vector3f axis = u.cross(v, new Vector3f());
		if (axis.lengthSquared() > 0) {
			axis.normalize();
			this.rotateAround(index, axis.x, axis.y, axis.z, u.angle(v) * weight);
		}
	}

	public void constrain(int index, AzBoneConstraint constraint) {
		constraint.apply(this, index);
	}

	/**
	 * Writes each link's turned rotation to its bone, in the bone's local frame: its turned model transform seen from
	 * its parent's (already written), as Euler angles in the order {@link AzPoseBone#modelMatrix} composes them.
	 */
	public void apply() {
		Matrix4f local = new Matrix4f();
		Vector3f euler = new Vector3f();
		for (int i = 0; i < this.bones.length; i++) {
			AzPoseBone parent = this.bones[i].parent();
			(parent != null ? parent.modelMatrix(local) : local.identity()).invert()
				.mul(this.models[i])
				.getUnnormalizedRotation(this.turn)
				.getEulerAnglesZYX(euler);
			this.bones[i].rotation().set(euler.x, -euler.y, -euler.z);
		}
	}
}
