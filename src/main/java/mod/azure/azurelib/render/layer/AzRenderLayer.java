package mod.azure.azurelib.render.layer;

import mod.azure.azurelib.render.AzRendererPipelineContext;

/**
 * Drawn after an object's model, with the same pose.
 */
public interface AzRenderLayer<K, T> {

	void render(AzRendererPipelineContext<K, T> context);
}
