/*
 * Defines immutable palette categories, each an id that must be a normalized resource location
 * plus a non-blank translation key of at most 256 characters. Four built-in constants use the
 * reserved cloudworks namespace. Custom categories come only through custom(), which rejects the
 * cloudworks and mekanism namespaces, so a custom category can never equal a built-in one.
 * Equality and hashing use only the id and the key.
 */
package mekanism.cloudworks.api.machine;

import java.util.Objects;

import net.minecraft.util.ResourceLocation;

/** Immutable palette grouping data for a machine. */
public final class CloudworksMachineCategory {
    public static final CloudworksMachineCategory PROCESSING = new CloudworksMachineCategory(
          "cloudworks:processing", "cloudworks.editor.palette_processing", true);
    public static final CloudworksMachineCategory GENERATION = new CloudworksMachineCategory(
          "cloudworks:generation", "cloudworks.editor.palette_generation", true);
    public static final CloudworksMachineCategory OTHER = new CloudworksMachineCategory(
          "cloudworks:other", "cloudworks.editor.palette_other", true);
    public static final CloudworksMachineCategory SUPPORT = new CloudworksMachineCategory(
          "cloudworks:support", "cloudworks.editor.palette_support", true);

    private final String id;
    private final String translationKey;

    /**
     * The builtIn flag only lifts the namespace reservation during validation and is not kept, so
     * it plays no part in equality.
     */
    private CloudworksMachineCategory(String id, String translationKey, boolean builtIn) {
        this.id = validateId(id, builtIn);
        if (translationKey == null || translationKey.trim().isEmpty() || translationKey.length() > 256)
            throw new IllegalArgumentException("Invalid machine category translation key");
        this.translationKey = translationKey;
    }

    public static CloudworksMachineCategory custom(String id, String translationKey) {
        return new CloudworksMachineCategory(id, translationKey, false);
    }

    /**
     * Rejects ids that are null, longer than 128 characters, fail to parse, or print differently
     * once parsed; for example "foo" parses as "minecraft:foo" and is refused rather than silently
     * rewritten.
     */
    private static String validateId(String value, boolean builtIn) {
        if (value == null || value.length() > 128)
            throw new IllegalArgumentException("Invalid machine category id");
        ResourceLocation parsed;
        try {
            parsed = new ResourceLocation(value);
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("Invalid machine category id: " + value, invalid);
        }
        if (!parsed.toString().equals(value))
            throw new IllegalArgumentException("Machine category id must be normalized: " + value);
        if (!builtIn && ("cloudworks".equals(parsed.func_110624_b())
              || "mekanism".equals(parsed.func_110624_b())))
            throw new IllegalArgumentException("Reserved machine category namespace: " + parsed.func_110624_b());
        return value;
    }

    public String id() { return id; }
    public String translationKey() { return translationKey; }

    public boolean sameDefinition(CloudworksMachineCategory other) {
        return other != null && id.equals(other.id) && translationKey.equals(other.translationKey);
    }

    /**
     * Delegates to sameDefinition, which compares the same two fields hashCode uses, so equal
     * categories hash alike.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof CloudworksMachineCategory && sameDefinition((CloudworksMachineCategory) other);
    }

    @Override
    public int hashCode() { return Objects.hash(id, translationKey); }
}
