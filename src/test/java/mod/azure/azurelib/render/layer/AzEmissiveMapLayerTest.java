/*
 * Renders a default drake entity with emissive map layers into a recording buffer, then inspects
 * the vertices grouped by render type and the textures the layer generates. One test checks the
 * default map beside the base texture, the extra full-bright pass, and the generated pixels for
 * both a colour and a gray map. The other checks that a layer whose texture is null draws nothing
 * and that a layer's colour reaches its vertices.
 */
package mod.azure.azurelib.render.layer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import mod.azure.azurelib.cache.texture.EmissiveMapTexture;
import mod.azure.azurelib.core.object.Color;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.simple.AzSimple;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RecordingBufferSource;
import net.minecraft.client.renderer.RecordingBufferSource.Vertex;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class AzEmissiveMapLayerTest {

	static final Identifier BASE = Identifier.fromNamespaceAndPath("test", "textures/entity/drake.png");

	/**
	 * Passes packed light 7, so any vertex drawn at full bright got its light from the layer, not
	 * from the caller.
	 */
	static Map<RenderType, List<Vertex>> draw(List<AzEmissiveMapLayer<LivingEntity, LivingEntity>> layers) {
		var buffers = new RecordingBufferSource();
		new AzEntityRenderer<>(AzSimple.<LivingEntity>entity("test", "drake").build(), layers)
			.render(new LivingEntity(new Level(true), 1, 1), 0, new PoseStack(), buffers, 7);
		return buffers.buffers();
	}

	@Test
	void drawsTheModelAgainWithTheGeneratedEmissiveTexture() {
		var drawn = draw(List.of(new AzEmissiveMapLayer<>()));
		// No texture given: the map is drake_emissive.png beside the base.
		Identifier emissive = EmissiveMapTexture.getEmissiveResource(BASE);
		Vertex base = drawn.get(RenderType.entityCutoutNoCull(BASE)).get(2);
		List<Vertex> glow = drawn.get(RenderType.entityTranslucentEmissive(emissive));
		// The glow pass repeats the base geometry: four vertices, with the third at the same z as
		// the base, but lit full bright instead of with the 7 passed to draw.
		assertArrayEquals(new float[] {4, base.z, LightTexture.FULL_BRIGHT}, new float[] {glow.size(), glow.get(2).z, glow.get(2).light});
		// Map rows: white, black, gray, half-transparent gray; the same map stored as 8-bit gray (255, 0, 128, 64) gives the same.
		for (Identifier generated : List.of(emissive, EmissiveMapTexture.getEmissiveResource(BASE, BASE.withPath("textures/entity/drake_emissive_gray.png")))) {
			var pixels = ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(generated)).getPixels();
			// Column 1 of each of the four rows is read, and the gray map must give exactly the
			// pixels the colour map gives.
			assertArrayEquals(new int[] {0xFF2800C8, 0x002828C8, 0x802850C8, 0x402878C8},
				new int[] {pixels.getPixel(1, 0), pixels.getPixel(1, 1), pixels.getPixel(1, 2), pixels.getPixel(1, 3)}, generated.getPath());
		}
	}

	@Test
	void glowNeedsATextureAndTakesItsColour() {
		// The first layer's texture function returns null, and the second uses the base texture as
		// its map. So only the base pass and one glow pass should be recorded.
		var drawn = draw(List.of(new AzEmissiveMapLayer<LivingEntity, LivingEntity>().withTexture(context -> null),
			new AzEmissiveMapLayer<LivingEntity, LivingEntity>(new Color(0x80FF0000)).withTexture(BASE)));
		assertEquals(2, drawn.size());
		Identifier emissive = EmissiveMapTexture.getEmissiveResource(BASE, BASE);
		// The colour given to the layer is written unchanged into the glow vertices, alpha
		// included.
		assertEquals(0x80FF0000, drawn.get(RenderType.entityTranslucentEmissive(emissive)).getFirst().color);
	}
}
