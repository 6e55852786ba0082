package mod.azure.azurelib.hitbox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Walkable {@linkplain AzHitbox hitbox} colliders: the ground an entity can stand on, and the
 * platforms that carry the entities standing on them.
 *
 * <p>The geometry is animated, so every answer is read from the live world boxes of each
 * collider.
 */
public final class AzHitboxPlatforms {

    /**
     * How far below a platform's top a mover's feet may be and still be stood on it rather than
     * blocked by it.
     */
    public static final double PLATFORM_STEP = 0.5;
    /**
     * How far above a platform's top a rider's feet may be and still be carried by it.
     */
    private static final double STAND_EPSILON = 0.05;

    /**
     * The largest movement along any axis a platform can make in one tick and still carry its
     * riders. Anything larger is treated as a jump and the riders are left in place.
     */
    private static final double MAX_CARRY = 4.0;

    /**
     * The largest turn, in degrees, a platform can make in one tick and still carry its riders.
     */
    private static final double MAX_TURN = 90.0;

    /**
     * Set the first time any entity exposes a collider, and never reset, so that a world
     * without walkable hitboxes skips every collider query.
     */
    private static volatile boolean collidersPresent;

    /**
     * Throws so that the class cannot be instantiated even by reflection.
     */
    private AzHitboxPlatforms() {
        throw new UnsupportedOperationException();
    }

    /**
     * Flags that a collider exists, so the collision paths start checking for colliders.
     */
    static void markCollidersPresent() {
        // Volatile so that a flag set on one thread is seen by the others without locking.
        collidersPresent = true;
    }

    /**
     * Whether any collider has ever existed.
     */
    public static boolean collidersPresent() {
        return collidersPresent;
    }

    /**
     * Whether {@code entity} holds a hitbox set with any colliders.
     */
    public static boolean hasColliders(Entity entity) {
        if (entity instanceof AzHitboxHolder holder) {
            final AzHitboxSet set = holder.getHitboxSet();
            return set != null && set.hasColliders();
        }
        return false;
    }

    /**
     * Whether a mover whose current box is {@code moverBox} should be stopped by {@code hitbox},
     * whose world bounds are {@code bounds}. A platform only stops movers whose feet are no more
     * than {@link #PLATFORM_STEP} below its top.
     */
    public static boolean accepts(AzHitbox hitbox, AABB bounds, AABB moverBox) {
        return switch (hitbox.collider()) {
            case NONE -> false;
            case SOLID -> true;
            // Uses the mover's current box, not its moved one. For example, with a top at 10.0,
            // feet at 9.6 are stopped (9.6 >= 9.5), while feet at 9.4 pass through.
            case PLATFORM -> moverBox.minY >= bounds.maxY - PLATFORM_STEP;
        };
    }


    /**
     * Adds the colliders that stop {@code self} within {@code movement} to the shapes its
     * movement collides with.
     */
    public static List<VoxelShape> appendColliders(Entity self, AABB movement, List<VoxelShape> vanilla) {
        // Returns the caller's list itself when hitbox collision does not apply.
        if (!collidesWithHitboxes(self)) {
            return vanilla;
        }
        final AABB moverBox = self.getBoundingBox();
        final ArrayList<VoxelShape> extra = new ArrayList<>();
        final ColliderVisitor visitor = (owner, hitbox, index, bounds) -> {
            if (accepts(hitbox, bounds, moverBox)) {
                extra.add(Shapes.create(bounds));
            }
            // Returning false keeps visiting, so every accepted collider in range is collected.
            return false;
        };
        forEachCollider(self, movement, visitor);

        if (extra.isEmpty()) {
            return vanilla;
        }

        // A new list, so the caller's list is never modified.
        final ArrayList<VoxelShape> shapes = new ArrayList<>(vanilla.size() + extra.size());
        shapes.addAll(vanilla);
        shapes.addAll(extra);

        return shapes;
    }

