package mod.azure.azurelib.hitbox;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A struck hitbox: its entity, the hitbox and its index in the set, its world box and the point struck.
 */
public record AzHitboxHit(Entity entity, AzHitbox hitbox, int index, AzOrientedBox box, Vec3 location) {
}
