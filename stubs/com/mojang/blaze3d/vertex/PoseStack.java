// Stand-in for the host game's pose stack: a stack of pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {

	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
	}

	public void pushPose() {
		Pose last = last();
		this.poses.push(new Pose(new Matrix4f(last.pose()), new Matrix3f(last.normal())));
	}

	public void popPose() {
		this.poses.pop();
	}

	public Pose last() {
		return this.poses.peek();
	}

	public void translate(double x, double y, double z) {
		last().pose().translate((float) x, (float) y, (float) z);
	}

	/**
	 * Unlike the host, this divides normals by each factor even for a positive uniform scale.
	 */
	public void scale(float x, float y, float z) {
		last().pose().scale(x, y, z);
		last().normal().scale(1 / x, 1 / y, 1 / z);
	}

	public void mulPose(Quaternionf rotation) {
		last().pose().rotate(rotation);
		last().normal().rotate(rotation);
	}

	public record Pose(Matrix4f pose, Matrix3f normal) {
	}
}
