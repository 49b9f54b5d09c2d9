// Stand-in for the game server's API (org.bukkit): namespace:key identifiers.
package org.bukkit;

import java.util.Objects;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    /**
     * Stores both parts without checks; Bukkit's NamespacedKey constructor throws
     * IllegalArgumentException for an invalid namespace or key.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or "key" (minecraft namespace); null when the text is not a valid lower-case key. */
    public static NamespacedKey fromString(String text) {
        if (text == null || text.isEmpty()) return null;
        String[] parts = text.split(":", -1);
        if (parts.length > 2) return null;
        String ns = parts.length == 2 ? parts[0] : MINECRAFT;
        String k = parts.length == 2 ? parts[1] : parts[0];
        if (ns.isEmpty()) ns = MINECRAFT;
        if (k.isEmpty() || !ns.matches("[a-z0-9._-]+") || !k.matches("[a-z0-9/._-]+")) return null;
        return new NamespacedKey(ns, k);
    }

    public String getKey() { return key; }

    @Override public String toString() { return namespace + ":" + key; }
    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return Objects.hash(namespace, key); }
}
