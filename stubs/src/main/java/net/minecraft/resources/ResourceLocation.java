package net.minecraft.resources;

/**
 * Stand-in for Minecraft's ResourceLocation (host code, not the mod's): a namespaced id.
 */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Parses namespace:path, where no colon means namespace minecraft. Returns null when a part is
     * empty or holds a character that Minecraft does not allow.
     */
    public static ResourceLocation m_135820_(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        return isValid(namespace, false) && isValid(path, true)
                ? new ResourceLocation(namespace, path) : null;
    }

    private static boolean isValid(String part, boolean slashAllowed) {
        if (part.isEmpty()) {
            return false;
        }
        for (char c : part.toCharArray()) {
            boolean allowed = c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                    || c == '_' || c == '-' || c == '.' || slashAllowed && c == '/';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location
                && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
