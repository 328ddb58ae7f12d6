// Stand-in for Mekanism 1.12.2's mekanism.api.qio.resource.QIOResourceCodec (outside code, served by no registry): only what the mod calls.
package mekanism.api.qio.resource;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

/**
 * Turns one kind of resource value (an item stack, a fluid stack, ...) into an amount-free NBT
 * template and back. Registered in QIOResourceCodecRegistry under its codec id.
 */
public interface QIOResourceCodec<T> {
    ResourceLocation getCodecId();

    /** The resource family name, lower case ("item", "fluid", "gas", ...). */
    String getFamily();

    Class<T> getValueClass();

    /** The value reduced to its type (amount 1); throws on empty or invalid values. */
    T normalize(T value);

    boolean sameType(T first, T second);

    int typeHash(T value);

    NBTTagCompound writeTemplate(T value);

    T readTemplate(NBTTagCompound payload, int codecVersion);

    /** Version written into descriptors and passed back to readTemplate. */
    default int getCodecVersion() {
        return 1;
    }

    /** How many storage units one unit of this resource takes. */
    default long getStorageUnitsPerUnit() {
        return 1L;
    }
}
