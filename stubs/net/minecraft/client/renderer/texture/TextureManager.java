// Stand-in for the host game's texture manager: a plain registry of textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {

	private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

	public void register(Identifier id, AbstractTexture texture) {
		this.textures.put(id, texture);
	}

	public AbstractTexture getTexture(Identifier id) {
		return this.textures.get(id);
	}
}
