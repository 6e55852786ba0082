package mod.azure.azurelib.hitbox;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves right-click interactions against {@link AzHitboxRole interaction}
 * {@linkplain AzHitbox hitboxes}, within vanilla's own reach rules.
 *
 * <p>This replaces the target selection of interaction, and nothing else about
 * it. The entity is still the thing that decides whether an interaction
 * happens. This only decides which part was meant.
 */
public final class AzHitboxInteractions {

    /**
     * Throws so that the class cannot be instantiated even by reflection.
     */
    private AzHitboxInteractions() {
        throw new UnsupportedOperationException();
    }

    /**
     * The interaction hitbox that player is looking at, if any.
     *
     * <p>The range is {@link Player#entityInteractionRange()}.
     */
    public static @Nullable AzHitboxHit findLookedAt(Player player, Entity entity) {
        // A partial tick of 1.0 uses the view direction at the current tick.
        final Vec3 eye = player.getEyePosition();
        final Vec3 end = eye.add(
                player.getViewVector(1.0F).scale(player.entityInteractionRange())
        );

        // The filter applies to the single hit the raycast returns. A pickable non-interaction
        // hitbox in front therefore blocks an interaction hitbox behind it.
        return AzHitboxes.raycast(entity, eye, end, AzHitbox::isPickable)
                .filter(hit -> hit.hitbox().role() == AzHitboxRole.INTERACT)
                .orElse(null);
    }

    /**
     * Resolves {@code player}'s interaction with {@code entity}, attributing it to
     * the hitbox it was aimed at, and lets the entity decide the result.
     *
     * <p>On the server the hitbox comes from the player's interaction claim; on the
     * client it is found by a raycast along the player's view.
     *
     * @return {@link InteractionResult#PASS} when the entity holds no hitboxes, the
     * player is a spectator, or no interaction hitbox was targeted
     */
    public static InteractionResult interact(Player player, Entity entity, InteractionHand hand) {
        if (!(entity instanceof AzHitboxHolder holder) || player.isSpectator()) {
            return InteractionResult.PASS;
        }

        // The server consumes the claim validated in claimInteract. The client has no claim, so it
        // raycasts instead.
        final AzHitboxHit hit = player instanceof ServerPlayer serverPlayer
                ? AzHitboxDamageTracker.takeInteract(serverPlayer, entity)
                : findLookedAt(player, entity);
        if (hit == null) {
            return InteractionResult.PASS;
        }

        return holder.onHitboxInteract(hit, player, hand);
    }
}
