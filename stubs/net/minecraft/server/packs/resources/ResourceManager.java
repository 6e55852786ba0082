// Stand-in for the host game's resource manager: reads assets/<namespace>/<path> from the classpath.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;

public class ResourceManager {

	public InputStream open(Identifier id) throws IOException {
		InputStream stream = ResourceManager.class.getClassLoader()
			.getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath());
		if (stream == null) {
			throw new FileNotFoundException(id.toString());
		}
		return stream;
	}
}
