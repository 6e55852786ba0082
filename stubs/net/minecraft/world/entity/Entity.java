// Stand-in for the host game's entity: plain state (position, old position, box, rotations, flags).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {

	private static int nextId;

	private final int id = ++nextId;
	private final Level level;
	private final float width;
	private final float height;
	private double x;
	private double y;
	private double z;
	public double xo;
	public double yo;
	public double zo;
	private float yRot;
	public float yRotO;
	private float xRot;
	private float yHeadRot;
	private boolean onGround;
	private Vec3 deltaMovement = Vec3.ZERO;
	public boolean noPhysics;
	public double fallDistance;

	public Entity(Level level, float width, float height) {
		this.level = level;
		this.width = width;
		this.height = height;
		level.addEntity(this);
	}

	public int getId() {
		return this.id;
	}

	public Level level() {
		return this.level;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}

	public Vec3 position() {
		return new Vec3(this.x, this.y, this.z);
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** The host's tick start: the current position and turn become the old ones. */
	public void setOldPosAndRot() {
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.yRotO = this.yRot;
	}

	public Vec3 getPosition(float partialTick) {
		return new Vec3(this.xo + (this.x - this.xo) * partialTick, this.yo + (this.y - this.yo) * partialTick,
			this.zo + (this.z - this.zo) * partialTick);
	}

	public AABB getBoundingBox() {
		return new AABB(this.x - this.width / 2, this.y, this.z - this.width / 2, this.x + this.width / 2,
			this.y + this.height, this.z + this.width / 2);
	}

	public float getEyeHeight() {
		return this.height * 0.85F;
	}

	public Vec3 getEyePosition() {
		return new Vec3(this.x, this.y + getEyeHeight(), this.z);
	}

	/** The look direction from pitch and yaw, as the host computes it. */
	public Vec3 getViewVector(float partialTick) {
		double pitch = Math.toRadians(this.xRot);
		double yaw = Math.toRadians(-this.yRot);
		return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	public float getYRot() {
		return this.yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	public float getYHeadRot() {
		return this.yHeadRot;
	}

	public void setYHeadRot(float yHeadRot) {
		this.yHeadRot = yHeadRot;
	}

	public boolean onGround() {
		return this.onGround;
	}

	public void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}

	public Vec3 getDeltaMovement() {
		return this.deltaMovement;
	}

	public void setDeltaMovement(double x, double y, double z) {
		this.deltaMovement = new Vec3(x, y, z);
	}

	public void resetFallDistance() {
		this.fallDistance = 0;
	}

	/** No entity here is a spectator, or rides another. */
	public boolean isSpectator() {
		return false;
	}

	public boolean isAlive() {
		return true;
	}

	public boolean isPassenger() {
		return false;
	}

	public boolean isPassengerOfSameVehicle(Entity other) {
		return false;
	}

	/** Whether this side moves the entity: the server for everything, the client for none here. */
	public boolean isLocalInstanceAuthoritative() {
		return !this.level.isClientSide();
	}

	/** Moves by {@code movement}, stopped axis by axis (y, x, z) by the level's solid boxes. */
	public void move(MoverType type, Vec3 movement) {
		Vec3 allowed = this.level.collide(this, getBoundingBox(), movement);
		setPos(this.x + allowed.x, this.y + allowed.y, this.z + allowed.z);
		this.onGround = movement.y < 0 && allowed.y != movement.y;
	}
}
