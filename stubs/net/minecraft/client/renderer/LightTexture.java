// Stand-in for the host game's light texture: the packed full-bright light.
package net.minecraft.client.renderer;

public class LightTexture {

	public static final int FULL_BRIGHT = 0xF000F0;
}
