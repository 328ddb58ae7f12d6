// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagEnd (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;

public class NBTTagEnd extends NBTBase {
    @Override public byte func_74732_a() { return 0; }
    @Override public NBTBase func_74737_b() { return new NBTTagEnd(); }
    @Override public void write(DataOutput out) { }
    @Override public void read(DataInput in, int depth, NBTSizeTracker tracker) { }
    @Override public boolean equals(Object o) { return o instanceof NBTTagEnd; }
    @Override public int hashCode() { return 0; }
    @Override public String toString() { return "END"; }
}
