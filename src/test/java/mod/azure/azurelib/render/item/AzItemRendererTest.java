/*
 * Renders one item stack in first person and then in the default view through an AzItemRenderer
 * built from an AzSimple item config. It does this once without and once with a separate
 * first-person animator, then counts the animators left on the stack.
 */
package mod.azure.azurelib.render.item;

import static mod.azure.azurelib.animation.impl.AzItemAnimatorView.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import mod.azure.azurelib.animation.AzAnimatorAccessor;
import mod.azure.azurelib.simple.AzSimple;
import net.minecraft.client.renderer.RecordingBufferSource;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class AzItemRendererTest {

	@Test
	void firstPersonHasItsOwnAnimatorOnlyWhenConfigured() {
		var holder = new Player(new Level(true));
		for (boolean separate : new boolean[] {false, true}) {
			var builder = AzSimple.item("test", "drake").model(Identifier.fromNamespaceAndPath("test", "geo/entity/drake.geo.json"))
				.animations(Identifier.fromNamespaceAndPath("test", "animations/entity/drake.animation.json"));
			var renderer = new AzItemRenderer((separate ? builder.separateFirstPersonAnimator() : builder).build(), List.of());
			// A fresh stack each pass, so the counts come only from this pass's two renders.
			var stack = new ItemStack(1);
			renderer.render(stack, holder, FIRST_PERSON, 0, new PoseStack(), new RecordingBufferSource(), 0);
			renderer.render(stack, holder, DEFAULT, 0, new PoseStack(), new RecordingBufferSource(), 0);
			// A null view counts every animator on the stack. That is two when first person has
			// its own and one shared otherwise, while the first-person lookup finds one either
			// way.
			assertEquals(separate ? 2 : 1, AzAnimatorAccessor.get(stack, null).size());
			assertEquals(1, AzAnimatorAccessor.get(stack, FIRST_PERSON).size());
		}
	}
}
