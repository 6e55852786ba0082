package mod.azure.azurelib.loading.json.raw;

import com.google.gson.annotations.SerializedName;

/**
 * A run of {@code count} polygons from {@code start}, smoothed together when {@code smooth} is set, between faces
 * within {@code smoothAngle} degrees of each other.
 */
public record MeshPart(boolean smooth, @SerializedName("smooth_angle") float smoothAngle, int start, int count) {
}
