package mod.azure.azurelib.model;

import java.util.List;

/**
 * A model read from a geo file: its bones, each parent listed before its children.
 */
public record AzBakedModel(List<AzBone> bones) {
}
