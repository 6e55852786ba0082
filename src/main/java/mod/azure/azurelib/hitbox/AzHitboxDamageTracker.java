package mod.azure.azurelib.hitbox;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Records the {@linkplain AzHitbox hitbox} that a source entity claims to have
 * struck, so that damage and interactions can be resolved against the
 * target's hitboxes.
 *
 * <p>Melee and interaction claims are reported per player; projectile hits are
 * recorded per projectile. A claim is consumed by the first matching damage or
 * interaction and expires after one tick.
 */
public final class AzHitboxDamageTracker {

    /**
     * Extra reach allowed beyond the player's interaction range when a claim is
     * validated.
     */
    private static final double CLAIM_TOLERANCE = 1.5;

    /**
     * Weak keys let a discarded player drop its claim without cleanup. Each player holds at most
     * one melee claim, and a newer claim replaces the older one.
     */
    private static final Map<ServerPlayer, Claim> MELEE_CLAIMS = new WeakHashMap<>();

    private static final Map<ServerPlayer, Claim> INTERACT_CLAIMS = new WeakHashMap<>();

    /**
     * One claim per projectile. A later hit by the same projectile overwrites the earlier claim
     * before it is consumed.
     */
    private static final Map<Entity, Claim> PROJECTILE_CLAIMS = new WeakHashMap<>();

    /**
     * Throws so that the class cannot be instantiated even by reflection.
     */
    private AzHitboxDamageTracker() {
        throw new UnsupportedOperationException();
    }

    /**
     * Claims the hitbox a melee attack connected with. Invalid claims are
     * discarded.
     */
    public static void claimMelee(ServerPlayer player, Entity target, int hitboxIndex) {
        final Claim claim = validateClaim(player, target, hitboxIndex, AzHitboxRole.COMBAT);
        if (claim != null) {
            MELEE_CLAIMS.put(player, claim);
        }
    }

    /**
     * Claims the hitbox a player targeted for interaction. Only a hitbox with the
     * {@link AzHitboxRole#INTERACT interaction} role can be claimed.
     */
    public static void claimInteract(ServerPlayer player, Entity target, int hitboxIndex) {
        final Claim claim = validateClaim(player, target, hitboxIndex, AzHitboxRole.INTERACT);
        if (claim != null) {
            INTERACT_CLAIMS.put(player, claim);
        }
    }

    private static @Nullable Claim validateClaim(
            ServerPlayer player,
            Entity target,
            int hitboxIndex,
            AzHitboxRole role
    ) {
        final AzHitboxState state = AzHitboxes.getOrCreateState(target);
        // The index is range-checked before set().get(), so a bad index is rejected instead of
        // throwing. The role must match exactly, so an interaction hitbox can never be claimed for
        // melee, or the other way round.
        if (state == null
                || hitboxIndex < 0
                || hitboxIndex >= state.size()
                || state.set().get(hitboxIndex).role() != role
                || !state.isEnabled(target, hitboxIndex)) {

            return null;
        }

        final Vec3 eye = player.getEyePosition();
        // Compared squared below. For example, an interaction range of 3.0 gives a reach of 4.5
        // and a limit of 20.25.
        final double reach = player.entityInteractionRange() + CLAIM_TOLERANCE;

        final Vec3 location;
        final long gameTime = target.level().getGameTime();
        if (state.isLive(gameTime)) {
            final AzOrientedBox box = state.worldBoxes(target)[hitboxIndex];
            if (box == null || box.distanceToSqr(eye) > reach * reach) {
                return null;
            }

            // The ray runs one block past the reach, so a box whose surface lies right at the
            // reach still yields an entry fraction.
            final Vec3 end = eye.add(
                    player.getViewVector(1.0F).scale(reach + 1.0)
            );

            final double entry = box.clipFraction(
                    eye,
                    end,
                    true
            );

            // A negative fraction means the view ray misses the box. The claim is still kept,
            // placed at the box point nearest the eye, because the distance check has already
            // passed.
            location = entry >= 0.0
                    ? eye.add(end.subtract(eye).scale(entry))
                    : box.closestPoint(eye);

        } else {
            // Without live geometry the exact box cannot be checked, so only the
            // reach to the entity's bounds inflated by the hitboxes' maximum reach is.
            final double maxReach = state.set().resolveMaxReach(target);
            final AzOrientedBox area = AzOrientedBox.of(
                    target.getBoundingBox().inflate(maxReach)
            );

            if (area.distanceToSqr(eye) > reach * reach) {
                return null;
            }

            // Only the bounding-box center is known here, not a point on the hitbox.
            location = target.getBoundingBox().getCenter();
        }

        return new Claim(
                target.getId(),
                hitboxIndex,
                location,
                gameTime
        );
    }

    /**
     * Records the hitbox a projectile entered. Damage with that projectile as its
     * direct source resolves against it.
     */
    public static void recordProjectileHit(Entity projectile, AzHitboxHit hit) {
        // Unlike player claims, this is not checked for role, reach or enabled state. Those checks
        // happen only when the claim is taken in toHit.
        PROJECTILE_CLAIMS.put(projectile, new Claim(
                hit.entity().getId(),
                hit.index(),
                hit.location(),
                projectile.level().getGameTime()
        ));
    }

