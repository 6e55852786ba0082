/*
 * Tests damage scaling and interaction for the Drake holder, whose hitboxes are listed as head
 * (index 0), body (1) and pouch (2). On a server, a player first claims a hitbox with claimMelee
 * or claimInteract, or a projectile's hit is stored with recordProjectileHit. applyHurt then
 * returns the damage scaled by that hitbox, and takeAccepted hands the accepted hit out once. On a
 * client, AzHitboxInteractions raycasts the posed boxes instead. The tests place players with at
 * and deal damage with hurt, then check when a claim is honoured and when the damage is left as
 * given.
 */
package mod.azure.azurelib.hitbox;

import static mod.azure.azurelib.hitbox.AzHitboxDamageTracker.*;
import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static net.minecraft.world.InteractionResult.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import mod.azure.azurelib.simple.AzSimple;
import mod.azure.azurelib.simple.AzSimpleAnimator;
import mod.azure.azurelib.simple.AzSimpleConfig;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A 0.5 wide, 1 high holder over the drake model: a head (x2), a body and an interaction pouch on its right flank (+x). */
class Drake extends LivingEntity implements AzHitboxHolder {
	/**
	 * Config that pose() hands to AzSimpleAnimator; the platform tests replace it with a scale 2
	 * config before posing.
	 */
	AzSimpleConfig<Drake> config = AzSimple.<Drake>entity("test", "drake").build();
	/**
	 * Hitbox set the holder reports, whose list order gives the indices that claims and hits refer
	 * to; the platform tests replace it with two platform halves.
	 */
	AzHitboxSet set;
	/**
	 * The one hitbox isHitboxEnabled refuses; null leaves every box enabled.
	 */
	AzHitbox disabled;
	/**
	 * Last hit passed to onHitboxInteract, null until an interaction reaches the holder.
	 */
	AzHitboxHit interacted;
	/**
	 * Returned for every hitbox by shouldRotateHitboxRiders; when false, a carried rider is moved
	 * but keeps its yaw.
	 */
	boolean rotateRiders = true;

	Drake(Level level, AzHitboxCollider body) {
		super(level, 0.5F, 1);
		// The head, whose factor 2 the tests see double the damage; the body, with the caller's
		// collider; and an INTERACT box at x 8 to 10, just past the body's edge on the +x flank.
		// The last two are both named body, so tests tell them apart by index.
		this.set = new AzHitboxSet(List.of(new AzHitbox("head", new AABB(-3, 9, -14, 3, 15, -8), AzHitboxRole.COMBAT, 2, true, AzHitboxCollider.NONE),
			new AzHitbox("body", new AABB(-8, 0, -8, 8, 8, 8), AzHitboxRole.COMBAT, 1, true, body),
			new AzHitbox("body", new AABB(8, 2, -2, 10, 6, 2), AzHitboxRole.INTERACT, 1, true, AzHitboxCollider.NONE)));
	}

	/** The pose pass at the current game time, as the host's server tick makes it. */
	void pose() {
		// Poses at the level's current game time, which the raycast and platform tests rely on;
		// melee claims on an unposed drake still work.
		AzSimpleAnimator.pose(this, this.config, level().getGameTime());
	}

	public AzHitboxSet getHitboxSet() { return this.set; }
	public boolean isHitboxEnabled(AzHitbox hitbox) { return hitbox != this.disabled; }
	public boolean shouldRotateHitboxRiders(AzHitbox hitbox) { return this.rotateRiders; }
	/**
	 * Accepts every interaction, so a PASS from AzHitboxInteractions means the holder was never
	 * reached.
	 */
	public InteractionResult onHitboxInteract(AzHitboxHit hit, Player player, InteractionHand hand) {
		this.interacted = hit;
		return SUCCESS;
	}
}

class AzHitboxDamageTest {

