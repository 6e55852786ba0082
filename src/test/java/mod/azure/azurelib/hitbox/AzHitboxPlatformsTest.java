/*
 * Tests hitboxes with PLATFORM or SOLID colliders as surfaces that other entities collide with,
 * stand on and ride. Each tick runs in the order of a host tick: advance game time, save the old
 * position and rotation, move and turn the drake, pose it, then call tickPlatform to carry what
 * stands on the posed boxes. appendColliders, resolveStanding, blocksFall and isSupported are then
 * queried for a single mover against those boxes.
 */
package mod.azure.azurelib.hitbox;

import static mod.azure.azurelib.hitbox.AzHitboxPlatforms.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import mod.azure.azurelib.simple.AzSimple;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The drake's body is a 1 x 0.5 x 1 collider, wider than the drake, with its top at y + 0.5. */
class AzHitboxPlatformsTest {

	/**
	 * A 0.4 downward move, passed to resolveStanding as both the requested and the original
	 * movement; a refused lift returns this same instance.
	 */
	static final Vec3 DOWN = new Vec3(0, -0.4, 0);

	/** One host tick: the drake moves and turns, its animator poses it, then the platform carries. */
	static void tick(Drake drake, double x, double y, float yaw) {
		// Game time advances first, so pose() samples the new tick.
		drake.level().setGameTime(drake.level().getGameTime() + 1);
		drake.setOldPosAndRot();
		drake.setPos(x, y, 0);
		drake.setYBodyRot(yaw);
		drake.pose();
		tickPlatform(drake);
	}

	static <E extends Entity> E at(E entity, double x, double y) {
		entity.setPos(x, y, 0);
		entity.setOnGround(true);
		return entity;
	}

	static Drake platform(Level level, AzHitboxCollider body) {
		Drake drake = new Drake(level, body);
		// One tick at the origin gives the drake a posed state before any rider is placed.
		tick(drake, 0, 0, 0);
		return drake;
	}

	@Test
	void platformBlocksAndHoldsMover() {
		Level level = new Level(true);
		platform(level, AzHitboxCollider.PLATFORM);
		LocalPlayer player = at(new LocalPlayer(level), 0.6, 0.7);
		AABB fall = player.getBoundingBox().expandTowards(0, -0.4, 0);
		// At x 0.6 the player is past the drake's 0.25 half-width but over the 1-wide collider,
		// whose top at 0.5 is appended.
		assertEquals(0.5, appendColliders(player, fall, List.of()).get(0).bounds().maxY, 1e-6);
		// Falling 0.4 from 0.7 stops on the top at 0.5, so only -0.2 of the move remains.
		assertEquals(-0.2, resolveStanding(player, DOWN, DOWN).y, 1e-6);
		assertTrue(blocksFall(player, fall));
		assertTrue(isSupported(at(player, 0.6, 0.5)));
		// At the config's scale 2 the top is drawn, and stood on, at y + 1.
		Drake large = new Drake(new Level(true), AzHitboxCollider.PLATFORM);
		large.config = AzSimple.<Drake>entity("test", "drake").scale(2).build();
		tick(large, 0, 0, 0);
		LocalPlayer high = at(new LocalPlayer(large.level()), 0.6, 1.2);
		assertEquals(1, appendColliders(high, high.getBoundingBox().expandTowards(0, -0.4, 0), List.of()).get(0).bounds().maxY, 1e-6);
		// Turned 30 degrees, the scaled box turns as the drawn cube does.
		tick(large, 0, 0, 30);
		Vec3 axis = AzHitboxes.getLiveState(large).worldBoxes(large)[1].axisX();
		// A 30 degree body yaw turns the box's x axis to x -cos 30 and z -0.5.
		assertEquals(-Math.cos(Math.PI / 6), axis.x, 1e-5);
		assertEquals(-0.5, axis.z, 1e-5);
	}

