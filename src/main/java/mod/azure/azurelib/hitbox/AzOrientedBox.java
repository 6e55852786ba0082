package mod.azure.azurelib.hitbox;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A box in world space turned by a unit quaternion about its center: a point {@code p} of the box's frame lies at
 * {@code center + rotation * p}, with {@code |p| <= half size} on each axis.
 */
public record AzOrientedBox(double centerX, double centerY, double centerZ, double halfX, double halfY, double halfZ,
	double qx, double qy, double qz, double qw) {

	public static AzOrientedBox of(AABB box) {
		Vec3 center = box.getCenter();
		return of(center.x, center.y, center.z, (box.maxX - box.minX) / 2, (box.maxY - box.minY) / 2,
			(box.maxZ - box.minZ) / 2, 0, 0, 0, 1);
	}

	public static AzOrientedBox of(double cx, double cy, double cz, double hx, double hy, double hz, double qx, double qy,
		double qz, double qw) {
		return new AzOrientedBox(cx, cy, cz, hx, hy, hz, qx, qy, qz, qw);
	}

	/**
	 * The smallest axis-aligned box holding this one.
	 */
	public AABB bounds() {
		Vector3d x = axis(1, 0, 0);
		Vector3d y = axis(0, 1, 0);
		Vector3d z = axis(0, 0, 1);
		double ex = Math.abs(x.x) * this.halfX + Math.abs(y.x) * this.halfY + Math.abs(z.x) * this.halfZ;
		double ey = Math.abs(x.y) * this.halfX + Math.abs(y.y) * this.halfY + Math.abs(z.y) * this.halfZ;
		double ez = Math.abs(x.z) * this.halfX + Math.abs(y.z) * this.halfY + Math.abs(z.z) * this.halfZ;
		return new AABB(this.centerX - ex, this.centerY - ey, this.centerZ - ez, this.centerX + ex, this.centerY + ey,
			this.centerZ + ez);
	}

	/**
	 * The direction of the box's own x axis in world space.
	 */
	public Vec3 axisX() {
		Vector3d axis = axis(1, 0, 0);
		return new Vec3(axis.x, axis.y, axis.z);
	}

	public double distanceToSqr(Vec3 point) {
		return closestPoint(point).distanceToSqr(point);
	}

	/**
	 * The point of the box, surface or inside, nearest to {@code point}.
	 */
	public Vec3 closestPoint(Vec3 point) {
		Vector3d local = toLocal(point);
		local.set(Math.clamp(local.x, -this.halfX, this.halfX), Math.clamp(local.y, -this.halfY, this.halfY),
			Math.clamp(local.z, -this.halfZ, this.halfZ));
		rotation().transform(local);
		return new Vec3(this.centerX + local.x, this.centerY + local.y, this.centerZ + local.z);
	}

	/**
	 * The fraction of the segment from {@code from} to {@code to} at which it enters the box, or a negative number
	 * when it does not enter it.
	 *
	 * @param insideHits whether a segment starting inside the box enters it at 0; otherwise it misses
	 */
	public double clipFraction(Vec3 from, Vec3 to, boolean insideHits) {
		Vector3d start = toLocal(from);
		Vector3d direction = toLocal(to).sub(start);
		double[] origin = { start.x, start.y, start.z };
		double[] step = { direction.x, direction.y, direction.z };
		double[] half = { this.halfX, this.halfY, this.halfZ };
		double enter = Double.NEGATIVE_INFINITY;
		double exit = Double.POSITIVE_INFINITY;
		for (int axis = 0; axis < 3; axis++) {
			if (step[axis] == 0) {
				if (Math.abs(origin[axis]) > half[axis]) {
					return -1;
				}
				continue;
			}
			double near = (-half[axis] - origin[axis]) / step[axis];
			double far = (half[axis] - origin[axis]) / step[axis];
			enter = Math.max(enter, Math.min(near, far));
			exit = Math.min(exit, Math.max(near, far));
		}
		if (enter > exit || exit < 0 || enter > 1) {
			return -1;
		}
		return enter >= 0 ? enter : insideHits ? 0 : -1;
	}

	private Quaterniond rotation() {
		return new Quaterniond(this.qx, this.qy, this.qz, this.qw);
	}

	private Vector3d axis(double x, double y, double z) {
		return rotation().transform(new Vector3d(x, y, z));
	}

	private Vector3d toLocal(Vec3 point) {
		return rotation().transformInverse(new Vector3d(point.x - this.centerX, point.y - this.centerY,
			point.z - this.centerZ));
	}
}
