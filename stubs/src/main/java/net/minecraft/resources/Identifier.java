// Stand-in for the game's Identifier (not the real game): a namespace and a path.
package net.minecraft.resources;

import java.util.regex.Pattern;

public final class Identifier {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            // Throws IllegalArgumentException here. The game throws its own identifier exception
            // type instead.
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** "ns:path", or "path" in the minecraft namespace; throws on invalid text. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", text)
                : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    /** Like parse, but null on invalid text. */
    public static Identifier tryParse(String text) {
        try {
            return text == null ? null : parse(text);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
