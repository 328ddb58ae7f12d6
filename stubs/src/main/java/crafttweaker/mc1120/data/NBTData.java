// Stand-in for CraftTweaker's NBT-backed IData values (outside code, served by no registry): holds one compound tag.
package crafttweaker.mc1120.data;

import java.util.Objects;

import crafttweaker.api.data.IData;

import net.minecraft.nbt.NBTTagCompound;

/** Holds its own copy of a compound tag. */
public final class NBTData implements IData {

    private final NBTTagCompound tag;

    public NBTData(NBTTagCompound tag) {
        this.tag = Objects.requireNonNull(tag, "tag").func_74737_b();
    }

    @Override
    public NBTTagCompound getInternal() {
        return tag;
    }

    @Override
    public String asString() {
        return tag.toString();
    }

    @Override
    public String toString() {
        return asString();
    }
}
