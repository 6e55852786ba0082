package mod.azure.azurelib.hitbox;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Marks an entity as holding {@linkplain AzHitbox hitboxes} and controls how
 * they interact with the rest of the world: damage, interaction and collision.
 */
public interface AzHitboxHolder {

    /**
     * The set of {@linkplain AzHitbox hitboxes} defined on this entity.
     */
    AzHitboxSet getHitboxSet();

    /**
     * Called on the server when a {@linkplain AzHitbox hitbox} is struck, to
     * decide how much damage to apply.
     *
     * <p>By default the amount is scaled by the hitbox's damage multiplier.
     *
     * @param hit the struck hitbox
     * @param source the incoming damage source
     * @param amount the incoming damage
     * @return the damage to actually apply
     */
    default float onHitboxHit(AzHitboxHit hit, DamageSource source, float amount) {
        // For example, 6.0 incoming damage with a multiplier of 1.5 applies 9.0. A multiplier of 0
        // cancels the damage entirely.
        return amount * hit.hitbox().damageMultiplier();
    }

    /**
     * Called after a hit on a {@linkplain AzHitbox hitbox} has been applied.
     *
     * @param hit the struck hitbox
     * @param source the incoming damage source
     * @param amount the damage actually applied
     */
    default void onHitboxDamaged(AzHitboxHit hit, DamageSource source, float amount) {
    }

    /**
     * Called when a player interacts with a {@linkplain AzHitbox hitbox} of the
     * {@link AzHitboxRole#INTERACT interaction} role. Use this to let players
     * interact with specific hitboxes.
     * <p>
     * Returns {@link InteractionResult#PASS} by default, so hitbox interaction
     * is opt-in.
     *
     * @param hit the hitbox the player targeted
     * @param player the interacting player
     * @param hand the hand used
     * @return the result of the interaction
     */
    default InteractionResult onHitboxInteract(AzHitboxHit hit, Player player, InteractionHand hand) {
        // Interactions resolves an unhandled hitbox to the same PASS it returns when no hitbox was
        // targeted.
        return InteractionResult.PASS;
    }

    /**
     * Whether {@code hitbox} is active. Defaults to {@code true}.
     *
     * @param hitbox the hitbox in question
     * @return {@code true} if the hitbox is active, {@code false} otherwise
     */
    default boolean isHitboxEnabled(AzHitbox hitbox) {
        return true;
    }

    /**
     * Whether an otherwise eligible mover should collide with {@code hitbox}.
     *
     * <p>This is consulted together with the hitbox's collider: the hitbox must be
     * a collider, and this method must agree. The default is {@code true}, so
     * marking a hitbox as a collider is enough for every mover. Override only to
     * narrow that.
     *
     * @param hitbox the collider being tested
     * @param mover  the entity moving against it
     * @return {@code true} if {@code mover} collides with {@code hitbox}
     */
    default boolean canCollideWithHitbox(AzHitbox hitbox, Entity mover) {
        // Also consulted when picking the riders a moving collider carries, so returning false
        // stops both collision and carrying for that mover.
        return true;
    }

    /**
     * Whether entities carried on {@code hitbox} have their facing turned along
     * with it when it rotates. Default {@code true}.
     *
     * @param hitbox the rotating hitbox they are standing on
     * @return {@code true} to turn their facing with the rotation, {@code false} to leave it
     */
    default boolean shouldRotateHitboxRiders(AzHitbox hitbox) {
        // When false, the turn is treated as zero. Riders then keep their facing and are only
        // translated, not swung around the center.
        return true;
    }
}
