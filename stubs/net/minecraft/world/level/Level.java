// Stand-in for the host game's level: game time, side, its entities and solid boxes as plain state.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Level {

	private final boolean clientSide;
	private final List<Entity> entities = new ArrayList<>();
	private final List<AABB> solids = new ArrayList<>();
	private long gameTime;

	public Level(boolean clientSide) {
		this.clientSide = clientSide;
	}

	public boolean isClientSide() {
		return this.clientSide;
	}

	/**
	 * Game time changes only through setGameTime in this stub, while the game's level advances it
	 * as the world ticks.
	 */
	public long getGameTime() {
		return this.gameTime;
	}

	public void setGameTime(long gameTime) {
		this.gameTime = gameTime;
	}

	public void addEntity(Entity entity) {
		this.entities.add(entity);
	}

	public void addSolid(AABB box) {
		this.solids.add(box);
	}

	public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
		List<Entity> found = new ArrayList<>();
		for (Entity entity : this.entities) {
			if (entity != except && entity.getBoundingBox().intersects(area) && filter.test(entity)) {
				found.add(entity);
			}
		}
		return found;
	}

	/**
	 * Ignores the entity argument and tests only boxes passed to addSolid, while the game's level
	 * also checks its blocks.
	 */
	public boolean noCollision(Entity entity, AABB box) {
		return this.solids.stream().noneMatch(box::intersects);
	}

	/** The part of {@code movement} that the solid boxes allow, axis by axis: y, then x, then z. */
	public Vec3 collide(Entity entity, AABB box, Vec3 movement) {
		double y = clip(box, 0, movement.y, 0).y;
		box = box.move(0, y, 0);
		double x = clip(box, movement.x, 0, 0).x;
		box = box.move(x, 0, 0);
		double z = clip(box, 0, 0, movement.z).z;
		return new Vec3(x, y, z);
	}

	private Vec3 clip(AABB box, double x, double y, double z) {
		for (AABB solid : this.solids) {
			if (!box.move(x, y, z).intersects(solid)) {
				continue;
			}
			if (y < 0) y = Math.min(0, solid.maxY - box.minY);
			if (y > 0) y = Math.max(0, solid.minY - box.maxY);
			if (x < 0) x = Math.min(0, solid.maxX - box.minX);
			if (x > 0) x = Math.max(0, solid.minX - box.maxX);
			if (z < 0) z = Math.min(0, solid.maxZ - box.minZ);
			if (z > 0) z = Math.max(0, solid.minZ - box.maxZ);
		}
		return new Vec3(x, y, z);
	}
}
