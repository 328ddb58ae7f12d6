// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagByteArray (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class NBTTagByteArray extends NBTBase {
    private byte[] data;

    public NBTTagByteArray(byte[] data) { this.data = data; }

    public byte[] func_150292_c() { return data; }

    @Override public byte func_74732_a() { return 7; }
    @Override public NBTBase func_74737_b() { return new NBTTagByteArray(data.clone()); }
    @Override public boolean func_82582_d() { return data.length == 0; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); out.write(data); }

    @Override
    public void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        int n = in.readInt();
        tracker.func_152450_a(192L + 8L * n);
        data = new byte[n];
        in.readFully(data);
    }

    @Override public boolean equals(Object o) { return o instanceof NBTTagByteArray && Arrays.equals(data, ((NBTTagByteArray) o).data); }
    /**
     * This stub hashes the array alone, while vanilla XORs the array hash with the type id 7, so
     * hash values differ.
     */
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            b.append(i == 0 ? "" : ",").append(data[i]).append('B');
        }
        return b.append(']').toString();
    }
}
