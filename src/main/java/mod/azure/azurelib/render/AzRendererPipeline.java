package mod.azure.azurelib.render;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.core.object.Color;
import mod.azure.azurelib.loading.AzResourceLoader;
import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.model.factory.primitive.MeshPolygons;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.simple.AzSimpleConfig;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Poses an object with its animator and draws its model, then its layers, into the host's buffers.
 *
 * @param <K> the type of the key the object's animator is attached by (the object itself here)
 * @param <T> the drawn object type
 */
public class AzRendererPipeline<K, T> {

	private final AzRendererConfig<K, T> config;
	private final List<AzRenderLayer<K, T>> layers;

	public AzRendererPipeline(AzSimpleConfig<T> config, List<? extends AzRenderLayer<K, T>> layers) {
		this.config = new AzRendererConfig<>(config);
		this.layers = List.copyOf(layers);
	}

	public AzRendererConfig<K, T> config() {
		return this.config;
	}

	/**
	 * Poses {@code animatable} at {@code now} (game time plus partial tick) and draws it in the pose stack's current
	 * pose, scaled by the config: the model with its base texture, then the layers.
	 */
	public void render(AzAnimator<T> animator, @Nullable Entity entity, T animatable, double now, float partialTick, PoseStack poseStack,
		MultiBufferSource bufferSource, int packedLight) {
		AzSimpleConfig<T> simple = this.config.simple();
		AzBakedModel model = AzResourceLoader.model(simple.modelLocation(animatable));
		animator.animate(animatable, model, AzResourceLoader.animations(simple.animationLocation(animatable)), now, partialTick);
		poseStack.scale(simple.scaleWidth(), simple.scaleHeight(), simple.scaleWidth());
		AzRendererPipelineContext<K, T> context = new AzRendererPipelineContext<>(this, entity, animatable, animator, model, poseStack,
			bufferSource);
		this.renderModel(context, RenderType.entityCutoutNoCull(this.config.textureLocation(entity, animatable)), packedLight, Color.WHITE.argbInt());
		for (AzRenderLayer<K, T> layer : this.layers) {
			layer.render(context);
		}
	}

	/**
	 * Draws the quads of each bone's mesh as the context's animator last posed them.
	 */
	public void renderModel(AzRendererPipelineContext<K, T> context, RenderType renderType, int packedLight, int color) {
		VertexConsumer buffer = context.multiBufferSource().getBuffer(renderType);
		PoseStack.Pose last = context.poseStack().last();
		Matrix4f pose = new Matrix4f();
		Matrix3f normal = new Matrix3f();
		Vector3f vector = new Vector3f();
		for (AzBone bone : context.model().bones()) {
			MeshPolygons mesh = bone.mesh();
			if (mesh == null) {
				continue;
			}
			context.animator().bone(bone.name()).modelMatrix(pose);
			last.normal().mul(pose.normal(normal), normal);
			last.pose().mul(pose, pose);
			for (int corner = 0; corner < mesh.quadCount() * 4; corner++) {
				int position = mesh.cornerPosition(corner) * 3;
				pose.transformPosition(vector.set(mesh.position(position), mesh.position(position + 1), mesh.position(position + 2)));
				buffer.addVertex(vector.x, vector.y, vector.z).setColor(color).setUv(mesh.cornerUv(corner * 2), mesh.cornerUv(corner * 2 + 1))
					.setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight);
				normal.transform(vector.set(mesh.cornerNormal(corner * 3), mesh.cornerNormal(corner * 3 + 1), mesh.cornerNormal(corner * 3 + 2)))
					.normalize();
				buffer.setNormal(vector.x, vector.y, vector.z);
			}
		}
	}
}
