/*
 * Runs a sixty-tick loop that moves a client drake and a server drake in step, then checks the
 * results in printed lines. Each tick the server drake is posed without drawing and the client
 * drake is posed by its renderer. Riders fall onto the drake, and chosen ticks play an animation,
 * strike, shoot, interact and kill. The main loop depends on this order: a drake's animator and
 * live hitboxes exist only after it has been posed, so the calls to animator and aim rely on the
 * render or pose calls that come before them. Afterwards items draws and commands a wand and a
 * totem.
 */
package example;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.animation.AzAnimatorAccessor;
import mod.azure.azurelib.animation.impl.AzItemAnimatorView;
import mod.azure.azurelib.animation.pose.secondary.AzSpringBone;
import mod.azure.azurelib.core.object.Color;
import mod.azure.azurelib.hitbox.AzHitbox;
import mod.azure.azurelib.hitbox.AzHitboxCollider;
import mod.azure.azurelib.hitbox.AzHitboxDamageTracker;
import mod.azure.azurelib.hitbox.AzHitboxHit;
import mod.azure.azurelib.hitbox.AzHitboxHolder;
import mod.azure.azurelib.hitbox.AzHitboxInteractions;
import mod.azure.azurelib.hitbox.AzHitboxPlatforms;
import mod.azure.azurelib.hitbox.AzHitboxRole;
import mod.azure.azurelib.hitbox.AzHitboxSet;
import mod.azure.azurelib.hitbox.AzHitboxes;
import mod.azure.azurelib.render.block.AzBlockEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.item.AzItemRenderer;
import mod.azure.azurelib.render.layer.AzEmissiveMapLayer;
import mod.azure.azurelib.simple.AzSimple;
import mod.azure.azurelib.simple.AzSimpleAnimator;
import mod.azure.azurelib.simple.AzSimpleConfig;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RecordingBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Plays the host's part, and no more: a client and a server level ticking, a drake on each (drawn on the client, posed
 * by the server's tick on the server), players that attack, interact and ride, an arrow, a mob riding on the server,
 * the renderers called each frame, an item and a block entity receiving commands.
 */
public final class ExampleMain {

	/**
	 * Every drake returns the same static hitbox set. Here onHitboxDamaged is called from hurt
	 * below, only for a hit the tracker accepted.
	 */
	static final class Drake extends LivingEntity implements AzHitboxHolder {

		/** The head takes double damage; the saddle is for interaction; the back is a platform. */
		static final AzHitboxSet HITBOXES = new AzHitboxSet(List.of(
			new AzHitbox("head", new AABB(-3, 12, -14, 3, 16, -8), AzHitboxRole.COMBAT, 2.0F, true, AzHitboxCollider.NONE),
			new AzHitbox("body", new AABB(-3, 11, -2, 3, 13, 4), AzHitboxRole.INTERACT, 1.0F, true, AzHitboxCollider.NONE),
			new AzHitbox("body", new AABB(-4, 4, -8, 4, 12, 8), AzHitboxRole.COMBAT, 1.0F, false, AzHitboxCollider.PLATFORM)));

		Drake(Level level) {
			super(level, 1.0F, 1.0F);
		}

		@Override
		public AzHitboxSet getHitboxSet() {
			return HITBOXES;
		}

		@Override
		public InteractionResult onHitboxInteract(AzHitboxHit hit, Player player, InteractionHand hand) {
			// Any hitbox interaction succeeds; which hitbox was hit is not checked.
			return InteractionResult.SUCCESS;
		}

		@Override
		public void onHitboxDamaged(AzHitboxHit hit, DamageSource source, float amount) {
			// Two hitboxes share the bone name body, so the print cannot tell the saddle from the
			// back.
			System.out.printf("  server drake: %.1f damage on its %s%n", amount, hit.hitbox().bone());
		}
	}

	/**
	 * The head transform adds 20 degrees, about 0.349 radians, to the head's animated Y rotation
	 * on every pose. The spring chain runs from tail1 to tail3.
	 */
	static final AzSimpleConfig<Drake> DRAKE = AzSimple.<Drake>entity("example", "drake")
		.idle("idle").walk("walk").death("death")
		.animation("attack", action -> action.priority(1))
		.layer("tail").animation("wag").bones("tail1").additive().always().endLayer()
		.pose("tail_spring", AzSpringBone.<Drake>chain("tail1", "tail2", "tail3").tip(0, 10, 26).gravity(0.05F).build())
		.boneTransform("head", (drake, bone, partialTick) -> bone.rotation().y += (float) Math.toRadians(20))
		.build();