    /**
     * Lifts a mover that is not moving up onto the top of a platform it would otherwise end up
     * inside of, if the space there is free.
     *
     * <p>Returns {@code moved} unchanged when there is no such platform.
     */
    public static Vec3 resolveStanding(Entity entity, Vec3 requested, Vec3 moved) {
        // Only falling or level movement is lifted. Rising movement is left to the normal
        // collision.
        if (!collidesWithHitboxes(entity) || requested.y > 0 || moved.y > 0) {
            return moved;
        }

        AABB bounds = entity.getBoundingBox();
        final AABB end = bounds.move(moved.x, moved.y, moved.z);
        // The region spans from the lower of the start and end feet up to PLATFORM_STEP above the
        // current feet.
        final AABB region = new AABB(
                end.minX, Math.min(end.minY, bounds.minY), end.minZ,
                end.maxX, bounds.minY + PLATFORM_STEP, end.maxZ
        );
        // Highest accepted platform top between the moved feet and the step height.
        final double[] top = { Double.NEGATIVE_INFINITY };


        final ColliderVisitor visitor = (owner, hitbox, index, colliderBounds) -> {
            double surface = colliderBounds.maxY;
            // Only a top the moved feet would sink below counts. For example, feet moving from
            // 64.0 to 63.8 onto a top at 64.3 give a lift of 0.3.
            if (surface > end.minY
                    && surface <= bounds.minY + PLATFORM_STEP
                    && accepts(hitbox, colliderBounds, bounds)
                    && overlapsHorizontally(end, colliderBounds)
                    && surface > top[0]) {
                top[0] = surface;
            }

            return false;
        };
        forEachCollider(entity, region, visitor);

        if (top[0] == Double.NEGATIVE_INFINITY) {
            return moved;
        }

        // Measured from the current feet, and replaces moved.y outright, so the result can point
        // upward.
        final double lift = top[0] - bounds.minY;
        // The lift is abandoned if the raised box would collide with anything in the level.
        if (!entity.level().noCollision(entity, bounds.move(moved.x, lift, moved.z))) {
            return moved;
        }

        return new Vec3(moved.x, lift, moved.z);
    }

    /**
     * Whether any collider within {@code movement} stops {@code entity}.
     */
    public static boolean blocksFall(Entity entity, AABB movement) {
        // Unlike collidesWithHitboxes, this does not exclude players on the server.
        if (!collidersPresent || entity.noPhysics || entity.isSpectator()) {
            return false;
        }

        final AABB moverBox = entity.getBoundingBox();
        final boolean[] held = new boolean[1];
        final ColliderVisitor visitor = (owner, hitbox, index, bounds) -> {
            if (accepts(hitbox, bounds, moverBox)) {
                held[0] = true;
                return true;
            }

            return false;
        };
        forEachCollider(entity, movement, visitor);

        return held[0];
    }

    /**
     * Whether any collider lies just around or below {@code entity}'s feet.
     */
    public static boolean isSupported(Entity entity) {
        if (!collidersPresent) {
            return false;
        }
        AABB box = entity.getBoundingBox();
        // For example, the box is widened by 0.0625 on every side and extended 0.55 below the
        // feet. Any collider there counts, without the accepts check.
        final AABB grounds = box.inflate(0.0625).expandTowards(0, -0.55, 0);
        final boolean[] held = new boolean[1];
        final ColliderVisitor visitor = (owner, hitbox, index, bounds) -> {
            held[0] = true;
            return true;
        };
        forEachCollider(entity, grounds, visitor);

        return held[0];
    }

