/*
 * Bakes poly meshes from JSON through MeshPolygons.bake and inspects the flat arrays it produces.
 * Polygons become quads of four corner position indices, with a triangle repeating its last
 * corner. Positions take three floats each, normals three floats per corner and UVs two per
 * corner. The tests cover explicit polygons, quad and triangle lists, ear clipping of concave
 * shapes, smoothing within parts, and fallbacks for missing or bad data.
 */
package mod.azure.azurelib.model.factory.primitive;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import mod.azure.azurelib.loading.json.raw.PolyMesh;
import org.junit.jupiter.api.Test;

class MeshPolygonsTest {
	// Two triangles folded 90 degrees along a shared edge; positions 3 and 4 duplicate 0 and 2.
	static final String FOLD = "positions:[[0,0,0],[16,0,0],[0,16,0],[0,0,0],[0,16,0],[0,0,16]],";
	/**
	 * Start of a part with smoothing on at 120 degrees; callers append the start, the count and
	 * the closing brace.
	 */
	static final String PART = "{smooth:true,smooth_angle:120,";

	static MeshPolygons bake(String body) {
		// Wraps the body into a JSON object and bakes it against a 16 by 16 texture.
		return MeshPolygons.bake(new Gson().fromJson("{" + body + "}", PolyMesh.class), 16, 16);
	}

	static int[] corners(MeshPolygons m) {
		// Four corner indices per quad, in the order they were emitted.
		int[] c = new int[m.quadCount() * 4];
		for (int i = 0; i < c.length; i++) c[i] = m.cornerPosition(i);
		return c;
	}

	static float cross(MeshPolygons m, int a, int b, int c) {
		// The z of the 2D cross product (b - a) x (c - a) over the baked x and y; its sign gives
		// the winding of a, b, c.
		float ax = m.position(a * 3), ay = m.position(a * 3 + 1);
		return (m.position(b * 3) - ax) * (m.position(c * 3 + 1) - ay)
			- (m.position(b * 3 + 1) - ay) * (m.position(c * 3) - ax);
	}

	@Test
	void bakesJsonMeshIntoQuads() {
		String json = """
			{"normalized_uvs": false, "positions": [[0,0,0],[16,0,0],[16,16,0],[0,16,0]],
			"normals": [[3,4,0]], "uvs": [[32,16],[64,0]],
			"polys": [[[0,0,0],[1,0,1],[2,0,0],[3,0,1]], [[0,0,1],[1,0,1],[2,0,1]]]}""";
		// The texture is 64 by 32 and normalized_uvs is false, so UV (32, 16) becomes (0.5, 0.5)
		// and (64, 0) becomes (1, 0).
		MeshPolygons m = MeshPolygons.bake(new Gson().fromJson(json, PolyMesh.class), 64, 32);
		assertEquals(2, m.quadCount());
		// The triangle's quad repeats its last corner: 0, 1, 2, 2.
		assertArrayEquals(new int[] {0, 1, 2, 3, 0, 1, 2, 2}, corners(m));
		// Position 2 at (16, 16, 0) bakes to x -1, y 1: divided by 16, with x negated.
		assertEquals(-1, m.position(6));
		assertEquals(1, m.position(7));
		// Normal (3, 4, 0) normalizes to (0.6, 0.8, 0), and its x flips to -0.6 as position x
		// does.
		assertEquals(-0.6F, m.cornerNormal(0), 1e-6);
		assertEquals(0.8F, m.cornerNormal(1), 1e-6);
		assertEquals(0, m.cornerNormal(2));
		float[] uvs = {0.5F, 0.5F, 1, 0};
		for (int i = 0; i < 4; i++) assertEquals(uvs[i], m.cornerUv(i));
	}

	@Test
	void quadWithReflexCornerOneOrThreeStartsAtCornerOne() {
		// An arrowhead whose notch, position 1, is polygon corner 1 and then corner 3.
		MeshPolygons m = bake("positions:[[-2,0,0],[0,1,0],[2,0,0],[0,4,0]],"
			+ "polys:[[[0,0,0],[1,0,0],[2,0,0],[3,0,0]],[[2,0,0],[3,0,0],[0,0,0],[1,0,0]]]");
		// The quad starts at polygon corner 1 in both polygons: at position 1 in the first, and at
		// position 3, the second polygon's corner 1, in the second.
		assertArrayEquals(new int[] {1, 2, 3, 0, 3, 0, 1, 2}, corners(m));
	}