	/**
	 * Sets the feet 1.62 below eyeY so the eye sits at eyeY. Yaw 180 faces -z toward the drake
	 * from z 2; yaw 90 faces -x from x 3.
	 */
	static <P extends Player> P at(P player, double x, double eyeY, double z, float yRot) {
		player.setPos(x, eyeY - 1.62, z);
		player.setYRot(yRot);
		return player;
	}

	/**
	 * Six damage with the player as both direct and causing entity: 6 back means nothing scaled
	 * it, 12 means the head's factor 2 applied.
	 */
	static float hurt(LivingEntity target, Player player) {
		return applyHurt(target, new DamageSource(player, player), 6);
	}

	@Test
	void meleeClaimScalesDamageOnceOnUnposedServer() {
		ServerLevel level = new ServerLevel();
		Drake drake = new Drake(level, AzHitboxCollider.NONE);
		ServerPlayer player = at(new ServerPlayer(level), 0, 0.8, 2, 180);
		claimMelee(player, drake, 0);
		DamageSource source = new DamageSource(player, player);
		assertEquals(12, applyHurt(drake, source, 6));
		// The accepted hit is handed out once; the second take finds nothing.
		assertEquals(0, takeAccepted(drake, source).index());
		assertNull(takeAccepted(drake, source));
	}

	@Test
	void projectileHitOnPosedHeadScalesDamage() {
		ServerLevel level = new ServerLevel();
		Drake drake = new Drake(level, AzHitboxCollider.NONE);
		drake.pose();
		// Posed at game time 0, then the clock moves to 1; the recorded hit still doubles 4 to 8.
		level.setGameTime(1);
		Entity arrow = new Entity(level, 0.5F, 0.5F);
		// A ray along -z at height 1.04 through the posed drake meets the head first.
		AzHitboxHit hit = AzHitboxes.raycast(drake, new Vec3(0, 1.04, 3), new Vec3(0, 1.04, -3), AzHitbox::isPickable).orElseThrow();
		assertEquals(0, hit.index());
		recordProjectileHit(arrow, hit);
		// The arrow is the direct entity and there is no causing entity; the hit recorded for that
		// arrow still scales the damage.
		assertEquals(8, applyHurt(drake, new DamageSource(arrow, null), 4));
	}

	@Test
	void interactionReachesHolderByRaycastOnClientAndClaimOnServer() {
		Level client = new Level(true);
		Drake drake = new Drake(client, AzHitboxCollider.NONE);
		drake.pose();
		// From x 3, looking along -x at height 0.25, the client ray meets the +x pouch first.
		assertEquals(SUCCESS, AzHitboxInteractions.interact(at(new Player(client), 3, 0.25, 0, 90), drake, MAIN_HAND));
		assertEquals(2, drake.interacted.index());

		ServerLevel level = new ServerLevel();
		Drake serverDrake = new Drake(level, AzHitboxCollider.NONE);
		ServerPlayer player = at(new ServerPlayer(level), 3, 0.25, 0, 90);
		// On the server, the same interaction goes through the claim for index 2.
		claimInteract(player, serverDrake, 2);
		assertEquals(SUCCESS, AzHitboxInteractions.interact(player, serverDrake, MAIN_HAND));
		assertEquals(2, serverDrake.interacted.index());
	}

	@Test
	void pickableBodyInFrontBlocksPouchBehind() {
		Level client = new Level(true);
		Drake drake = new Drake(client, AzHitboxCollider.NONE);
		drake.pose();
		// From x -3, looking along +x, the ray reaches the body before the pouch, and the pickable
		// body stops it.
		assertEquals(PASS, AzHitboxInteractions.interact(at(new Player(client), -3, 0.25, 0, -90), drake, MAIN_HAND));
		assertNull(drake.interacted);
	}

