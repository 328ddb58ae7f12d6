// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagFloat (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagFloat extends NBTPrimitive {
    private float data;

    public NBTTagFloat(float data) {
        this.data = data;
    }

    @Override protected Number value() { return data; }
    @Override public byte func_74732_a() { return 5; }
    @Override public NBTBase func_74737_b() { return new NBTTagFloat(data); }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException { tracker.func_152450_a(96); data = in.readFloat(); }
    @Override public String toString() { return data + "f"; }
}
