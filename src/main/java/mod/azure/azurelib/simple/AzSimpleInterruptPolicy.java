package mod.azure.azurelib.simple;

/**
 * Whether a higher-priority animation may interrupt an active action.
 */
public enum AzSimpleInterruptPolicy {
	ALWAYS,
	NEVER
}
