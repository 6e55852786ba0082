package mod.azure.azurelib.animation.pose;

import mod.azure.azurelib.model.AzBone;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A bone of the pose being built: its local rotation in radians (rest rotation included), its offset from rest in
 * pixels and its scale, all as the geo file authors them. A bone missing from the model does not
 * {@linkplain #exists() exist}, and changes to it go nowhere.
 */
public final class AzPoseBone {

	@Nullable
	private final AzBone bone;
	@Nullable
	private final AzPoseBone parent;
	private final Vector3f rotation = new Vector3f();
	private final Vector3f position = new Vector3f();
	private final Vector3f scale = new Vector3f(1);

	public AzPoseBone(@Nullable AzBone bone, @Nullable AzPoseBone parent) {
		this.bone = bone;
		this.parent = parent;
	}

	public boolean exists() {
		return this.bone != null;
	}

	@Nullable
	public AzBone bone() {
		return this.bone;
	}

	@Nullable
	public AzPoseBone parent() {
		return this.parent;
	}

	public Vector3f rotation() {
		return this.rotation;
	}

	public Vector3f position() {
		return this.position;
	}

	public Vector3f scale() {
		return this.scale;
	}

	/**
	 * The bone's transform from its local space to model space, in model units (pixels / 16) with X mirrored as
	 * {@link mod.azure.azurelib.model.factory.primitive.MeshPolygons} mirrors it: the parent's, then the offset, the
	 * rotation (Z, Y, X) and the scale about the pivot. Mirroring X turns the Y and Z rotations the other way.
	 */
	public Matrix4f modelMatrix(Matrix4f dest) {
		if (this.parent != null) {
			this.parent.modelMatrix(dest);
		} else {
			dest.identity();
		}
		if (this.bone == null) {
			return dest;
		}
		float px = -this.bone.pivot().x() / 16;
		float py = this.bone.pivot().y() / 16;
		float pz = this.bone.pivot().z() / 16;
		return dest.translate(px - this.position.x / 16, py + this.position.y / 16, pz + this.position.z / 16)
			.rotateZYX(-this.rotation.z, -this.rotation.y, this.rotation.x)
			.scale(this.scale)
			.translate(-px, -py, -pz);
	}
}
