// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagShort (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagShort extends NBTPrimitive {
    private short data;

    public NBTTagShort(short data) {
        this.data = data;
    }

    @Override protected Number value() { return data; }
    @Override public byte func_74732_a() { return 2; }
    @Override public NBTBase func_74737_b() { return new NBTTagShort(data); }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException { tracker.func_152450_a(80); data = in.readShort(); }
    @Override public String toString() { return data + "s"; }
}
