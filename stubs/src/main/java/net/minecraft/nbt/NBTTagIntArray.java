// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagIntArray (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class NBTTagIntArray extends NBTBase {
    private int[] data;

    public NBTTagIntArray(int[] data) { this.data = data; }

    public NBTTagIntArray(List<Integer> values) {
        this(values.stream().mapToInt(Integer::intValue).toArray());
    }

    public int[] func_150302_c() { return data; }

    @Override public byte func_74732_a() { return 11; }
    @Override public NBTBase func_74737_b() { return new NBTTagIntArray(data.clone()); }
    @Override public boolean func_82582_d() { return data.length == 0; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) {
            out.writeInt(v);
        }
    }

    @Override
    public void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        int n = in.readInt();
        tracker.func_152450_a(192L + 32L * n);
        data = new int[n];
        for (int i = 0; i < n; i++) {
            data[i] = in.readInt();
        }
    }

    @Override public boolean equals(Object o) { return o instanceof NBTTagIntArray && Arrays.equals(data, ((NBTTagIntArray) o).data); }
    /**
     * Minecraft XORs this hash with the tag id 11, but this stub returns the array hash alone.
     */
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            b.append(i == 0 ? "" : ",").append(data[i]);
        }
        return b.append(']').toString();
    }
}
