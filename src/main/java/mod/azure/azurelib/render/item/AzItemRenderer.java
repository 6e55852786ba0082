package mod.azure.azurelib.render.item;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Draws an item stack from its simple config, in the host's item space (a unit block).
 */
public class AzItemRenderer {

	private final AzRendererPipeline<ItemStack, ItemStack> pipeline;

	public AzItemRenderer(AzSimpleConfig<ItemStack> config, List<? extends AzRenderLayer<ItemStack, ItemStack>> layers) {
		this.pipeline = new AzRendererPipeline<>(config, layers);
	}

	/**
	 * Draws {@code stack} held by {@code holder} in {@code view}. The first-person view has an animator of its own
	 * only when the config asks for one; otherwise the default view's animator is attached under both views.
	 */
	public void render(ItemStack stack, Entity holder, AzItemAnimatorView view, float partialTick, PoseStack poseStack,
		MultiBufferSource bufferSource, int packedLight) {
		boolean separate = this.pipeline.config().simple().separateFirstPersonAnimator();
		AzAnimator<ItemStack> animator = AzAnimatorAccessor.getOrCreate(stack, separate ? view : AzItemAnimatorView.DEFAULT,
			() -> new AzSimpleAnimator<>(this.pipeline.config().simple()));
		if (!separate) {
			AzAnimatorAccessor.getOrCreate(stack, AzItemAnimatorView.FIRST_PERSON, () -> animator);
		}
		poseStack.pushPose();
		// The model's origin goes to the centre of the item space's floor with the new offset; with the legacy one,
		// just over half a block above it, where older item models were authored around.
		poseStack.translate(0.5, this.pipeline.config().simple().newItemOffset() ? 0 : 0.51, 0.5);
		this.pipeline.render(animator, holder, stack, holder.level().getGameTime() + partialTick, partialTick, poseStack, bufferSource, packedLight);
		poseStack.popPose();
	}
}
