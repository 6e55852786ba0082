package mod.azure.azurelib.hitbox;

/**
 * How a {@linkplain AzHitbox hitbox} collides with movers: not at all, from every side, or only from above.
 */
public enum AzHitboxCollider {
	NONE,
	SOLID,
	PLATFORM
}