	/**
	 * The wand and the totem below both use these three locations for geometry, animations and
	 * texture.
	 */
	static final Identifier GEO = Identifier.fromNamespaceAndPath("example", "geo/entity/drake.geo.json");
	static final Identifier ANIMATIONS = Identifier.fromNamespaceAndPath("example", "animations/entity/drake.animation.json");
	static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("example", "textures/entity/drake.png");

	/**
	 * Because the wand has a separate first-person animator, the loop at the end of items finds
	 * one animator per view.
	 */
	static final AzSimpleConfig<ItemStack> WAND = AzSimple.item("example", "wand").model(GEO).animations(ANIMATIONS)
		.texture(TEXTURE).idle("idle").separateFirstPersonAnimator().build();

	static final AzSimpleConfig<BlockEntity> TOTEM = AzSimple.<BlockEntity>block("example", "totem").model(GEO)
		.animations(ANIMATIONS).texture(TEXTURE).idle("idle").build();

	public static void main(String[] args) {
		Level client = new Level(true);
		ServerLevel server = new ServerLevel();
		// There is one drake per side: the client one is drawn and aimed at, and the server one
		// takes damage.
		Drake drake = new Drake(client);
		Drake serverDrake = new Drake(server);
		Player attacker = new Player(client);
		ServerPlayer serverAttacker = new ServerPlayer(server);
		LocalPlayer rider = new LocalPlayer(client);
		// The rider and the mob start 1.2 up and fall 0.08 a tick until something stops them.
		rider.setPos(0, 1.2, 0);
		LivingEntity mob = new LivingEntity(server, 0.5F, 0.5F);
		mob.setPos(0, 1.2, 0);
		AzEntityRenderer<Drake> renderer = new AzEntityRenderer<>(DRAKE, List.of(new AzEmissiveMapLayer<>(new Color(0xFFFFAA00))));
		// The buffer is replaced each tick at the top of the loop, so after the loop it holds only
		// the last frame's draw.
		RecordingBufferSource buffers = new RecordingBufferSource();
		for (int tick = 1; tick <= 60; tick++) {
			client.setGameTime(tick);
			server.setGameTime(tick);
			for (Drake each : List.of(drake, serverDrake)) {
				// Old position and rotation are saved before moving, so interpolation sees the
				// previous tick.
				each.setOldPosAndRot();
				// Walks forward while turning 3 degrees a tick, then stops.
				float yaw = tick <= 30 ? tick * 3.0F : 90.0F;
				each.setYRot(yaw);
				each.setYBodyRot(yaw);
				double speed = tick <= 30 ? 0.1 : 0;
				each.walkAnimation.setSpeed(tick <= 30 ? 0.5F : 0);
				// Yaw 0 heads along +Z. At tick 30 the yaw is 90, so sin is 1 and x drops by 0.1
				// while z barely changes. Y is pinned to 0.
				each.setPos(each.getX() - Math.sin(Math.toRadians(yaw)) * speed, 0, each.getZ() + Math.cos(Math.toRadians(yaw)) * speed);
			}
			// The server's tick poses each hitbox holder through its own simple animator, without drawing.
			AzSimpleAnimator.pose(serverDrake, DRAKE, server.getGameTime());
			// The rider, and a mob on the server, fall onto the drake's back, which then carries them.
			for (LivingEntity each : List.of(rider, mob)) {
				each.setOldPosAndRot();
				Vec3 fall = new Vec3(0, -0.08, 0);
				// Block collision runs first, then resolveStanding adjusts that movement against
				// the platform hitboxes.
				Vec3 moved = AzHitboxPlatforms.resolveStanding(each, fall, each.level().collide(each, each.getBoundingBox(), fall));
				each.setPos(each.getX() + moved.x, each.getY() + moved.y, each.getZ() + moved.z);
				// Landing leaves moved.y above -0.08, so the entity counts as on ground whenever
				// its fall was cut short.
				each.setOnGround(moved.y != fall.y);
			}
			// Both platforms tick after the riders have resolved their movement for this tick.
			AzHitboxPlatforms.tickPlatform(drake);
			AzHitboxPlatforms.tickPlatform(serverDrake);
			if (tick == 5) {
				AzSimple.play(drake, "attack");
			}
			buffers = new RecordingBufferSource();
			// Partial tick 0 and full brightness. This call attaches the client drake's animator
			// and poses it, which the animator and aim calls later depend on.
			renderer.render(drake, 0, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
			if (tick == 8 || tick == 30) {
				// Ticks 8 and 30 come just after the attack was played at tick 5 and at the last
				// walking tick.
				AzAnimator<Drake> animator = animator(drake);
				System.out.printf("tick %d: base plays %s, tail layer plays %s; head rotation %s, tail3 rotation %s%n", tick,
					animator.controller(AzSimple.BASE_CONTROLLER).animation(), animator.controller("tail").animation(),
					animator.bone("head").rotation(), animator.bone("tail3").rotation());
			}
			if (tick == 20) {
				// Five blocks behind the head: within reach of the drake's bounds, not of the live head box.
				aim(attacker, serverAttacker, drake, 0, -5);
				// The claim names index 0, the head, while the player stands outside it.
				AzHitboxDamageTracker.claimMelee(serverAttacker, serverDrake, 0);
				System.out.printf("attack from behind, server drake live: %s; 4.0 damage stays %.1f%n", AzHitboxes.getLiveState(serverDrake) != null,
					hurt(serverDrake, new DamageSource(serverAttacker, serverAttacker), 4.0F));
				aim(attacker, serverAttacker, drake, 0, 2.5);
				AzHitboxHit hit = AzHitboxes.raycast(drake, attacker.getEyePosition(),
					attacker.getEyePosition().add(attacker.getViewVector(1).scale(3)), AzHitbox::isPickable).orElseThrow();
				// The claim uses the index of the box the ray struck, so the server applies that
				// box.
				AzHitboxDamageTracker.claimMelee(serverAttacker, serverDrake, hit.index());
				System.out.printf("attack: struck %s, 4.0 damage became %.1f%n", hit.hitbox().bone(),
					hurt(serverDrake, new DamageSource(serverAttacker, serverAttacker), 4.0F));
			}
			if (tick == 22) {
				// An arrow flies from the attacker along its view; the server finds the hitbox it entered.
				aim(attacker, serverAttacker, drake, 0, 4);
				Entity arrow = new Entity(server, 0.5F, 0.5F);
				// The ray runs 6 blocks on the server drake. orElseThrow expects the arrow's line
				// to enter a pickable box.
				AzHitboxHit hit = AzHitboxes.raycast(serverDrake, serverAttacker.getEyePosition(),
					serverAttacker.getEyePosition().add(serverAttacker.getViewVector(1).scale(6)), AzHitbox::isPickable).orElseThrow();
				AzHitboxDamageTracker.recordProjectileHit(arrow, hit);
				DamageSource source = new DamageSource(arrow, serverAttacker);
				// hurt runs twice with the same source, so the print shows the damage both before
				// and after the recorded hit was used.
				System.out.printf("arrow: entered %s, 3.0 damage became %.1f, then %.1f%n", hit.hitbox().bone(), hurt(serverDrake, source, 3.0F),
					hurt(serverDrake, source, 3.0F));
			}
			if (tick == 25) {
				// Index 1 is the saddle; aim adds 90 degrees, so the players stand to the drake's
				// side.
				aim(attacker, serverAttacker, drake, 1, 2.0);
				AzHitboxDamageTracker.claimInteract(serverAttacker, serverDrake, 1);
				System.out.printf("interact with the saddle: client %s, server %s%n",
					AzHitboxInteractions.interact(attacker, drake, InteractionHand.MAIN_HAND),
					AzHitboxInteractions.interact(serverAttacker, serverDrake, InteractionHand.MAIN_HAND));
			}
			if (tick == 35) {
				// Death comes at tick 35, so the loop runs 25 more ticks of the death state.
				drake.setHealth(0);
			}
		}
		System.out.printf("after death: base plays %s, root rotation %s%n",
			animator(drake).controller(AzSimple.BASE_CONTROLLER).animation(), animator(drake).bone("root").rotation());
		for (Map.Entry<RenderType, List<RecordingBufferSource.Vertex>> buffer : buffers.buffers().entrySet()) {
			// Four vertices make one quad.
			System.out.printf("drawn: %d quads with %s%n", buffer.getValue().size() / 4, buffer.getKey());
		}
		System.out.printf("drake at %s, rider at %s; server mob at %s%n", drake.position(), rider.position(), mob.position());
		items(client, attacker);
	}

	/** Draws a wand in both views and a totem, sends them commands and draws them again. */
	private static void items(Level level, Player holder) {
		ItemStack wand = new ItemStack(1);
		BlockEntity totem = new BlockEntity();
		totem.setLevel(level);
		AzItemRenderer itemRenderer = new AzItemRenderer(WAND, List.of());
		AzBlockEntityRenderer<BlockEntity> blockRenderer = new AzBlockEntityRenderer<>(TOTEM, List.of());
		// Each frame renders before it sends commands, so animators are attached by then. Queued
		// actions are applied at the next pose, in the second frame.
		for (int frame = 0; frame < 2; frame++) {
			for (AzItemAnimatorView view : AzItemAnimatorView.values()) {
				itemRenderer.render(wand, holder, view, 0, new PoseStack(), new RecordingBufferSource(), LightTexture.FULL_BRIGHT);
			}
			blockRenderer.render(totem, 0, new PoseStack(), new RecordingBufferSource(), LightTexture.FULL_BRIGHT);
			AzSimple.playFirstPerson(wand, holder, "attack");
			AzSimple.loop(totem, "wag");
		}
		// get(0) throws if no animator was attached in that view.
		for (AzItemAnimatorView view : AzItemAnimatorView.values()) {
			System.out.printf("wand in %s plays %s%n", view,
				AzAnimatorAccessor.get(wand, view).get(0).controller(AzSimple.BASE_CONTROLLER).animation());
		}
		// A null view searches every view; the first animator found is read.
		System.out.printf("totem plays %s%n", AzAnimatorAccessor.get(totem, null).get(0).controller(AzSimple.BASE_CONTROLLER).animation());
	}

	/** The host's hurt path: the hitbox adjusts the damage, then the holder hears of the hit that was applied. */
	private static float hurt(Drake drake, DamageSource source, float amount) {
		// applyHurt returns the damage after the hitbox has adjusted it, and that value is what
		// health loses.
		float damage = AzHitboxDamageTracker.applyHurt(drake, source, amount);
		drake.setHealth(drake.getHealth() - damage);
		// takeAccepted may return null, and then the holder is not told.
		AzHitboxHit hit = AzHitboxDamageTracker.takeAccepted(drake, source);
		if (hit != null) {
			drake.onHitboxDamaged(hit, source, damage);
		}
		return damage;
	}

	@SuppressWarnings("unchecked")
	private static AzAnimator<Drake> animator(Drake drake) {
		// The accessor stores wildcard animators, hence the unchecked cast. The client drake has
		// one in DEFAULT once it has been rendered.
		return (AzAnimator<Drake>) AzAnimatorAccessor.get(drake, AzItemAnimatorView.DEFAULT).get(0);
	}

	/** Places both copies of the player {@code distance} in front of the drake, looking at one of its hitboxes. */
	private static void aim(Player player, Player serverPlayer, Drake drake, int hitbox, double distance) {
		// For the head the player stands along the drake's facing; a negative distance puts them
		// on the far side.
		double yaw = Math.toRadians(drake.getYRot() + (hitbox == 1 ? 90 : 0));
		// worldBoxes follows the order of HITBOXES. getLiveState must be non-null, so the drake
		// must already have been posed.
		Vec3 target = AzHitboxes.getLiveState(drake).worldBoxes(drake)[hitbox].bounds().getCenter();
		for (Player each : List.of(player, serverPlayer)) {
			each.setPos(target.x - Math.sin(yaw) * distance, 0, target.z + Math.cos(yaw) * distance);
			Vec3 look = target.subtract(each.getEyePosition()).normalize();
			// The look (-1, 0, 0) gives -atan2(-1, 0), that is 90 degrees, matching the yaw
			// convention used for walking.
			each.setYRot((float) Math.toDegrees(-Math.atan2(look.x, look.z)));
			// A target above the eye gives a negative pitch.
			each.setXRot((float) Math.toDegrees(-Math.asin(look.y)));
		}
	}
}
