package mod.azure.azurelib.model.factory.primitive;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.HashMap;

import mod.azure.azurelib.loading.json.raw.MeshPart;
import mod.azure.azurelib.loading.json.raw.PolyMesh;
import mod.azure.azurelib.loading.json.raw.PolysUnion;

/**
 * Backend-neutral quads baked from raw polygon meshes. Positions are converted from
 * pixels to model units (divided by 16) with the X axis mirrored.
 * <p>
 * The record is renderer-agnostic: any consumer can read this indexed layout without
 * retriangulating or rereading JSON.
 *
 * @param quadCount        number of generated quads
 * @param positions        unique XYZ positions, three floats per position
 * @param cornerPositions  position indices, one value per quad corner
 * @param cornerNormals    normalized XYZ normals, three values per quad corner
 * @param cornerUvs        UVs scaled to normalized texture coordinates, two values per quad corner
 * @param uvBounds         per-quad UV min/max bounds, four values per quad
 */
public record MeshPolygons(
        int quadCount,
        float[] positions,
        int[] cornerPositions,
        float[] cornerNormals,
        float[] cornerUvs,
        float[] uvBounds
) {

    /**
     * Copies the inputs so later changes to the caller's arrays do not reach the record.
     */
    public MeshPolygons {
        positions = positions.clone();
        cornerPositions = cornerPositions.clone();
        cornerNormals = cornerNormals.clone();
        cornerUvs = cornerUvs.clone();
        uvBounds = uvBounds.clone();
    }

    /**
     * Copies the internal arrays so callers cannot mutate baked model data.
     */
    @Override
    public float[] positions() {
        return positions.clone();
    }

    /**
     * Copies the internal arrays so callers cannot mutate baked model data.
     */
    @Override
    public int[] cornerPositions() {
        return cornerPositions.clone();
    }

    /**
     * Copies the internal arrays so callers cannot mutate baked model data.
     */
    @Override
    public float[] cornerNormals() {
        return cornerNormals.clone();
    }

    /**
     * Copies the internal arrays so callers cannot mutate baked model data.
     */
    @Override
    public float[] cornerUvs() {
        return cornerUvs.clone();
    }

    /**
     * Copies the internal arrays so callers cannot mutate baked model data.
     */
    @Override
    public float[] uvBounds() {
        return uvBounds.clone();
    }

    public int positionCount() {
        return positions.length / 3;
    }

    /**
     * Indexed reads skip the copies the array accessors make; index is position*3 + axis.
     */
    public float position(int index) {
        return positions[index];
    }

    public int cornerPosition(int cornerIndex) {
        return cornerPositions[cornerIndex];
    }

    /**
     * Index is corner*3 + axis.
     */
    public float cornerNormal(int index) {
        return cornerNormals[index];
    }

    /**
     * Index is corner*2, plus 1 for V.
     */
    public float cornerUv(int index) {
        return cornerUvs[index];
    }

    /**
     * Index is quad*4 + 0..3 for minU, minV, maxU, maxV.
     */
    public float uvBound(int index) {
        return uvBounds[index];
    }

    /**
     * Converts each polygon of the mesh to quad corner layout. Each polygon corner holds
     * position, normal and UV indices; smooth mesh parts get averaged vertex normals.
     */
    public static MeshPolygons bake(PolyMesh mesh, float textureWidth, float textureHeight) {
        float[] positions = convertPositions(mesh.positions());
        IntArrayList cornerPositions = new IntArrayList();
        FloatArrayList cornerNormals = new FloatArrayList();
        FloatArrayList cornerUvs = new FloatArrayList();
        FloatArrayList uvBounds = new FloatArrayList();
        boolean normalizedUvs = mesh.usesNormalizedUVs();
        // Pixel UVs are divided by the texture size, e.g. u 32 on a 64 wide texture gives 0.5.
        // Normalized UVs or a size of zero or less keep the scale at 1.
        float uScale = normalizedUvs || textureWidth <= 0.0F ? 1.0F : 1.0F / textureWidth;
        float vScale = normalizedUvs || textureHeight <= 0.0F ? 1.0F : 1.0F / textureHeight;
        PolysUnion polys = mesh.polysUnion();
        int positionCount = positions.length / 3;
        // No polygons or positions gives zero quads but still keeps the converted positions.
        if (polys == null || positionCount == 0) {
            return new MeshPolygons(0, positions, new int[0], new float[0], new float[0], new float[0]);
        }
        int[][][] polygons;
        if (polys.type() != null) {
            int cornerCount = polys.type().cornerCount();
            // Typed meshes list corners in position order: polygon k takes positions k*n to
            // k*n+n-1, with that one index used for position, normal and UV. Leftover positions
            // are dropped, e.g. 10 positions with 4 corners give 2 polygons.
            polygons = new int[positionCount / cornerCount][cornerCount][];
            for (int polygonIndex = 0; polygonIndex < polygons.length; polygonIndex++) {
                for (int corner = 0; corner < cornerCount; corner++) {
                    int positionIndex = polygonIndex * cornerCount + corner;
                    polygons[polygonIndex][corner] = new int[]{positionIndex, positionIndex, positionIndex};
                }
            }
        } else {
            polygons = polys.union();
        }
        float[] face = new float[3];
        // Built from the same polygons array so polygon indices match isSmooth and normalAt.
        Smoothing smoothing = Smoothing.of(mesh.parts(), positions, polygons);
        for (int polygonIndex = 0; polygonIndex < polygons.length; polygonIndex++) {
            int[][] polygon = polygons[polygonIndex];
            // Skipped polygons emit nothing, so quad order does not map one-to-one to polygon
            // indices.
            if (polygon == null || polygon.length < 3 || !validPositions(polygon, positionCount)) {
                continue;
            }
            computeFaceNormal(positions, polygon, face);
            boolean smooth = smoothing != null && smoothing.isSmooth(polygonIndex);
            for (int[] quadIndices : quadsFor(positions, polygon, face)) {
                float minU = Float.POSITIVE_INFINITY;
                float minV = Float.POSITIVE_INFINITY;
                float maxU = Float.NEGATIVE_INFINITY;
                float maxV = Float.NEGATIVE_INFINITY;
                for (int cornerIndex : quadIndices) {
                    int[] corner = polygon[cornerIndex];
                    cornerPositions.add(corner[0]);

                    double[] normal = vectorOrNull(mesh.normals(), corner[1], 3);
                    if (smooth) {
                        // Smooth parts ignore authored normals entirely.
                        smoothing.normalAt(polygonIndex, corner[0], face, cornerNormals);
                    } else if (normal != null) {
                        // Mirror normal X for consistency with the mirrored position coordinate system.
                        double nx = -normal[0];
                        double ny = normal[1];
                        double nz = normal[2];
                        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                        // Zero-length or non-finite authored normals fall back to the face normal.
                        if (nl > 1.0E-6D && Double.isFinite(nl)) {
                            cornerNormals.add((float) (nx / nl));
                            cornerNormals.add((float) (ny / nl));
                            cornerNormals.add((float) (nz / nl));
                        } else {
                            cornerNormals.add(face[0]);
                            cornerNormals.add(face[1]);
                            cornerNormals.add(face[2]);
                        }
                    } else {
                        cornerNormals.add(face[0]);
                        cornerNormals.add(face[1]);
                        cornerNormals.add(face[2]);
                    }

                    double[] uv = vectorOrNull(mesh.uvs(), corner[2], 2);
                    // Missing or short UVs become (0, 0) for that corner.
                    float u = uv != null ? (float) uv[0] * uScale : 0.0F;
                    float v = uv != null ? (float) uv[1] * vScale : 0.0F;
                    cornerUvs.add(u);
                    cornerUvs.add(v);
                    minU = Math.min(minU, u);
                    minV = Math.min(minV, v);
                    maxU = Math.max(maxU, u);
                    maxV = Math.max(maxV, v);
                }
                uvBounds.add(minU);
                uvBounds.add(minV);
                uvBounds.add(maxU);
                uvBounds.add(maxV);
            }
        }

        // Every quad adds exactly four corners, so corners divided by 4 is the quad count.
        return new MeshPolygons(
                cornerPositions.size() / 4,
                positions,
                cornerPositions.toIntArray(),
                cornerNormals.toFloatArray(),
                cornerUvs.toFloatArray(),
                uvBounds.toFloatArray()
        );
    }

    /**
     * Picks the quad decomposition for one polygon. Triangles are emitted as a
     * degenerate quad. Quads use (0,1,2,3) normally, but if corner 1 or 3 is reflex
     * they use (1,2,3,0) instead. Polygons with more than four corners are ear-clipped.
     */
    static int[][] quadsFor(float[] positions, int[][] polygon, float[] normal) {
        int count = polygon.length;
        // A triangle becomes a degenerate quad with corner 2 repeated.
        if (count == 3) return TRIANGLE;
        if (count == 4) {
            // A reflex corner 1 or 3 puts the diagonal 0-2 outside the polygon; starting at corner
            // 1 makes the first-to-third diagonal 1-3, which then lies inside.
            return !isReflex(positions, polygon, 1, normal) && !isReflex(positions, polygon, 3, normal)
                    ? QUAD : QUAD_ROTATED;
        }
        return earClip(positions, polygon, normal);
    }

    private static final int[][] TRIANGLE = {{0, 1, 2, 2}};
    private static final int[][] QUAD = {{0, 1, 2, 3}};
    private static final int[][] QUAD_ROTATED = {{1, 2, 3, 0}};

    private static final float EPSILON = 1.0E-9F;

    // Turn value at a corner against the polygon's face normal; negative means a reflex
    // (concave) corner for that face, independent of winding direction.
    private static boolean isReflex(float[] positions, int[][] polygon, int index, float[] normal) {
        int count = polygon.length;
        // Adding count before the modulo keeps the previous index non-negative at corner 0.
        return turn(positions, polygon[(index + count - 1) % count][0],
                polygon[index][0], polygon[(index + 1) % count][0], normal) < -EPSILON;
    }

    /**
     * Scales position indices to float offsets. The result is (b-a)×(c-b) dotted with the normal:
     * positive for a left turn around it, e.g. a=(0,0,0), b=(1,0,0), c=(1,1,0), normal (0,0,1)
     * gives 1.
     */
    private static float turn(float[] positions, int a, int b, int c, float[] normal) {
        a *= 3;
        b *= 3;
        c *= 3;
        float abX = positions[b] - positions[a];
        float abY = positions[b + 1] - positions[a + 1];
        float abZ = positions[b + 2] - positions[a + 2];
        float bcX = positions[c] - positions[b];
        float bcY = positions[c + 1] - positions[b + 1];
        float bcZ = positions[c + 2] - positions[b + 2];
        float crossX = abY * bcZ - abZ * bcY;
        float crossY = abZ * bcX - abX * bcZ;
        float crossZ = abX * bcY - abY * bcX;
        return crossX * normal[0] + crossY * normal[1] + crossZ * normal[2];
    }

    private static boolean inTriangle(float[] positions, int a, int b, int c, int q, float[] normal) {
        // Points on an edge within EPSILON count as inside and block the ear. Only called with a
        // positive turn a-b-c, so the three tests share one orientation.
        return turn(positions, a, b, q, normal) >= -EPSILON
                && turn(positions, b, c, q, normal) >= -EPSILON
                && turn(positions, c, a, q, normal) >= -EPSILON;
    }

    private static int[][] earClip(float[] positions, int[][] polygon, float[] normal) {
        IntArrayList remaining = new IntArrayList(polygon.length);
        for (int i = 0; i < polygon.length; i++) remaining.add(i);
        // An n-corner polygon always yields n-2 triangles: each clip removes one corner and the
        // final fan covers the rest.
        int[][] quads = new int[polygon.length - 2][];
        int produced = 0;
        // Caps the passes at n squared so the loop ends even on bad input.
        int guard = polygon.length * polygon.length;
        while (remaining.size() > 3 && guard-- > 0) {
            int count = remaining.size();
            boolean clipped = false;
            for (int i = 0; i < count; i++) {
                int prevIndex = remaining.getInt((i + count - 1) % count);
                int earIndex = remaining.getInt(i);
                int nextIndex = remaining.getInt((i + 1) % count);
                int a = polygon[prevIndex][0];
                int b = polygon[earIndex][0];
                int c = polygon[nextIndex][0];
                // Ears must turn strictly positive; collinear or coincident corners are left for
                // the fan.
                if (turn(positions, a, b, c, normal) <= EPSILON) continue; // reflex (or duplicate)
                boolean contained = false;
                for (int j = 0; j < count; j++) {
                    int otherIndex = remaining.getInt(j);
                    if (otherIndex == prevIndex || otherIndex == earIndex || otherIndex == nextIndex) continue;
                    int q = polygon[otherIndex][0];
                    // Corners sharing a position index with the ear's own vertices do not block it.
                    if (q != a && q != b && q != c && inTriangle(positions, a, b, c, q, normal)) {
                        contained = true;
                        break;
                    }
                }
                if (contained) continue;
                // Entries are corner indices into the polygon, not position indices, so bake can
                // still read each corner's normal and UV indices. The last corner is repeated to
                // fill the quad.
                quads[produced++] = new int[]{prevIndex, earIndex, nextIndex, nextIndex};
                // The list shrinks, so the scan restarts with the new count.
                remaining.removeInt(i);
                clipped = true;
                break;
            }
            if (!clipped) break; // degenerate input; fall through to the fan on what's left
        }
        // Fans from the first remaining corner; with three left this is the last triangle.
        for (int i = 1; i + 1 < remaining.size(); i++) {
            quads[produced++] = new int[]{remaining.getInt(0), remaining.getInt(i),
                    remaining.getInt(i + 1), remaining.getInt(i + 1)};
        }
        return produced == quads.length ? quads : Arrays.copyOf(quads, produced);
    }

    private static float[] convertPositions(double[][] source) {
        float[] positions = new float[source.length * 3];
        for (int index = 0; index < source.length; index++) {
            double[] position = source[index];
            // Missing components read as 0.
            double x = position.length > 0 ? position[0] : 0.0D;
            double y = position.length > 1 ? position[1] : 0.0D;
            double z = position.length > 2 ? position[2] : 0.0D;
            // Pixels to model units, with X mirrored
            positions[index * 3] = (float) (-x / 16.0D);
            positions[index * 3 + 1] = (float) (y / 16.0D);
            positions[index * 3 + 2] = (float) (z / 16.0D);
        }
        return positions;
    }

    private static boolean validPositions(int[][] polygon, int positionCount) {
        for (int[] corner : polygon) {
            // Only the position index is checked here; normal and UV indices are checked per
            // corner by vectorOrNull.
            if (corner == null || corner[0] < 0 || corner[0] >= positionCount) {
                return false;
            }
        }
        return true;
    }

    /**
     * Negative, out-of-range, null or too-short entries return null so callers take their
     * fallback.
     */
    private static double[] vectorOrNull(double[][] vectors, int index, int minUsefulSize) {
        if (index < 0 || index >= vectors.length) {
            return null;
        }
        double[] vector = vectors[index];
        return vector != null && vector.length >= minUsefulSize ? vector : null;
    }

    private static void computeFaceNormal(float[] positions, int[][] polygon, float[] out) {
        // Newell's method; degenerate polygons fall back to +Y.
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;
        for (int i = 0; i < polygon.length; i++) {
            int current = polygon[i][0] * 3;
            int next = polygon[(i + 1) % polygon.length][0] * 3;
            x += (positions[current + 1] - positions[next + 1]) * (positions[current + 2] + positions[next + 2]);
            y += (positions[current + 2] - positions[next + 2]) * (positions[current] + positions[next]);
            z += (positions[current] - positions[next]) * (positions[current + 1] + positions[next + 1]);
        }
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        // Sums over every edge, so concave and slightly non-planar polygons still get a unit
        // normal.
        if (length < 1.0E-12F) {
            out[0] = 0.0F;
            out[1] = 1.0F;
            out[2] = 0.0F;
        } else {
            out[0] = x / length;
            out[1] = y / length;
            out[2] = z / length;
        }
    }

    /**
     * Per-part smoothing lookup, built once per mesh. A part marked smooth contributes every
     * polygon in its range to area-weighted vertex normals; the seam rule is a cosine threshold
     * between the current face and each candidate.
     *
     * <p>Welding is position-based with snapping: corners whose positions round to the same
     * grid cell share one canonical index, so duplicated vertices still smooth together.
     */
    private static final class Smoothing {
        // Grid size used to snap positions together when welding.
        private static final float POSITION_EPSILON = 0.0001F;

        private final int[] partOf;
        private final float[] minDot;
        private final float[] faceNormals;
        private final float[] faceWeights;
        private final int[] canonical;
        private final IntArrayList[] byPosition;

        private Smoothing(int[] partOf, float[] minDot, float[] faceNormals, float[] faceWeights,
                          int[] canonical, IntArrayList[] byPosition) {
            this.partOf = partOf;
            this.minDot = minDot;
            this.faceNormals = faceNormals;
            this.faceWeights = faceWeights;
            this.canonical = canonical;
            this.byPosition = byPosition;
        }

        static Smoothing of(MeshPart[] parts, float[] positions, int[][][] polygons) {
            if (parts == null || parts.length == 0) return null;
            int polygonCount = polygons.length;
            int[] partOf = new int[polygonCount];
            Arrays.fill(partOf, -1);
            float[] minDot = new float[parts.length];
            boolean anySmooth = false;
            for (int p = 0; p < parts.length; p++) {
                MeshPart part = parts[p];
                // Degrees to a cosine limit, e.g. 60 gives 0.5: neighbours more than 60 degrees
                // off the current face are not blended.
                minDot[p] = (float) Math.cos(Math.toRadians(part.smoothAngle()));
                if (!part.smooth()) continue;
                // Adding as long keeps a huge start plus count from overflowing; the range is
                // clamped to the polygon count. Overlapping smooth parts leave each polygon with
                // the last listed part.
                int end = (int) Math.min((long) part.start() + part.count(), polygonCount);
                for (int poly = part.start(); poly < end; poly++) {
                    partOf[poly] = p;
                    anySmooth = true;
                }
            }
            if (!anySmooth) return null;
            int positionCount = positions.length / 3;
            int[] canonical = canonicalPositions(positions);
            float[] faceNormals = new float[polygonCount * 3];
            float[] faceWeights = new float[polygonCount];
            // Indexed by canonical index, which is never above its own index, so positionCount
            // slots suffice.
            IntArrayList[] byPosition = new IntArrayList[positionCount];
            for (int poly = 0; poly < polygonCount; poly++) {
                int[][] polygon = polygons[poly];
                // Non-smooth, degenerate or out-of-range polygons get -1 and are never put in
                // byPosition, so they neither take nor give smooth normals.
                if (partOf[poly] < 0 || polygon == null || polygon.length < 3 || !validPositions(polygon, positionCount)) {
                    partOf[poly] = -1; // degenerate or out-of-range: keep the item entirely out of smoothing
                    continue;
                }
                float weight = newell(positions, polygon, faceNormals, poly * 3);
                // Zero-area or non-finite faces have no usable normal; marking them -1 sends bake
                // down the flat path.
                if (weight <= 0.0F) {
                    partOf[poly] = -1;
                    continue;
                }
                faceWeights[poly] = weight; // weighted by face area
                for (int[] corner : polygon) {
                    int key = canonical[corner[0]];
                    IntArrayList list = byPosition[key];
                    if (list == null) byPosition[key] = list = new IntArrayList(6);
                    // A polygon touching one welded cell at two corners is listed once, so its
                    // area is not added twice.
                    if (!list.contains(poly)) list.add(poly);
                }
            }
            return new Smoothing(partOf, minDot, faceNormals, faceWeights, canonical, byPosition);
        }

        boolean isSmooth(int polygon) {
            return partOf[polygon] >= 0;
        }

        /**
         * Only valid for a smooth polygon; a polygon outside smoothing would index minDot at -1.
         * Appends three floats to out.
         */
        void normalAt(int polygon, int position, float[] fallback, FloatArrayList out) {
            IntArrayList shared = byPosition[canonical[position]];
            int part = partOf[polygon];
            float threshold = minDot[part];
            int self = polygon * 3;
            float fx = faceNormals[self];
            float fy = faceNormals[self + 1];
            float fz = faceNormals[self + 2];
            double nx = 0.0D;
            double ny = 0.0D;
            double nz = 0.0D;
            if (shared != null) {
                // Only polygons from the same part participate -- across
                // a part boundary the two sides stay hard-split.
                int shareCount = shared.size();
                for (int share = 0; share < shareCount; share++) {
                    int other = shared.getInt(share);
                    if (partOf[other] != part) continue;
                    int o = other * 3;
                    float ox = faceNormals[o];
                    float oy = faceNormals[o + 1];
                    float oz = faceNormals[o + 2];
                    // The current face always counts itself; others must lie within the angle of
                    // this face, not of each other, so two corners at one welded position can get
                    // different normals.
                    if (other != polygon && (fx * ox + fy * oy + fz * oz) < threshold) continue;
                    float w = faceWeights[other];
                    nx += ox * w;
                    ny += oy * w;
                    nz += oz * w;
                }
            }
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Appends the flat fallback when the weighted sum cancels out or is not finite.
            if (nl <= 1.0E-9D || !Double.isFinite(nl)) {
                out.add(fallback[0]);
                out.add(fallback[1]);
                out.add(fallback[2]);
                return;
            }
            out.add((float) (nx / nl));
            out.add((float) (ny / nl));
            out.add((float) (nz / nl));
        }

        private static float newell(float[] positions, int[][] polygon, float[] out, int offset) {
            float x = 0.0F;
            float y = 0.0F;
            float z = 0.0F;
            for (int index = 0; index < polygon.length; index++) {
                int current = polygon[index][0] * 3;
                int next = polygon[(index + 1) % polygon.length][0] * 3;
                x += (positions[current + 1] - positions[next + 1]) * (positions[current + 2] + positions[next + 2]);
                y += (positions[current + 2] - positions[next + 2]) * (positions[current] + positions[next]);
                z += (positions[current] - positions[next]) * (positions[current + 1] + positions[next + 1]);
            }
            // The Newell vector's magnitude is twice the polygon's area, so half of it is the
            // area weight; non-finite lengths must not reach the normals.
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            // Returning 0 tells the caller to drop this face from smoothing.
            if (length <= 1.0E-12F || !Float.isFinite(length)) return 0.0F;
            out[offset] = x / length;
            out[offset + 1] = y / length;
            out[offset + 2] = z / length;
            // Example: a 1 by 1 square has a Newell length of 2 and weight 1.
            return 0.5F * length;
        }

        private static int[] canonicalPositions(float[] positions) {
            int count = positions.length / 3;
            int[] canonical = new int[count];
            HashMap<PositionKey, Integer> seen = new HashMap<>(count * 2);
            for (int index = 0; index < count; index++) {
                PositionKey key = new PositionKey(
                        Math.round(positions[index * 3] / POSITION_EPSILON),
                        Math.round(positions[index * 3 + 1] / POSITION_EPSILON),
                        Math.round(positions[index * 3 + 2] / POSITION_EPSILON));
                // putIfAbsent keeps the first index seen as the cell's canonical one.
                Integer existing = seen.putIfAbsent(key, index);
                canonical[index] = existing != null ? existing : index;
            }
            return canonical;
        }

        private record PositionKey(int x, int y, int z) {
        }
    }
}
