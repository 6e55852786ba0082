/*
 * Renders the drake through AzEntityRenderer with a scale 2 AzSimple config that idles on idle
 * with no transition, once at game time 0 and again at 20. It checks the first vertex recorded for
 * the base texture's cutout render type. That vertex shows the model pose, the scale, the body yaw
 * and the entity position together, and the light passed to render comes through unchanged.
 */
package mod.azure.azurelib.render.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import mod.azure.azurelib.simple.AzSimple;
import net.minecraft.client.renderer.RecordingBufferSource;
import net.minecraft.client.renderer.RecordingBufferSource.Vertex;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class AzEntityRendererTest {

	@Test
	void drawsTheEntityPosedWithItsBaseTexture() {
		Level level = new Level(true);
		var drake = new LivingEntity(level, 1, 1);
		drake.setPos(10, 64, 5);
		drake.setOldPosAndRot();
		// Current and previous body yaw are both 90, so partial tick 0 draws at 90.
		drake.yBodyRot = drake.yBodyRotO = 90;
		var renderer = new AzEntityRenderer<>(AzSimple.<LivingEntity>entity("test", "drake").idle("idle").transition(0).scale(2).build(), List.of());
		renderer.render(drake, 0, new PoseStack(), new RecordingBufferSource(), 7);
		level.setGameTime(20);
		RecordingBufferSource buffers = new RecordingBufferSource();
		// Only the second frame's buffers are inspected.
		renderer.render(drake, 0, new PoseStack(), buffers, 7);
		// At 1 s "idle" turns the body 10 degrees about X; scale 2, body yaw 90.
		Vertex corner = buffers.buffers().get(RenderType.entityCutoutNoCull(Identifier.fromNamespaceAndPath("test", "textures/entity/drake.png"))).getFirst();
		// The normal (0.1736, 0.9848, 0) is (sin 10, cos 10, 0), the body's 10 degree tilt, and
		// the position lies around the entity at (10, 64, 5).
		assertArrayEquals(new float[] {9.5076F, 65.0868F, 4.5F, 0.1736F, 0.9848F, 0, 0, 0},
			new float[] {corner.x, corner.y, corner.z, corner.nx, corner.ny, corner.nz, corner.u, corner.v}, 1e-4F);
		// Colour -1 is opaque white with every bit set, the light is the 7 passed to render, and
		// no overlay is applied.
		assertArrayEquals(new int[] {-1, 7, OverlayTexture.NO_OVERLAY}, new int[] {corner.color, corner.light, corner.overlay});
	}
}