	@Test
	void refusedStaleAndMismatchedClaimsLeaveDamageUnscaled() {
		ServerLevel level = new ServerLevel();
		Drake drake = new Drake(level, AzHitboxCollider.NONE);
		Drake other = new Drake(level, AzHitboxCollider.NONE);
		ServerPlayer player = at(new ServerPlayer(level), 0, 0.8, 2, 180);
		// -1 and 3 fall outside the three boxes, and 2 is the INTERACT pouch, so none of these
		// melee claims scales damage.
		for (int index : new int[] { -1, 3, 2 }) {
			claimMelee(player, drake, index);
			assertEquals(6, hurt(drake, player), "index " + index);
		}
		// The head is disabled only while the claim is made, and the claim stays refused after it
		// is enabled again.
		drake.disabled = drake.set.get(0);
		claimMelee(player, drake, 0);
		drake.disabled = null;
		assertEquals(6, hurt(drake, player));
		// Same line of sight from z 7, five blocks further back: the claim is refused.
		ServerPlayer far = at(new ServerPlayer(level), 0, 0.8, 7, 180);
		claimMelee(far, drake, 0);
		assertEquals(6, hurt(drake, far));
		// A claim on another drake leaves this drake's damage as given, yet still scales the other
		// one.
		claimMelee(player, other, 0);
		assertEquals(6, hurt(drake, player));
		assertEquals(12, hurt(other, player));
		claimMelee(player, drake, 0);
		// Two ticks pass between the claim and the hurt, and the claim no longer counts.
		level.setGameTime(2);
		assertEquals(6, hurt(drake, player));
	}

	@Test
	void takeAcceptedRefusedForInvulnerableTarget() {
		ServerLevel level = new ServerLevel();
		Drake drake = new Drake(level, AzHitboxCollider.NONE);
		ServerPlayer player = at(new ServerPlayer(level), 0, 0.8, 2, 180);
		drake.setInvulnerable(true);
		claimMelee(player, drake, 1);
		DamageSource source = new DamageSource(player, player);
		// The hurt is run against the invulnerable drake, yet no accepted hit can be taken
		// afterwards.
		applyHurt(drake, source, 6);
		assertNull(takeAccepted(drake, source));
	}

	@Test
	void orientedBoxClipsClampsAndMeasuresInItsOwnFrame() {
		// Long along its x axis, turned 90 degrees about z: 1 x 4 x 1 in the world.
		AzOrientedBox box = AzOrientedBox.of(0, 0, 0, 2, 0.5, 0.5, 0, 0, Math.sqrt(0.5), Math.sqrt(0.5));
		// Along y 1, the ray enters the 1-wide world box at x -0.5: (-0.5 + 2) / 4 = 0.375 of the
		// way.
		assertEquals(0.375, box.clipFraction(new Vec3(-2, 1, 0), new Vec3(2, 1, 0), true), 1e-9);
		// y 3 is above the half-height of 2, so the ray misses and a negative fraction comes back.
		assertTrue(box.clipFraction(new Vec3(-2, 3, 0), new Vec3(2, 3, 0), true) < 0);
		// The segment ends at x -1, short of the box face at -0.5.
		assertTrue(box.clipFraction(new Vec3(-2, 1, 0), new Vec3(-1, 1, 0), true) < 0);
		// When the ray starts inside the box, the flag decides the result: true gives fraction 0,
		// false gives a miss.
		assertEquals(0, box.clipFraction(Vec3.ZERO, new Vec3(2, 0, 0), true));
		assertTrue(box.clipFraction(Vec3.ZERO, new Vec3(2, 0, 0), false) < 0);
		Vec3 closest = box.closestPoint(new Vec3(3, 3, 0));
		assertEquals(0.5, closest.x, 1e-9);
		assertEquals(2, closest.y, 1e-9);
		// (3, 3, 0) clamps to (0.5, 2, 0), so the squared distance is 2.5 squared plus 1 squared,
		// which is 7.25.
		assertEquals(7.25, box.distanceToSqr(new Vec3(3, 3, 0)), 1e-9);
	}
}