	@Test
	void movingTurningPlatformCarriesLocalPlayer() {
		Level level = new Level(true);
		Drake drake = platform(level, AzHitboxCollider.PLATFORM);
		LocalPlayer player = at(new LocalPlayer(level), 0.25, 0.5);
		tick(drake, 0.5, 0, 30);
		// A rider 0.25 out on +x, with the drake turned 30 degrees and shifted 0.5, ends at x 0.5
		// + 0.25 cos 30 and z 0.25 sin 30 = 0.125, and gains 30 degrees of yaw.
		assertEquals(0.5 + 0.25 * Math.cos(Math.PI / 6), player.getX(), 1e-5);
		assertEquals(0.125, player.getZ(), 1e-5);
		assertEquals(30, player.getYRot(), 1e-4);
		// A rider across the two halves of one platform is carried once.
		Drake halves = new Drake(new Level(true), AzHitboxCollider.NONE);
		halves.set = new AzHitboxSet(List.of(new AzHitbox("body", new AABB(-8, 0, -8, 0, 8, 8), AzHitboxRole.COMBAT, 1, true, AzHitboxCollider.PLATFORM),
			new AzHitbox("body", new AABB(0, 0, -8, 8, 8, 8), AzHitboxRole.COMBAT, 1, true, AzHitboxCollider.PLATFORM)));
		tick(halves, 0, 0, 0);
		LocalPlayer across = at(new LocalPlayer(halves.level()), 0, 0.5);
		tick(halves, 0.5, 0, 0);
		// Standing on both halves at x 0, the rider moves 0.5 with the drake, not twice that.
		assertEquals(0.5, across.getX(), 1e-5);
	}

	@Test
	void platformStepRuleAndRefusedLifts() {
		Level level = new Level(true);
		platform(level, AzHitboxCollider.PLATFORM);
		Level solidLevel = new Level(true);
		platform(solidLevel, AzHitboxCollider.SOLID);
		AABB box = new AABB(-0.3, -0.2, -0.3, 0.3, 1, 0.3);
		// The same query box finds the platform with the feet at 0.1 but not at -0.1; the SOLID
		// collider is found either way.
		assertTrue(appendColliders(at(new LocalPlayer(level), 0, -0.1), box, List.of()).isEmpty());
		assertEquals(1, appendColliders(at(new LocalPlayer(level), 0, 0.1), box, List.of()).size());
		assertEquals(1, appendColliders(at(new LocalPlayer(solidLevel), 0, -0.1), box, List.of()).size());

		LocalPlayer player = at(new LocalPlayer(level), 0, 0.4);
		// Feet at 0.4 are under the top at 0.5, so the downward move becomes a lift of 0.1.
		assertEquals(0.1, resolveStanding(player, DOWN, DOWN).y, 1e-6);
		// With an upward requested move there is no lift, and the original DOWN comes back.
		assertSame(DOWN, resolveStanding(player, new Vec3(0, 0.1, 0), DOWN));
		level.addSolid(new AABB(-1, 2.1, -1, 1, 3, 1));
		// A solid block from y 2.1 above the player refuses the same lift.
		assertSame(DOWN, resolveStanding(player, DOWN, DOWN));
	}

	@Test
	void jumpsAndWideTurnsCarryNothingAndRidersKeepFacingWhenAsked() {
		Level level = new Level(true);
		Drake drake = platform(level, AzHitboxCollider.PLATFORM);
		LocalPlayer player = at(new LocalPlayer(level), 0.25, 0.5);
		tick(drake, 0, 5, 0);
		// The drake rising to y 5 leaves the rider at 0.5, so the jump carries nothing.
		assertEquals(0.5, player.getY(), 1e-9);
		tick(drake, 0, 0, 0);
		tick(drake, 0, 0, 100);
		// A 100 degree turn in one tick leaves the rider in place; the 30 degree turn after it
		// passes its yaw on.
		assertEquals(0.25, player.getX(), 1e-9);
		tick(drake, 0, 0, 130);
		assertEquals(30, player.getYRot(), 1e-4);

		drake.rotateRiders = false;
		double x = player.getX();
		double z = player.getZ();
		tick(drake, 0.5, 0, 160);
		// With rotateRiders false, the rider takes only the 0.5 shift and keeps its z and yaw
		// while the drake turns another 30 degrees.
		assertEquals(x + 0.5, player.getX(), 1e-5);
		assertEquals(z, player.getZ(), 1e-5);
		assertEquals(30, player.getYRot(), 1e-4);
	}

	@Test
	void serverCarriesMobsButNeverPlayers() {
		ServerLevel level = new ServerLevel();
		Drake drake = platform(level, AzHitboxCollider.PLATFORM);
		ServerPlayer player = at(new ServerPlayer(level), 0, 0.5);
		LivingEntity mob = at(new LivingEntity(level, 0.5F, 0.5F), 0, 0.5);
		tick(drake, 0.5, 0, 0);
		assertEquals(0.5, mob.getX(), 1e-9);
		// On a server level, the mob rides along while the ServerPlayer stays at x 0.
		assertEquals(0, player.getX());
	}
}
