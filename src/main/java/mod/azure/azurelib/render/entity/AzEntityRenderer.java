/*
 * Draws an entity through a shared renderer pipeline: each frame it finds or attaches the entity's
 * animator, moves the pose stack to the entity's interpolated position, turns it about Y, and
 * hands the entity to the pipeline both as the drawn object and as the entity it is drawn for.
 */
package mod.azure.azurelib.render.entity;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.AzAnimatorAccessor;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;
import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.render.AzRendererPipeline;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.simple.AzSimpleAnimator;
import mod.azure.azurelib.simple.AzSimpleConfig;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Draws an entity from its simple config, at its position and turned as {@link AzEntityModelSpace} turns it.
 */
public class AzEntityRenderer<T extends Entity> extends EntityRenderer<T> {

	private final AzRendererPipeline<T, T> pipeline;

	public AzEntityRenderer(AzSimpleConfig<T> config, List<? extends AzRenderLayer<T, T>> layers) {
		this.pipeline = new AzRendererPipeline<>(config, layers);
		// The host's shadow radius comes from the simple config.
		this.shadowRadius = config.shadowRadius();
	}

	public void render(T entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// The animator is kept on the entity under the default view, so its state carries between
		// frames; only the first frame builds one from the pipeline's config.
		AzAnimator<T> animator = AzAnimatorAccessor.getOrCreate(entity, AzItemAnimatorView.DEFAULT, () -> new AzSimpleAnimator<>(this.pipeline.config().simple()));
		Vec3 position = entity.getPosition(partialTick);
		// The push and pop keep this translation and turn from leaking into whatever the host
		// draws next.
		poseStack.pushPose();
		poseStack.translate(position.x, position.y, position.z);
		poseStack.mulPose(new Quaternionf().rotationY(AzEntityModelSpace.turn(entity, partialTick)));
		this.pipeline.render(animator, entity, entity, entity.level().getGameTime() + partialTick, partialTick, poseStack, bufferSource, packedLight);
		poseStack.popPose();
	}
}
