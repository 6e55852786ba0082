package mod.azure.azurelib.animation.primitive;

import org.joml.Vector3f;

/**
 * One channel of a bone animation: XYZ values at increasing times in ticks, sampled linearly between keyframes and
 * held before the first and after the last.
 */
public record AzKeyframes(double[] times, float[] values) {

	public Vector3f sample(double tick, Vector3f dest) {
		int last = this.times.length - 1;
		int next = 0;
		while (next <= last && this.times[next] < tick) {
			next++;
		}
		if (next == 0 || next > last) {
			int key = next == 0 ? 0 : last;
			return dest.set(this.values[key * 3], this.values[key * 3 + 1], this.values[key * 3 + 2]);
		}
		int previous = next - 1;
		float t = (float) ((tick - this.times[previous]) / (this.times[next] - this.times[previous]));
		return dest.set(this.values[previous * 3], this.values[previous * 3 + 1], this.values[previous * 3 + 2])
			.lerp(new Vector3f(this.values[next * 3], this.values[next * 3 + 1], this.values[next * 3 + 2]), t);
	}
}