	@Test
	void earClipsConcavePolygonWithoutEnclosingCorners() {
		// An L shape; corner 3 lies strictly inside the first candidate ear 5-0-1.
		MeshPolygons m = bake("positions:[[0,0,0],[3,0,0],[3,1,0],[1,1,0],[1,3,0],[0,3,0]],"
			+ "polys:[[[0,0,0],[1,0,0],[2,0,0],[3,0,0],[4,0,0],[5,0,0]]]");
		// Six corners clip into 6 - 2 = 4 triangles, each stored as a quad with its third corner
		// repeated.
		assertEquals(4, m.quadCount());
		for (int q = 0; q < 16; q += 4) {
			int a = m.cornerPosition(q), b = m.cornerPosition(q + 1), c = m.cornerPosition(q + 2);
			assertEquals(c, m.cornerPosition(q + 3));
			// s fixes each ear's winding, so the inside test works for either direction.
			float s = Math.signum(cross(m, a, b, c));
			for (int p = 0; p < 6; p++) {
				// Inside means strictly on the same side of all three edges; points on an edge or
				// at a corner don't count.
				boolean inside = s * cross(m, a, b, p) > 0 && s * cross(m, b, c, p) > 0 && s * cross(m, c, a, p) > 0;
				assertFalse(inside, "ear " + q / 4 + " holds corner " + p);
			}
		}
	}

	@Test
	void typedListsTakePositionsInOrderAndDropLeftovers() {
		String seven = "positions:[[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0]],";
		// From seven positions, a quad list takes 0 to 3 and drops the last three, and a triangle
		// list takes two triangles and drops position 6.
		assertArrayEquals(new int[] {0, 1, 2, 3}, corners(bake(seven + "polys:'quad_list'")));
		assertArrayEquals(new int[] {0, 1, 2, 2, 3, 4, 5, 5}, corners(bake(seven + "polys:'tri_list'")));
	}

	@Test
	void smoothPartsAverageNormalsOfWeldedPositionsOnlyWithinOnePart() {
		String polys = "polys:[[[0,0,0],[1,0,0],[2,0,0]],[[4,0,0],[3,0,0],[5,0,0]]],";
		// One part spans both faces. Alone, face 1 points along (0, 0, -1) and face 2 along (-1,
		// 0, 0), so the shared corners average to (-sqrt 0.5, 0, -sqrt 0.5).
		MeshPolygons one = bake(FOLD + polys + "parts:[" + PART + "start:0,count:2}]");
		float h = (float) -Math.sqrt(0.5);
		// Corner 0 (position 0) and corner 4 (position 4, welded to 2) are shared by both faces.
		for (int i : new int[] {0, 2, 12, 14}) assertEquals(h, one.cornerNormal(i), 1e-6);
		// Position 1 belongs to face 1 only and keeps its z of -1.
		assertEquals(-1, one.cornerNormal(5), 1e-6);
		// In separate parts the faces share nothing, and each corner keeps its own face normal.
		MeshPolygons two = bake(FOLD + polys + "parts:[" + PART + "start:0,count:1}," + PART + "start:1,count:1}]");
		assertEquals(0, two.cornerNormal(0), 1e-6);
		assertEquals(-1, two.cornerNormal(2), 1e-6);
		assertEquals(-1, two.cornerNormal(12), 1e-6);
		assertEquals(0, two.cornerNormal(14), 1e-6);
	}

	@Test
	void missingDataFallsBackAndBadPositionSkipsPolygon() {
		// Position 9 does not exist, so the first polygon is dropped; the second names normal and
		// UV 5 while no normals or uvs are listed.
		MeshPolygons m = bake(FOLD + "polys:[[[0,0,0],[1,0,0],[9,0,0]],[[0,5,5],[1,5,5],[2,5,5]]]");
		assertEquals(1, m.quadCount());
		// Without normals, the corner takes the face normal (0, 0, -1); without uvs, every UV is
		// 0.
		assertArrayEquals(new float[] {0, 0, -1}, new float[] {m.cornerNormal(3), m.cornerNormal(4), m.cornerNormal(5)});
		for (int i = 0; i < 8; i++) assertEquals(0, m.cornerUv(i));
	}
}
