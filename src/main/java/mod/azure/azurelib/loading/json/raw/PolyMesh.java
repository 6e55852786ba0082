package mod.azure.azurelib.loading.json.raw;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * A bone's {@code poly_mesh} as read from a geo file. Positions are in pixels; each polygon corner indexes a
 * position, a normal and a UV.
 *
 * @param usesNormalizedUVs whether UVs are already 0..1 instead of pixels
 * @param positions         XYZ positions
 * @param normals           XYZ normals, empty when absent
 * @param uvs               UVs, empty when absent
 * @param polysUnion        the polygons, {@code null} when absent
 * @param parts             the smoothing parts, {@code null} when absent
 */
public record PolyMesh(
	@SerializedName("normalized_uvs") boolean usesNormalizedUVs,
	double[][] positions,
	double[][] normals,
	double[][] uvs,
	@SerializedName("polys") @Nullable PolysUnion polysUnion,
	@Nullable MeshPart[] parts
) {

	public PolyMesh {
		// Absent arrays read as empty, so lookups fall back instead of failing.
		positions = positions == null ? new double[0][] : positions;
		normals = normals == null ? new double[0][] : normals;
		uvs = uvs == null ? new double[0][] : uvs;
	}
}
