// Stand-in for the host game's math helpers: computes for real.
package net.minecraft.util;

public final class Mth {

	private Mth() {}

	public static double wrapDegrees(double degrees) {
		double wrapped = degrees % 360.0;
		if (wrapped >= 180.0) wrapped -= 360.0;
		if (wrapped < -180.0) wrapped += 360.0;
		return wrapped;
	}

	public static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	public static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	public static float rotLerp(float delta, float start, float end) {
		return start + delta * (float) wrapDegrees(end - start);
	}
}
