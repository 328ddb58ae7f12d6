// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagLong (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagLong extends NBTPrimitive {
    private long data;

    public NBTTagLong(long data) {
        this.data = data;
    }

    @Override protected Number value() { return data; }
    @Override public byte func_74732_a() { return 4; }
    @Override public NBTBase func_74737_b() { return new NBTTagLong(data); }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException { tracker.func_152450_a(128); data = in.readLong(); }
    @Override public String toString() { return data + "L"; }
}
