// Stand-in for the host game's texture base class.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