    /**
     * Carries the entities standing on each of {@code platform}'s colliders along with that
     * collider's movement and turn since the previous tick.
     */
    public static void tickPlatform(Entity platform) {
        if (!collidersPresent || !hasColliders(platform)) {
            return;
        }
        final AzHitboxState state = AzHitboxes.getLiveState(platform);
        if (state == null) {
            // Without live geometry nothing is carried this tick.
            final AzHitboxState stale = AzHitboxes.getState(platform);
            if (stale != null) {
                // Break the history so the next live tick does not carry anything.
                stale.colliderHistoryTime = Long.MIN_VALUE;
            }
            return;
        }
        final AzHitboxHolder holder = (AzHitboxHolder) platform;
        final AzHitboxSet set = state.set();
        final AzOrientedBox[] boxes = state.worldBoxes(platform);
        final long gameTime = platform.level().getGameTime();
        // Continuous only when the history is from exactly the previous tick. A gap would make the
        // deltas span several ticks.
        final boolean continuous = state.colliderHistoryTime == gameTime - 1L;
        // Four entries per hitbox: center x, top, center z and heading.
        final double[] history = state.colliderHistory;
        final boolean[] valid = state.colliderHistoryValid;
        // A rider standing across several colliders is carried by the first of them only.
        final Set<Entity> carried = new HashSet<>();
        for (int index = 0; index < boxes.length; index++) {
            AzHitbox hitbox = set.get(index);
            if (!hitbox.hasCollider()) {
                continue;
            }
            AzOrientedBox box = boxes[index];
            if (box == null) {
                // Invalidated so that the next tick does not compute a delta from an old pose.
                valid[index] = false;
                continue;
            }
            AABB bounds = box.bounds();
            double centerX = box.centerX();
            double centerZ = box.centerZ();
            double top = bounds.maxY;
            double heading = heading(box);
            int offset = index * 4;
            if (continuous && valid[index]) {
                double dx = centerX - history[offset];
                double dy = top - history[offset + 1];
                double dz = centerZ - history[offset + 2];
                double previousHeading = history[offset + 3];
                // wrapDegrees keeps the turn in -180 to 180. For example, a heading going from 179
                // to -179 degrees is a turn of +2. A NaN heading gives no turn.
                double turn = !Double.isNaN(heading) && !Double.isNaN(previousHeading)
                        && holder.shouldRotateHitboxRiders(hitbox)
                        ? Mth.wrapDegrees(Math.toDegrees(heading - previousHeading))
                        : 0.0;
                // A movement of 4 or more on any axis, or a turn of 90 degrees or more, is taken
                // as a jump. The history below is still updated, so carrying resumes from the new
                // pose.
                if ((dx != 0.0 || dy != 0.0 || dz != 0.0 || turn != 0.0)
                        && Math.abs(dx) < MAX_CARRY
                        && Math.abs(dy) < MAX_CARRY
                        && Math.abs(dz) < MAX_CARRY
                        && Math.abs(turn) < MAX_TURN) {
                    carryRiders(platform, holder, hitbox, bounds, centerX, centerZ, dx, dy, dz, turn, carried);
                }
            }
            history[offset] = centerX;
            history[offset + 1] = top;
            history[offset + 2] = centerZ;
            history[offset + 3] = heading;
            valid[index] = true;
        }
        state.colliderHistoryTime = gameTime;
    }

    private static void carryRiders(
            Entity platform,
            AzHitboxHolder holder,
            AzHitbox hitbox,
            AABB bounds,
            double centerX,
            double centerZ,
            double dx,
            double dy,
            double dz,
            double turn,
            Set<Entity> carried
    ) {
        final double top = bounds.maxY;
        final double previousTop = top - dy;
        // The window covers both the old and the new top. For example, a top rising from 9.8 to
        // 10.0 searches feet from 9.3 to 10.05.
        final double low = Math.min(top, previousTop) - PLATFORM_STEP;
        final double high = Math.max(top, previousTop) + STAND_EPSILON;
        final AABB area = new AABB(bounds.minX, low, bounds.minZ, bounds.maxX, high, bounds.maxZ);
        final List<Entity> riders = platform.level().getEntities(platform, area, entity -> {
            if (!isCarriable(entity, platform) || !holder.canCollideWithHitbox(hitbox, entity)) {
                return false;
            }
            double feet = entity.getBoundingBox().minY;
            return feet >= low && feet <= high && overlapsHorizontally(entity.getBoundingBox(), bounds);
        });

        final double radians = Math.toRadians(turn);
        final double cos = Math.cos(radians);
        final double sin = Math.sin(radians);
        // Riders still stand at last tick's positions, so they are rotated about last tick's
        // center.
        final double previousX = centerX - dx;
        final double previousZ = centerZ - dz;
        for (Entity rider : riders) {
            if (!carried.add(rider)) {
                continue;
            }
            double moveX = dx;
            double moveZ = dz;
            if (turn != 0.0) {
                // Rotate the rider's offset from the previous center by the turn.
                double offsetX = rider.getX() - previousX;
                double offsetZ = rider.getZ() - previousZ;
                // This is the change from a 2D rotation of the offset. For example, an offset of
                // (2, 0) turned 30 degrees becomes (1.732, 1.0), adding -0.268 to x and +1.0 to z.
                moveX += offsetX * cos - offsetZ * sin - offsetX;
                moveZ += offsetX * sin + offsetZ * cos - offsetZ;
                float yaw = (float) turn;
                rider.setYRot(rider.getYRot() + yaw);
                rider.setYHeadRot(rider.getYHeadRot() + yaw);
                if (rider instanceof LivingEntity living) {
                    living.setYBodyRot(living.yBodyRot + yaw);
                }
            }
            // Moves with collision against the world, so a rider is not pushed into blocks.
            rider.move(MoverType.SHULKER_BOX, new Vec3(moveX, dy, moveZ));
            // Grounding the rider, resetting its fall distance and clearing downward velocity keep
            // a descending platform from building up fall damage.
            rider.setOnGround(true);
            rider.resetFallDistance();
            Vec3 velocity = rider.getDeltaMovement();
            if (velocity.y < 0.0) {
                rider.setDeltaMovement(velocity.x, 0.0, velocity.z);
            }
        }
    }

