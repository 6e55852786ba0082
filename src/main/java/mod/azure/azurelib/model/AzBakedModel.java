package mod.azure.azurelib.model;

import java.util.List;

/**
 * A model read from a geo file: its bones, each parent listed before its children.
 */
public record AzBakedModel(List<AzBone> bones) {

	/**
	 * The index of the named bone, or -1 when the model has none of that name.
	 */
	public int indexOf(String name) {
		for (int index = 0; index < this.bones.size(); index++) {
			if (this.bones.get(index).name().equals(name)) {
				return index;
			}
		}
		return -1;
	}
}
