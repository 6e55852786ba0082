package mod.azure.azurelib.model;

import mod.azure.azurelib.model.factory.primitive.MeshPolygons;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3fc;

/**
 * A bone of a baked model, as authored in its geo file.
 *
 * @param name     the bone name
 * @param parent   the index of the parent bone in {@link AzBakedModel#bones()}, or -1 for a root
 * @param pivot    the pivot in pixels
 * @param rotation the rest rotation in radians
 * @param mesh     the baked poly mesh, or {@code null} when the bone has none
 */
public record AzBone(String name, int parent, Vector3fc pivot, Vector3fc rotation, @Nullable MeshPolygons mesh) {
}
