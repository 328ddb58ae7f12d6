// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTBase (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class NBTBase {
    public static final String[] field_82578_b = {"END", "BYTE", "SHORT", "INT", "LONG", "FLOAT", "DOUBLE", "BYTE[]", "STRING", "LIST", "COMPOUND", "INT[]", "LONG[]"};

    /** Type id: 1 byte .. 12 long array. */
    public abstract byte func_74732_a();

    /** Deep copy. */
    public abstract NBTBase func_74737_b();

    /** True when the tag holds nothing (empty compound/list/string). */
    public boolean func_82582_d() {
        return false;
    }

    /** Writes the payload (no type byte, no name). */
    public abstract void write(DataOutput out) throws IOException;

    /** Reads the payload written by {@link #write}. */
    public abstract void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException;

    public static NBTBase create(byte id) {
        switch (id) {
            case 0: return new NBTTagEnd();
            case 1: return new NBTTagByte((byte) 0);
            case 2: return new NBTTagShort((short) 0);
            case 3: return new NBTTagInt(0);
            case 4: return new NBTTagLong(0L);
            case 5: return new NBTTagFloat(0F);
            case 6: return new NBTTagDouble(0D);
            case 7: return new NBTTagByteArray(new byte[0]);
            case 8: return new NBTTagString("");
            case 9: return new NBTTagList();
            case 10: return new NBTTagCompound();
            case 11: return new NBTTagIntArray(new int[0]);
            case 12: return new NBTTagLongArray(new long[0]);
            default: throw new IllegalArgumentException("Unknown NBT type id " + id);
        }
    }

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();
}
