// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagLongArray (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class NBTTagLongArray extends NBTBase {
    private long[] data;

    public NBTTagLongArray(long[] data) { this.data = data; }

    public NBTTagLongArray(List<Long> values) {
        this(values.stream().mapToLong(Long::longValue).toArray());
    }

    public long[] getLongArray() { return data; }

    @Override public byte func_74732_a() { return 12; }
    @Override public NBTBase func_74737_b() { return new NBTTagLongArray(data.clone()); }
    @Override public boolean func_82582_d() { return data.length == 0; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) {
            out.writeLong(v);
        }
    }

    @Override
    public void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        int n = in.readInt();
        tracker.func_152450_a(192L + 64L * n);
        data = new long[n];
        for (int i = 0; i < n; i++) {
            data[i] = in.readLong();
        }
    }

    @Override public boolean equals(Object o) { return o instanceof NBTTagLongArray && Arrays.equals(data, ((NBTTagLongArray) o).data); }
    /**
     * Minecraft XORs this hash with the tag id 12, but this stub returns the array hash alone.
     */
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) {
            b.append(i == 0 ? "" : ",").append(data[i]).append('L');
        }
        return b.append(']').toString();
    }
}
