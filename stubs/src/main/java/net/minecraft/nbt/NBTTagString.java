// Stand-in for Minecraft 1.12.2's net.minecraft.nbt.NBTTagString (outside code, served by no registry): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagString extends NBTBase {
    private String data;

    public NBTTagString() {
        this("");
    }

    public NBTTagString(String data) {
        if (data == null) {
            throw new NullPointerException("Null string not allowed");
        }
        this.data = data;
    }

    public String func_150285_a_() { return data; }

    @Override public byte func_74732_a() { return 8; }
    @Override public NBTBase func_74737_b() { return new NBTTagString(data); }
    @Override public boolean func_82582_d() { return data.isEmpty(); }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }

    @Override
    public void read(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(288);
        data = in.readUTF();
        tracker.func_152450_a(16L * data.length());
    }

    @Override public boolean equals(Object o) { return o instanceof NBTTagString && data.equals(((NBTTagString) o).data); }
    /**
     * Minecraft XORs this hash with the tag id 8, but this stub returns the string hash alone.
     */
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return quote(data); }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }
}
