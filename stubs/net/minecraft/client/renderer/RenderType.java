// Stand-in for the host game's render types: a name and the texture drawn with.
package net.minecraft.client.renderer;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {

	public static RenderType entityCutoutNoCull(Identifier texture) {
		return new RenderType("entity_cutout_no_cull", texture);
	}

	public static RenderType entityTranslucentEmissive(Identifier texture) {
		return new RenderType("entity_translucent_emissive", texture);
	}

	public static RenderType eyes(Identifier texture) {
		return new RenderType("eyes", texture);
	}
}
