package mod.azure.azurelib.hitbox;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * The hitboxes of one entity: their world boxes from its last pose, and the hits they took.
 */
public final class AzHitboxState {

	private final AzHitboxSet set;
	private final AzOrientedBox[] boxes;
	/**
	 * The game time of the last pose.
	 */
	long poseTime = Long.MIN_VALUE;
	/**
	 * The last hit applied to the entity, and its game time.
	 */
	@Nullable
	public AzHitboxHit lastHit;
	public long lastHitTime;
	@Nullable
	AzHitboxHit pendingHit;
	@Nullable
	DamageSource pendingSource;
	/**
	 * Per hitbox, from the tick {@link #colliderHistoryTime}: its center x, top, center z and heading, and whether
	 * they are set.
	 */
	final double[] colliderHistory;
	final boolean[] colliderHistoryValid;
	long colliderHistoryTime = Long.MIN_VALUE;

	AzHitboxState(AzHitboxSet set) {
		this.set = set;
		this.boxes = new AzOrientedBox[set.size()];
		this.colliderHistory = new double[set.size() * 4];
		this.colliderHistoryValid = new boolean[set.size()];
	}

	public AzHitboxSet set() {
		return this.set;
	}

	public int size() {
		return this.set.size();
	}

	public boolean isEnabled(Entity entity, int index) {
		return ((AzHitboxHolder) entity).isHitboxEnabled(this.set.get(index));
	}

	/**
	 * Whether the world boxes were posed at {@code gameTime} or the tick before.
	 */
	public boolean isLive(long gameTime) {
		return this.poseTime == gameTime || this.poseTime == gameTime - 1;
	}

	/**
	 * The world box of each hitbox of {@code entity}, by index, from the last pose; {@code null} for a hitbox whose
	 * bone was missing from it.
	 */
	public AzOrientedBox[] worldBoxes(Entity entity) {
		return this.boxes;
	}
}
