// Stand-in for the host game's vertex consumer: one vertex at a time, its attributes chained.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {

	VertexConsumer addVertex(float x, float y, float z);

	VertexConsumer setColor(int color);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setOverlay(int overlay);

	VertexConsumer setLight(int light);

	VertexConsumer setNormal(float x, float y, float z);
}
