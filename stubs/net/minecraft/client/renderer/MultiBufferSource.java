// Stand-in for the host game's buffers: one vertex consumer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {

	VertexConsumer getBuffer(RenderType renderType);
}
