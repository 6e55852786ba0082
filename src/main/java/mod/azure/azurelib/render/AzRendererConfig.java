package mod.azure.azurelib.render;

import mod.azure.azurelib.simple.AzSimpleConfig;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * What a renderer pipeline reads of an object's simple config.
 */
public record AzRendererConfig<K, T>(AzSimpleConfig<T> simple) {

	/**
	 * The base texture of {@code animatable} drawn for {@code entity}; a simple config's texture depends on the
	 * object alone.
	 */
	public Identifier textureLocation(@Nullable Entity entity, T animatable) {
		return this.simple.textureLocation(animatable);
	}
}
