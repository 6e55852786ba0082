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

	/** As in the host, never null: an unknown id gets a plain texture of that resource, registered under it. */
	public AbstractTexture getTexture(Identifier id) {
		return this.textures.computeIfAbsent(id, key -> new AbstractTexture() {});
	}
}
