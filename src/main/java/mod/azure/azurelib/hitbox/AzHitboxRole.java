package mod.azure.azurelib.hitbox;

/**
 * What a {@linkplain AzHitbox hitbox} is for: taking hits, or being interacted with.
 */
public enum AzHitboxRole {
	COMBAT,
	INTERACT
}
