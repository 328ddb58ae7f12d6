// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.block.model.ModelResourceLocation (outside code,
// served by no registry): only what the mod calls. A resource location plus a variant; its string form is
// "namespace:path#variant".
package net.minecraft.client.renderer.block.model;

import java.util.Locale;

import net.minecraft.util.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {

    private final String variant;

    /** Parses "namespace:path#variant" (the variant defaults to "normal"). */
    public ModelResourceLocation(String pathIn) {
        this(beforeHash(pathIn), afterHash(pathIn));
    }

    public ModelResourceLocation(ResourceLocation location, String variantIn) {
        this(location.toString(), variantIn);
    }

    public ModelResourceLocation(String location, String variantIn) {
        super(location);
        this.variant = (variantIn == null || variantIn.isEmpty() ? "normal" : variantIn).toLowerCase(Locale.ROOT);
    }

    private static String beforeHash(String text) {
        int hash = text.indexOf('#');
        return hash < 0 ? text : text.substring(0, hash);
    }

    private static String afterHash(String text) {
        int hash = text.indexOf('#');
        return hash < 0 ? "normal" : text.substring(hash + 1);
    }

    /** getVariant */
    public String func_177518_c() {
        return variant;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ModelResourceLocation && super.equals(other)
              && variant.equals(((ModelResourceLocation) other).variant);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + variant.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + "#" + variant;
    }
}
