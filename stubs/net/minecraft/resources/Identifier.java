// Stand-in for the host game's class of the same name: only the members this project calls.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		return new Identifier(namespace, path);
	}

	public String getNamespace() {
		return this.namespace;
	}

	public String getPath() {
		return this.path;
	}

	public Identifier withPath(String path) {
		return new Identifier(this.namespace, path);
	}

	@Override
	public String toString() {
		return this.namespace + ":" + this.path;
	}
}
