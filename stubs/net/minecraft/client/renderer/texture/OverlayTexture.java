// Stand-in for the host game's overlay texture: the packed "no overlay" coordinates.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {

	public static final int NO_OVERLAY = 10 << 16;
}
