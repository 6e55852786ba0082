// Stand-in for the host game's buffers that records, per render type, the vertices drawn into it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class RecordingBufferSource implements MultiBufferSource {

	private final Map<RenderType, List<Vertex>> buffers = new LinkedHashMap<>();

	public Map<RenderType, List<Vertex>> buffers() {
		return this.buffers;
	}

	@Override
	public VertexConsumer getBuffer(RenderType renderType) {
		List<Vertex> vertices = this.buffers.computeIfAbsent(renderType, key -> new ArrayList<>());
		return new VertexConsumer() {
			private Vertex last() {
				return vertices.getLast();
			}

			public VertexConsumer addVertex(float x, float y, float z) {
				vertices.add(new Vertex());
				last().x = x;
				last().y = y;
				last().z = z;
				return this;
			}

			public VertexConsumer setColor(int color) {
				last().color = color;
				return this;
			}

			public VertexConsumer setUv(float u, float v) {
				last().u = u;
				last().v = v;
				return this;
			}

			public VertexConsumer setOverlay(int overlay) {
				last().overlay = overlay;
				return this;
			}

			public VertexConsumer setLight(int light) {
				last().light = light;
				return this;
			}

			public VertexConsumer setNormal(float x, float y, float z) {
				last().nx = x;
				last().ny = y;
				last().nz = z;
				return this;
			}
		};
	}

	public static final class Vertex {
		public float x, y, z, u, v, nx, ny, nz;
		public int color, overlay, light;
	}
}
