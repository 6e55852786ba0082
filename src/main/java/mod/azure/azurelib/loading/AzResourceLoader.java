/*
 * Reads geo and animation JSON files through the host's resource manager and keeps each parsed
 * result in a concurrent map by identifier, so a file is parsed once and later calls return the
 * same object. A read failure throws UncheckedIOException and leaves nothing cached. readModel
 * places bones parents first, with each parent's list index, and bakes any poly mesh.
 * readAnimations turns channels keyed by seconds into AzKeyframes keyed by ticks, with rotations
 * converted from degrees to radians.
 */
package mod.azure.azurelib.loading;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mod.azure.azurelib.animation.primitive.AzAnimation;
import mod.azure.azurelib.animation.primitive.AzKeyframes;
import mod.azure.azurelib.loading.json.raw.PolyMesh;
import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.model.factory.primitive.MeshPolygons;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/**
 * Reads geo and animation files through the host's resource manager, once per {@link Identifier}.
 */
public final class AzResourceLoader {

	private static final Gson GSON = new Gson();
	private static final Map<Identifier, AzBakedModel> MODELS = new ConcurrentHashMap<>();
	private static final Map<Identifier, Map<String, AzAnimation>> ANIMATIONS = new ConcurrentHashMap<>();

	private AzResourceLoader() {}

	/**
	 * The model of a {@code .geo.json} file: its first geometry's bones, parents first, each poly mesh baked at the
	 * file's texture size.
	 */
	public static AzBakedModel model(Identifier location) {
		// When the read or parse throws, computeIfAbsent stores no entry, so the next call for the
		// same location tries again.
		return MODELS.computeIfAbsent(location, id -> readModel(read(id)));
	}

	/**
	 * The animations of an {@code .animation.json} file, by name.
	 */
	public static Map<String, AzAnimation> animations(Identifier location) {
		return ANIMATIONS.computeIfAbsent(location, id -> readAnimations(read(id)));
	}

	private static JsonObject read(Identifier id) {
		// The resource stream is closed along with the reader, and an IOException from opening or
		// reading it is rethrown unchecked.
		try (Reader reader = new InputStreamReader(Minecraft.getInstance().getResourceManager().open(id), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read " + id, e);
		}
	}

	static AzBakedModel readModel(JsonObject json) {
		// Only the first entry of the geometry array is read.
		JsonObject geometry = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
		JsonObject description = geometry.getAsJsonObject("description");
		float width = description.get("texture_width").getAsFloat();
		float height = description.get("texture_height").getAsFloat();
		// A LinkedHashMap keeps the file's order, so bones placed in the same pass keep it; a
		// later bone with a repeated name replaces the earlier one.
		Map<String, JsonObject> pending = new LinkedHashMap<>();
		for (JsonElement element : geometry.getAsJsonArray("bones")) {
			pending.put(element.getAsJsonObject().get("name").getAsString(), element.getAsJsonObject());
		}
		List<AzBone> bones = new ArrayList<>();
		Map<String, Integer> indices = new HashMap<>();
		// Each pass takes the bones whose parent is already placed, so parents precede children; a bone whose parent
		// never appears is left out.
		boolean placed = true;
		// The loop ends after a pass that places nothing. For example, with root, arm (parent
		// hand) and hand (parent root) in that order, pass one places root and hand, pass two
		// places arm, and pass three places none.
		while (placed) {
			placed = false;
			for (var iterator = pending.entrySet().iterator(); iterator.hasNext();) {
				JsonObject bone = iterator.next().getValue();
				String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
				if (parent != null && !indices.containsKey(parent)) {
					continue;
				}
				String name = bone.get("name").getAsString();
				MeshPolygons mesh = bone.has("poly_mesh")
					? MeshPolygons.bake(GSON.fromJson(bone.get("poly_mesh"), PolyMesh.class), width, height)
					: null;
				// The index is taken before the add, so it equals the bone's position in the list,
				// which its children store as their parent index.
				indices.put(name, bones.size());
				// The pivot stays in pixels and the rotation goes from degrees to radians; a
				// missing pivot or rotation becomes zero.
				bones.add(new AzBone(name, parent == null ? -1 : indices.get(parent), vector(bone.get("pivot"), 1),
					vector(bone.get("rotation"), (float) Math.toRadians(1)), mesh));
				iterator.remove();
				placed = true;
			}
		}
		return new AzBakedModel(List.copyOf(bones));
	}

	static Map<String, AzAnimation> readAnimations(JsonObject json) {
		Map<String, AzAnimation> animations = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("animations").entrySet()) {
			JsonObject animation = entry.getValue().getAsJsonObject();
			Map<String, AzAnimation.Bone> bones = new LinkedHashMap<>();
			// This tracks the latest keyframe time, in ticks, across every channel of every bone,
			// and stands in for the length when the file gives none.
			double last = 0;
			if (animation.has("bones")) {
				for (Map.Entry<String, JsonElement> bone : animation.getAsJsonObject("bones").entrySet()) {
					JsonObject channels = bone.getValue().getAsJsonObject();
					AzKeyframes rotation = keyframes(channels.get("rotation"), (float) Math.toRadians(1));
					AzKeyframes position = keyframes(channels.get("position"), 1);
					AzKeyframes scale = keyframes(channels.get("scale"), 1);
					for (AzKeyframes channel : new AzKeyframes[] { rotation, position, scale }) {
						if (channel != null) {
							last = Math.max(last, channel.times()[channel.times().length - 1]);
						}
					}
					bones.put(bone.getKey(), new AzAnimation.Bone(rotation, position, scale));
				}
			}
			// animation_length is in seconds, so it is multiplied by 20 ticks; for example, 1.5
			// becomes 30.
			double length = animation.has("animation_length") ? animation.get("animation_length").getAsDouble() * 20 : last;
			animations.put(entry.getKey(), new AzAnimation(entry.getKey(), length, Map.copyOf(bones)));
		}
		return Map.copyOf(animations);
	}

