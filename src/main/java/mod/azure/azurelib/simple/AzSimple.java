/*
 * Creates setup builders for entities, items and block entities from an identifier, and turns
 * play, loop and stop requests into commands that each hold one AzSimplePlayAction. Every public
 * shortcut fixes the layer, animation and mode, then calls the private send overload for its
 * target kind. Each send overload first checks that the target can be used and that the animation
 * fits the mode, and returns without sending anything if not. The class holds no state, and all of
 * its members are static.
 */
package mod.azure.azurelib.simple;

import java.util.List;

import mod.azure.azurelib.animation.dispatch.command.AzCommand;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Small convenience facade for setting up AzureLib objects and queueing standard play/loop/stop commands.
 */
public final class AzSimple {
	
	public static final String BASE_CONTROLLER = "base_controller";
	
	/**
	 * Static-only, so it is never instantiated.
	 */
	private AzSimple() {}
	
	/**
	 * Namespace and name are joined with Identifier.fromNamespaceAndPath, so ("examplemod",
	 * "drake") becomes examplemod:drake, and the builder is made by the Identifier overload.
	 */
	public static <T extends Entity> AzSimpleConfig.EntityBuilder<T> entity(String namespace, String name) {
		return entity(Identifier.fromNamespaceAndPath(namespace, name));
	}
	
	public static <T extends Entity> AzSimpleConfig.EntityBuilder<T> entity(Identifier id) {
		return new AzSimpleConfig.EntityBuilder<>(id);
	}
	
	public static AzSimpleConfig.ItemBuilder item(String namespace, String name) {
		return item(Identifier.fromNamespaceAndPath(namespace, name));
	}
	
	public static AzSimpleConfig.ItemBuilder item(Identifier id) {
		return new AzSimpleConfig.ItemBuilder(id);
	}
	
	public static <T extends BlockEntity> AzSimpleConfig.BlockBuilder<T> block(String namespace, String name) {
		return block(Identifier.fromNamespaceAndPath(namespace, name));
	}
	
	public static <T extends BlockEntity> AzSimpleConfig.BlockBuilder<T> block(Identifier id) {
		return new AzSimpleConfig.BlockBuilder<>(id);
	}
	
	/**
	 * The layer and animation are passed to the action unchanged, nulls included, so one command
	 * always carries exactly one action.
	 */
	public static AzCommand command(@Nullable String layer, @Nullable String animation, AzSimplePlayMode mode) {
		return new AzCommand(List.of(new AzSimplePlayAction(layer, animation, mode)));
	}
	
	public static void play(Entity entity, String animation) {
		send(entity, null, animation, AzSimplePlayMode.PLAY);
	}
	
	public static void loop(Entity entity, String animation) {
		send(entity, null, animation, AzSimplePlayMode.LOOP);
	}
	
	/**
	 * The animation is null here, and isValid accepts that only because the mode is STOP.
	 */
	public static void stop(Entity entity) {
		send(entity, null, null, AzSimplePlayMode.STOP);
	}
	
	public static void playOnLayer(Entity entity, String layer, String animation) {
		send(entity, layer, animation, AzSimplePlayMode.PLAY);
	}
	
	public static void loopOnLayer(Entity entity, String layer, String animation) {
		send(entity, layer, animation, AzSimplePlayMode.LOOP);
	}
	
	public static void stopLayer(Entity entity, String layer) {
		send(entity, layer, null, AzSimplePlayMode.STOP);
	}
	
	/**
	 * A null entity or an invalid animation makes this return quietly instead of throwing, and the
	 * same rule holds for every entity shortcut above.
	 */
	private static void send(@Nullable Entity entity, @Nullable String layer, @Nullable String animation, AzSimplePlayMode mode) {
		if (entity == null || !isValid(animation, mode))
			return;
		command(layer, animation, mode).sendForEntity(entity);
	}
	
	public static void play(ItemStack stack, Entity holder, String animation) {
		send(stack, holder, null, animation, AzSimplePlayMode.PLAY, null);
	}
	
	public static void loop(ItemStack stack, Entity holder, String animation) {
		send(stack, holder, null, animation, AzSimplePlayMode.LOOP, null);
	}
	
	public static void stop(ItemStack stack, Entity holder) {
		send(stack, holder, null, null, AzSimplePlayMode.STOP, null);
	}
	
	public static void play(ItemStack stack, Entity holder, String animation, AzItemAnimatorView view) {
		send(stack, holder, null, animation, AzSimplePlayMode.PLAY, view);
	}
	
	/**
	 * First-person play uses the FIRST_PERSON view, third-person play uses DEFAULT, and the other
	 * item shortcuts pass a null view.
	 */
	public static void playFirstPerson(ItemStack stack, Entity holder, String animation) {
		play(stack, holder, animation, AzItemAnimatorView.FIRST_PERSON);
	}
	
	public static void playThirdPerson(ItemStack stack, Entity holder, String animation) {
		play(stack, holder, animation, AzItemAnimatorView.DEFAULT);
	}
	
	public static void playOnLayer(ItemStack stack, Entity holder, String layer, String animation) {
		send(stack, holder, layer, animation, AzSimplePlayMode.PLAY, null);
	}
	
	/**
	 * Beyond the animation check, the stack must be non-null and not empty and the holder must be
	 * non-null, because the command is sent through the holder together with the stack.
	 */
	private static void send(@Nullable ItemStack stack, @Nullable Entity holder, @Nullable String layer, @Nullable String animation, AzSimplePlayMode mode, @Nullable AzItemAnimatorView view) {
		if (stack == null || stack.isEmpty() || holder == null || !isValid(animation, mode))
			return;
		command(layer, animation, mode).sendForItem(holder, stack, view);
	}
	
	public static void play(BlockEntity blockEntity, String animation) {
		send(blockEntity, null, animation, AzSimplePlayMode.PLAY);
	}
	
	public static void loop(BlockEntity blockEntity, String animation) {
		send(blockEntity, null, animation, AzSimplePlayMode.LOOP);
	}
	
	public static void stop(BlockEntity blockEntity) {
		send(blockEntity, null, null, AzSimplePlayMode.STOP);
	}
	
	public static void playOnLayer(BlockEntity blockEntity, String layer, String animation) {
		send(blockEntity, layer, animation, AzSimplePlayMode.PLAY);
	}
	
	/**
	 * A block entity whose getLevel() is null is skipped, so one that is not in a level never
	 * receives a command.
	 */
	private static void send(@Nullable BlockEntity blockEntity, @Nullable String layer, @Nullable String animation, AzSimplePlayMode mode) {
		if (blockEntity == null || blockEntity.getLevel() == null || !isValid(animation, mode))
			return;
		command(layer, animation, mode).sendForBlockEntity(blockEntity);
	}
	
	/**
	 * && binds tighter than ||, so STOP always passes, while other modes need a non-empty name:
	 * PLAY with "" gives false, and STOP with null gives true.
	 */
	private static boolean isValid(@Nullable String animation, AzSimplePlayMode mode) {
		return mode == AzSimplePlayMode.STOP || animation != null && !animation.isEmpty();
	}
}
