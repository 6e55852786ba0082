package mod.azure.azurelib.render.layer;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import mod.azure.azurelib.core.object.Color;
import mod.azure.azurelib.render.AzRendererPipelineContext;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the object's model again full-bright with a glow texture, its vertices coloured by the glow colour (white
 * unless given). By default the glow texture is the one set with {@link #withTexture}, and without it there is no
 * glow.
 */
public class AzAutoGlowingLayer<K, T> implements AzRenderLayer<K, T> {

	private final ToIntFunction<AzRendererPipelineContext<K, T>> glowColor;
	@Nullable
	private Function<AzRendererPipelineContext<K, T>, Identifier> textureProvider;

	public AzAutoGlowingLayer() {
		this(Color.WHITE);
	}

	public AzAutoGlowingLayer(Color glowColor) {
		this(context -> glowColor.argbInt());
	}

	public AzAutoGlowingLayer(@Nullable ToIntFunction<AzRendererPipelineContext<K, T>> glowColor) {
		this.glowColor = glowColor != null ? glowColor : context -> Color.WHITE.argbInt();
	}

	/**
	 * Whether the glow texture is generated, its alpha holding how strongly each pixel glows: it is then drawn
	 * translucent. A glow texture as authored is drawn additively, like eyes.
	 */
	protected boolean usesGeneratedGlowTexture() {
		return false;
	}

	/**
	 * The texture to glow with, or null for no glow.
	 */
	@Nullable
	protected Identifier getGlowTexture(AzRendererPipelineContext<K, T> context) {
		return this.hasTextureProvider() ? this.getProvidedTexture(context) : null;
	}

	protected boolean hasTextureProvider() {
		return this.textureProvider != null;
	}

	@Nullable
	protected Identifier getProvidedTexture(AzRendererPipelineContext<K, T> context) {
		return this.textureProvider.apply(context);
	}

	public AzAutoGlowingLayer<K, T> withTexture(Identifier texture) {
		this.textureProvider = context -> texture;
		return this;
	}

	public AzAutoGlowingLayer<K, T> withTexture(Function<AzRendererPipelineContext<K, T>, Identifier> provider) {
		this.textureProvider = provider;
		return this;
	}

	@Override
	public void render(AzRendererPipelineContext<K, T> context) {
		Identifier texture = this.getGlowTexture(context);
		if (texture == null) {
			return;
		}
		RenderType renderType = this.usesGeneratedGlowTexture() ? RenderType.entityTranslucentEmissive(texture) : RenderType.eyes(texture);
		context.rendererPipeline().renderModel(context, renderType, LightTexture.FULL_BRIGHT, this.glowColor.applyAsInt(context));
	}
}