	/**
	 * A constant {@code [x, y, z]} or keyframes keyed by time in seconds, converted to ticks and scaled by
	 * {@code factor}; {@code null} for an absent channel.
	 */
	private static AzKeyframes keyframes(JsonElement channel, float factor) {
		// A null channel is what AzAnimation.Bone reads as leaving that part of the bone at rest.
		if (channel == null) {
			return null;
		}
		// The TreeMap sorts keys by time, so the times are increasing as AzKeyframes.sample
		// expects, whatever the order in the file; two keys that parse to the same time keep only
		// the later one.
		TreeMap<Double, Vector3f> keys = new TreeMap<>();
		if (channel.isJsonArray()) {
			// A bare array is a single keyframe at tick 0, which sample then holds at every time.
			keys.put(0.0, vector(channel, factor));
		} else {
			for (Map.Entry<String, JsonElement> key : channel.getAsJsonObject().entrySet()) {
				// Keys are seconds written as strings; for example, "0.25" becomes 5.0 ticks.
				keys.put(Double.parseDouble(key.getKey()) * 20, vector(key.getValue(), factor));
			}
		}
		double[] times = new double[keys.size()];
		// Values are packed three per key, with key i at 3i to 3i+2, which is how sample indexes
		// them.
		float[] values = new float[keys.size() * 3];
		int index = 0;
		for (Map.Entry<Double, Vector3f> key : keys.entrySet()) {
			times[index] = key.getKey();
			Vector3f value = key.getValue();
			values[index * 3] = value.x;
			values[index * 3 + 1] = value.y;
			values[index * 3 + 2] = value.z;
			index++;
		}
		return new AzKeyframes(times, values);
	}

	private static Vector3f vector(JsonElement element, float factor) {
		if (element == null) {
			return new Vector3f();
		}
		JsonArray array = element.getAsJsonArray();
		// The factor scales all three components; with toRadians(1), [90, 0, 0] in degrees becomes
		// about [1.571, 0, 0] in radians.
		return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()).mul(factor);
	}
}
