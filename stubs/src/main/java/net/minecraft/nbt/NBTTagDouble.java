// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagDouble (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagDouble extends NBTPrimitive {
    private double data;

    public NBTTagDouble(double data) {
        this.data = data;
    }

    @Override protected Number value() { return data; }
    @Override public byte func_74732_a() { return 6; }
    @Override public NBTBase func_74737_b() { return new NBTTagDouble(data); }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException { tracker.func_152450_a(128); data = in.readDouble(); }
    @Override public String toString() { return data + "d"; }
}
