package mod.azure.azurelib.render.layer;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import mod.azure.azurelib.cache.texture.EmissiveMapTexture;
import mod.azure.azurelib.core.object.Color;
import mod.azure.azurelib.render.AzRendererPipelineContext;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link AzAutoGlowingLayer} that renders self-illuminating detail on an object. A grayscale map defines how
 * bright each pixel should be when emissive. White, opaque pixels on the map will continuously glow. Black, opaque
 * pixels on the map will not glow. If the map contains shades of gray or transparency, this will result in a partial
 * glow on the object. A white color tint means the glow contains no color. A different color tint will result in a
 * colored glow, and transparency will partially correlate to the intensity of the glow.
 */
public class AzEmissiveMapLayer<K, T> extends AzAutoGlowingLayer<K, T> {
	
	/**
	 * Renders the object with a fullbright effect, dictated by its emissive map texture
	 */
	@SuppressWarnings("unused")
	public AzEmissiveMapLayer() {
		super();
	}
	
	/**
	 * Renders the object with a fullbright effect, dictated by its emissive map texture, with a modifier applied to the glow color per-pixel.
	 * @param glowColor The color multiplied with the pixel's existing color if it's self-illuminating.
	 */
	@SuppressWarnings("unused")
	public AzEmissiveMapLayer(Color glowColor) {
		super(glowColor);
	}
	
	@SuppressWarnings("unused")
	public AzEmissiveMapLayer(@Nullable ToIntFunction<AzRendererPipelineContext<K, T>> glowColor) {
		super(glowColor);
	}
	
	@Override
	protected boolean usesGeneratedGlowTexture() {
		return true;
	}
	
	@Override
	@Nullable
	protected Identifier getGlowTexture(AzRendererPipelineContext<K, T> context) {
		// Without a base texture there is nothing to derive an emissive resource from, so no glow
		// texture is returned.
		Identifier baseTexture = context.rendererPipeline().config().textureLocation(context.currentEntity(), context.animatable());
		if (baseTexture == null)
			return null;
		// With no provider set, the emissive resource is derived from the base texture alone.
		if (!hasTextureProvider())
			return EmissiveMapTexture.getEmissiveResource(baseTexture);
		Identifier map = getProvidedTexture(context);
		// A provider that returns null disables the glow for this call instead of falling back to
		// the base-only resource.
		return map == null ? null : EmissiveMapTexture.getEmissiveResource(baseTexture, map);
	}
	
	@Override
	@SuppressWarnings("unused")
	public AzEmissiveMapLayer<K, T> withTexture(Identifier texture) {
		// The fixed texture is wrapped as a constant provider so both overloads share one path.
		return withTexture(context -> texture);
	}
	
	/**
	 * Makes this layer use a separate texture for the emissive map instead of the object's normal one.
	 * @param provider A function that provides a separate emissive map texture.
	 */
	@Override
	@SuppressWarnings("unused")
	public AzEmissiveMapLayer<K, T> withTexture(Function<AzRendererPipelineContext<K, T>, Identifier> provider) {
		super.withTexture(provider);
		// Returning this keeps the chained call typed as this subclass.
		return this;
	}
}
