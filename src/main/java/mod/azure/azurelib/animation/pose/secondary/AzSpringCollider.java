package mod.azure.azurelib.animation.pose.secondary;

/**
 * A shape on a bone that a spring chain is kept out of: a sphere about its start or a capsule from its start to its
 * end. Points are in the geo file's pixels on the bone, the radius in pixels.
 */
public record AzSpringCollider(String bone, Shape shape, float startX, float startY, float startZ, float endX,
	float endY, float endZ, float radius) {

	public enum Shape {
		SPHERE, CAPSULE
	}
}
