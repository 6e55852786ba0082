// Stand-in for the host game's texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {

	private final NativeImage pixels;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.pixels = pixels;
	}

	public NativeImage getPixels() {
		return this.pixels;
	}
}
