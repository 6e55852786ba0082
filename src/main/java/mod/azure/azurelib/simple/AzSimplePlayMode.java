package mod.azure.azurelib.simple;

/**
 * What an {@link AzSimplePlayAction} asks for: play once (or hold, as the action is catalogued), loop, or stop.
 */
public enum AzSimplePlayMode {
	PLAY,
	LOOP,
	STOP
}
