// Stand-in for Minecraft 1.12.2's net.minecraft.util.ResourceLocation (outside code, served by no registry): only what the mod calls.
package net.minecraft.util;

import java.util.Locale;

/** A namespaced id "namespace:path"; the namespace defaults to minecraft; both are lower-cased. */
public class ResourceLocation implements Comparable<ResourceLocation> {
    protected final String field_110626_a;
    protected final String field_110625_b;

    public ResourceLocation(String id) {
        this(split(id));
    }

    public ResourceLocation(String namespace, String path) {
        this(new String[] {namespace, path});
    }

    protected ResourceLocation(String[] parts) {
        this.field_110626_a = parts[0] == null || parts[0].isEmpty() ? "minecraft" : parts[0].toLowerCase(Locale.ROOT);
        this.field_110625_b = parts[1].toLowerCase(Locale.ROOT);
    }

    private static String[] split(String id) {
        int colon = id.indexOf(':');
        if (colon < 0) {
            return new String[] {"minecraft", id};
        }
        // A one-character namespace such as "a:b" is kept here, while Minecraft ignores namespaces
        // shorter than two characters and uses minecraft.
        return new String[] {id.substring(0, colon), id.substring(colon + 1)};
    }

    /** getPath */
    public String func_110623_a() {
        return field_110625_b;
    }

    /** getNamespace */
    public String func_110624_b() {
        return field_110626_a;
    }

    public String getPath() {
        return field_110625_b;
    }

    public String getNamespace() {
        return field_110626_a;
    }

    @Override
    public String toString() {
        return field_110626_a + ":" + field_110625_b;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation && field_110626_a.equals(((ResourceLocation) o).field_110626_a)
            && field_110625_b.equals(((ResourceLocation) o).field_110625_b);
    }

    @Override
    public int hashCode() {
        return 31 * field_110626_a.hashCode() + field_110625_b.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = field_110626_a.compareTo(o.field_110626_a);
        return c != 0 ? c : field_110625_b.compareTo(o.field_110625_b);
    }
}
