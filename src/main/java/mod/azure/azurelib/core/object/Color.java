package mod.azure.azurelib.core.object;

/**
 * A colour as one ARGB int.
 */
public record Color(int argbInt) {

	public static final Color WHITE = new Color(0xFFFFFFFF);
}
