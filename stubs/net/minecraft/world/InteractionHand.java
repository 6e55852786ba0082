// Stand-in for the host game's enum of the same name.
package net.minecraft.world;

public enum InteractionHand {
	MAIN_HAND, OFF_HAND
}
