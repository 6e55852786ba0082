// Stand-in for the host game's image: ARGB pixels in memory, read from PNG.
package com.mojang.blaze3d.platform;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage {

	private final int width;
	private final int height;
	private final int[] pixels;

	public NativeImage(int width, int height, boolean useCalloc) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static NativeImage read(InputStream stream) throws IOException {
		BufferedImage image = ImageIO.read(stream);
		NativeImage read = new NativeImage(image.getWidth(), image.getHeight(), false);
		if (image.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
			// Gray is read as stored, as the host reads it; getRGB would convert it through a colour space.
			Raster raster = image.getRaster();
			for (int index = 0; index < read.pixels.length; index++) {
				int x = index % read.width, y = index / read.width;
				int alpha = raster.getNumBands() > 1 ? raster.getSample(x, y, 1) : 0xFF;
				read.pixels[index] = alpha << 24 | raster.getSample(x, y, 0) * 0x010101;
			}
		} else {
			image.getRGB(0, 0, read.width, read.height, read.pixels, 0, read.width);
		}
		return read;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getPixel(int x, int y) {
		return this.pixels[y * this.width + x];
	}

	public void setPixel(int x, int y, int color) {
		this.pixels[y * this.width + x] = color;
	}
}