    /**
     * Resolves incoming damage to {@code target} against its hitboxes and lets the
     * holder adjust the amount.
     *
     * <p>Returns {@code amount} unchanged for an entity that does not define
     * hitboxes, or when no hitbox could be resolved.
     */
    public static float applyHurt(LivingEntity target, DamageSource source, float amount) {
        if (!(target instanceof AzHitboxHolder holder)) {
            return amount;
        }

        final AzHitboxHit hit = resolveDamage(target, source);
        if (hit == null) {
            return amount;
        }

        // With no state, the hit still reaches the holder, but nothing is left for takeAccepted to
        // find.
        final AzHitboxState state = AzHitboxes.getState(target);
        if (state != null) {
            state.lastHit = hit;
            state.lastHitTime = target.level().getGameTime();
            // Held until takeAccepted is called for the same source.
            state.pendingHit = hit;
            state.pendingSource = source;
        }

        return holder.onHitboxHit(hit, source, amount);
    }

    /**
     * Takes the hit that {@link #applyHurt(LivingEntity, DamageSource, float)}
     * recorded for {@code source}. Returns {@code null} if no hit was recorded for
     * that source, or if the target is invulnerable to it.
     */
    public static @Nullable AzHitboxHit takeAccepted(LivingEntity target, DamageSource source) {
        final AzHitboxState state = AzHitboxes.getState(target);
        // The source is compared by identity, so only the same DamageSource instance passed to
        // applyHurt matches.
        if (state == null || state.pendingHit == null || state.pendingSource != source) {
            return null;
        }

        final AzHitboxHit consumed = state.pendingHit;
        // Cleared before the invulnerability check, so a pending hit is taken exactly once
        // whatever the outcome.
        state.pendingHit = null;
        state.pendingSource = null;

        // The cast assumes the target is in a server level.
        return target.isInvulnerableTo((ServerLevel) target.level(), source)
                ? null
                : consumed;
    }

    /**
     * Resolves an interaction target reported by {@code player}.
     *
     * @return the hit, or {@code null} when there is no fresh claim for
     * {@code target} or the claimed hitbox is no longer enabled.
     */
    public static @Nullable AzHitboxHit takeInteract(ServerPlayer player, Entity target) {
        final Claim claim = take(INTERACT_CLAIMS, player, target, target.level().getGameTime());
        return claim == null ? null : toHit(target, claim);
    }

    private static @Nullable AzHitboxHit resolveDamage(Entity target, DamageSource source) {
        final Entity direct = source.getDirectEntity();
        if (direct == null) {
            return null;
        }

        final long gameTime = target.level().getGameTime();
        Claim claim = null;

        // A melee claim counts only when the player is both the direct and the causing entity.
        // Anything else falls through to the projectile claims, keyed by the direct entity.
        if (direct instanceof ServerPlayer player && source.getEntity() == player) {
            claim = take(MELEE_CLAIMS, player, target, gameTime);
        }

        if (claim == null) {
            claim = take(PROJECTILE_CLAIMS, direct, target, gameTime);
        }

        return claim == null ? null : toHit(target, claim);
    }

    private static @Nullable AzHitboxHit toHit(Entity target, Claim claim) {
        final AzHitboxState state = AzHitboxes.getState(target);
        // Checked again at take time, because the set's size or the hitbox's enabled state may
        // have changed since the claim was made.
        if (state == null
                || claim.index >= state.size()
                || !state.isEnabled(target, claim.index)) {
            return null;
        }

        final long gameTime = target.level().getGameTime();
        AzOrientedBox box = state.isLive(gameTime)
                ? state.worldBoxes(target)[claim.index]
                : null;

        // Without live geometry the hit still carries a non-null box, a degenerate one at the
        // claimed location.
        if (box == null) {
            // A zero-sized box at the claimed location.
            box = AzOrientedBox.of(
                    claim.location.x, claim.location.y, claim.location.z,
                    0.0, 0.0, 0.0,
                    0.0, 0.0, 0.0,
                    1.0
            );
        }

        return new AzHitboxHit(
                target,
                state.set().get(claim.index),
                claim.index,
                box,
                claim.location
        );
    }

    private static <K> @Nullable Claim take(
            Map<K, Claim> claims,
            K actor,
            Entity target,
            long gameTime
    ) {
        final Claim claim = claims.get(actor);
        // A claim naming a different target is left in place for that target. A matching claim is
        // removed even when it turns out stale.
        if (claim == null || claim.targetId != target.getId()) {
            return null;
        }
        claims.remove(actor);

        // The claim is fresh when made this tick or the one before. For example, a claim at tick
        // 100 is accepted at 100 or 101 and dropped at 102.
        return gameTime - claim.time <= 1L ? claim : null;
    }

    private record Claim(
            int targetId,
            int index,
            Vec3 location,
            long time
    ) {

    }
}
