package mod.azure.azurelib.loading.json.raw;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code polys} of a poly mesh: either a typed list ({@code "tri_list"} or {@code "quad_list"}), whose polygons
 * take the positions in order, or explicit polygons of {@code [position, normal, uv]} corners.
 */
@JsonAdapter(PolysUnion.Deserializer.class)
public record PolysUnion(@Nullable ListType type, int[][][] union) {

	public enum ListType {
		TRI_LIST(3), QUAD_LIST(4);

		private final int cornerCount;

		ListType(int cornerCount) {
			this.cornerCount = cornerCount;
		}

		public int cornerCount() {
			return this.cornerCount;
		}
	}

	static final class Deserializer implements JsonDeserializer<PolysUnion> {

		@Override
		public PolysUnion deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
			if (json.isJsonPrimitive()) {
				return new PolysUnion(ListType.valueOf(json.getAsString().toUpperCase(java.util.Locale.ROOT)), null);
			}
			return new PolysUnion(null, context.deserialize(json, int[][][].class));
		}
	}
}
