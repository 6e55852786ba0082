package mod.azure.azurelib.render;

import com.mojang.blaze3d.vertex.PoseStack;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.model.AzBakedModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * One object being drawn in one frame: its pipeline, the entity it is drawn for (the entity itself, an item's
 * holder, null for a block entity), the object, its posed animator and model, and the host's pose stack and buffers.
 */
public record AzRendererPipelineContext<K, T>(AzRendererPipeline<K, T> rendererPipeline, @Nullable Entity currentEntity, T animatable,
	AzAnimator<T> animator, AzBakedModel model, PoseStack poseStack, MultiBufferSource multiBufferSource) {
}