    private static boolean isCarriable(Entity entity, Entity platform) {
        return entity != platform
                && entity.onGround()
                && !entity.isPassenger()
                && !entity.noPhysics
                && !entity.isSpectator()
                && !entity.isPassengerOfSameVehicle(platform)
                && simulatesMovement(entity);
    }

    /**
     * Whether this side moves {@code entity}: the local player on the client, and everything but
     * players on the server.
     */
    private static boolean simulatesMovement(Entity entity) {
        if (entity.level().isClientSide()) {
            return entity instanceof Player player ? player.isLocalPlayer() : entity.isLocalInstanceAuthoritative();
        }
        // Players are moved by their own client, so the server never carries them.
        return !(entity instanceof Player) && entity.isLocalInstanceAuthoritative();
    }

    private static boolean collidesWithHitboxes(Entity entity) {
        if (!collidersPresent || entity.noPhysics || entity.isSpectator()) {
            return false;
        }
        // Server-side players are excluded here for the same reason as in simulatesMovement.
        if (!entity.level().isClientSide() && entity instanceof Player) {
            return false;
        }
        return true;
    }

    /**
     * The horizontal heading of the box's x axis in radians, or {@code NaN} when the axis is
     * nearly vertical.
     */
    private static double heading(AzOrientedBox box) {
        Vec3 axis = box.axisX();
        double horizontal = axis.x * axis.x + axis.z * axis.z;
        // The threshold is on the squared length, so it means a horizontal length below 1e-4.
        return horizontal < 1e-08 ? Double.NaN : Math.atan2(axis.z, axis.x);
    }

    private static boolean overlapsHorizontally(AABB a, AABB b) {
        return a.minX < b.maxX && a.maxX > b.minX && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    private static void forEachCollider(Entity entity, AABB region, ColliderVisitor visitor) {
        Level level = entity.level();
        List<Entity> candidates = AzHitboxCollision.findCandidates(
                region,
                search -> level.getEntities(entity, search, AzHitboxPlatforms::hasColliders)
        );
        for (Entity candidate : candidates) {
            // An entity never collides with itself or with something sharing its vehicle.
            if (candidate == entity || entity.isPassengerOfSameVehicle(candidate)) {
                continue;
            }
            AzHitboxState state = AzHitboxes.getLiveState(candidate);
            if (state == null) {
                continue;
            }
            AzHitboxHolder holder = (AzHitboxHolder) candidate;
            AzHitboxSet set = state.set();
            AzOrientedBox[] boxes = state.worldBoxes(candidate);
            for (int index = 0; index < boxes.length; index++) {
                AzHitbox hitbox = set.get(index);
                if (boxes[index] == null || !hitbox.hasCollider() || !holder.canCollideWithHitbox(hitbox, entity)) {
                    continue;
                }
                AABB bounds = boxes[index].bounds();
                // Collision uses these axis-aligned world bounds, not the oriented box itself.
                if (bounds.intersects(region) && visitor.visit(candidate, hitbox, index, bounds)) {
                    // This stops the whole search, including candidates not yet visited.
                    return;
                }
            }
        }
    }

    /**
     * Visits the colliders found by {@link #forEachCollider}.
     */
    @FunctionalInterface
    private interface ColliderVisitor {

        /**
         * @return {@code true} to stop visiting further colliders
         */
        boolean visit(Entity owner, AzHitbox hitbox, int index, AABB bounds);
    }
}
