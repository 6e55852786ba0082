// Stand-in for the host game's client: hands out its resource and texture managers.
package net.minecraft.client;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {

	private static final Minecraft INSTANCE = new Minecraft();

	private final ResourceManager resourceManager = new ResourceManager();
	private final TextureManager textureManager = new TextureManager();

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public ResourceManager getResourceManager() {
		return this.resourceManager;
	}

	public TextureManager getTextureManager() {
		return this.textureManager;
	}
}
