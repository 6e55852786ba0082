// Stand-in for the host game's vector: computes for real.
package net.minecraft.world.phys;

public class Vec3 {

	public static final Vec3 ZERO = new Vec3(0, 0, 0);

	public final double x;
	public final double y;
	public final double z;

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3 add(Vec3 other) {
		return add(other.x, other.y, other.z);
	}

	public Vec3 add(double x, double y, double z) {
		return new Vec3(this.x + x, this.y + y, this.z + z);
	}

	public Vec3 subtract(Vec3 other) {
		return add(-other.x, -other.y, -other.z);
	}

	public Vec3 scale(double factor) {
		return new Vec3(this.x * factor, this.y * factor, this.z * factor);
	}

	public double dot(Vec3 other) {
		return this.x * other.x + this.y * other.y + this.z * other.z;
	}

	public double lengthSqr() {
		return dot(this);
	}

	public double length() {
		return Math.sqrt(lengthSqr());
	}

	public double distanceToSqr(Vec3 other) {
		return subtract(other).lengthSqr();
	}

	public Vec3 normalize() {
		double length = length();
		return length < 1.0E-4 ? ZERO : scale(1.0 / length);
	}

	/**
	 * Rounds to three decimals in this stub, while the game prints full double values.
	 */
	@Override
	public String toString() {
		return String.format("(%.3f, %.3f, %.3f)", this.x, this.y, this.z);
	}
}
