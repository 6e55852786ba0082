package mod.azure.azurelib.cache.texture;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Emissive textures generated from a base texture and a grayscale emissive map: each pixel keeps the base colour,
 * its alpha scaled by the map's brightness and alpha there. Each one is generated once and registered with the
 * host's texture manager.
 */
public final class EmissiveMapTexture {

	/** The ids generated so far: the host's texture manager answers every id, making a plain texture for one it lacks. */
	private static final Set<Identifier> GENERATED = ConcurrentHashMap.newKeySet();

	private EmissiveMapTexture() {}

	/**
	 * The emissive texture of {@code base} with the map beside it: the base texture's path with {@code _emissive}
	 * before its {@code .png} extension (e.g. {@code textures/entity/drake_emissive.png}).
	 */
	public static Identifier getEmissiveResource(Identifier base) {
		return getEmissiveResource(base, base.withPath(base.getPath().replaceFirst("\\.png$", "") + "_emissive.png"));
	}

	/**
	 * The emissive texture of {@code base} with the emissive map {@code map}.
	 */
	public static Identifier getEmissiveResource(Identifier base, Identifier map) {
		Identifier id = base.withPath(base.getPath() + "/emissive/" + map.getNamespace() + "/" + map.getPath());
		if (!GENERATED.contains(id)) {
			NativeImage image = read(base);
			NativeImage mask = read(map);
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					// A map of another size is sampled at the same relative place.
					int glow = mask.getPixel(x * mask.getWidth() / image.getWidth(), y * mask.getHeight() / image.getHeight());
					int brightness = ((glow >> 16 & 0xFF) + (glow >> 8 & 0xFF) + (glow & 0xFF)) / 3;
					int pixel = image.getPixel(x, y);
					int alpha = Math.round((pixel >>> 24) * brightness / 255F * (glow >>> 24) / 255F);
					image.setPixel(x, y, alpha << 24 | pixel & 0xFFFFFF);
				}
			}
			Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
			GENERATED.add(id);
		}
		return id;
	}

	private static NativeImage read(Identifier texture) {
		try (InputStream stream = Minecraft.getInstance().getResourceManager().open(texture)) {
			return NativeImage.read(stream);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read " + texture, e);
		}
	}
}
