package mod.azure.azurelib.render.block;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.AzAnimatorAccessor;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;
import mod.azure.azurelib.render.AzRendererPipeline;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.simple.AzSimpleAnimator;
import mod.azure.azurelib.simple.AzSimpleConfig;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Draws a block entity from its simple config, its model's origin at the centre of the block's floor.
 */
public class AzBlockEntityRenderer<T extends BlockEntity> {

	private final AzRendererPipeline<T, T> pipeline;

	public AzBlockEntityRenderer(AzSimpleConfig<T> config, List<? extends AzRenderLayer<T, T>> layers) {
		this.pipeline = new AzRendererPipeline<>(config, layers);
	}

	/**
	 * Draws {@code blockEntity} in its block's space (the pose stack at the block's corner).
	 */
	public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		AzAnimator<T> animator = AzAnimatorAccessor.getOrCreate(blockEntity, AzItemAnimatorView.DEFAULT, () -> new AzSimpleAnimator<>(this.pipeline.config().simple()));
		poseStack.pushPose();
		poseStack.translate(0.5, 0, 0.5);
		this.pipeline.render(animator, null, blockEntity, blockEntity.getLevel().getGameTime() + partialTick, partialTick, poseStack, bufferSource,
			packedLight);
		poseStack.popPose();
	}
}
