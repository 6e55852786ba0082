package mod.azure.azurelib.animation.dispatch.command;

import java.util.List;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.AzAnimatorAccessor;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Actions queued on the animators attached to an object; an object with none attached is left alone.
 */
public final class AzCommand {

	private final List<? extends AzAction> actions;

	public AzCommand(List<? extends AzAction> actions) {
		this.actions = actions;
	}

	public void sendForEntity(Entity entity) {
		this.send(entity, null);
	}

	/** Sends to the stack's animators in {@code view}, or in every view when it is null. */
	public void sendForItem(Entity holder, ItemStack stack, @Nullable AzItemAnimatorView view) {
		this.send(stack, view);
	}

	public void sendForBlockEntity(BlockEntity blockEntity) {
		this.send(blockEntity, null);
	}

	private void send(Object target, @Nullable AzItemAnimatorView view) {
		for (AzAnimator<?> animator : AzAnimatorAccessor.get(target, view)) {
			this.actions.forEach(animator::queue);
		}
	}
}
